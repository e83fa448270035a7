package eu.elnerex.mapi.opi.api.payment.request;

/**
 * A payment as the OPI API takes it: the core payment, with its card circuit and socket mode.
 */
public class Payment extends eu.elnerex.mapi.core.payment.Payment {

    protected Payment(PaymentBuilder<?, ?> builder) {
        super(builder);
    }
}

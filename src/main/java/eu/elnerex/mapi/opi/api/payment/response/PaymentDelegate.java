package eu.elnerex.mapi.opi.api.payment.response;

/**
 * The OPI API's delegate of a payment.
 */
public interface PaymentDelegate extends eu.elnerex.mapi.opi.de.payment.PaymentDelegate {
}

/*
 * Adds OPI payment and abort calls on top of PaymentApi. The overloads differ by request type,
 * card circuit, socket mode and delegate package. The imported PaymentDelegate is the
 * opi.de.payment one.
 */
package eu.elnerex.mapi.opi.api.payment;

import eu.elnerex.mapi.core.api.PaymentApi;
import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.api.payment.request.Payment;
import eu.elnerex.mapi.opi.de.payment.PaymentDelegate;

/**
 * The payment operations of an OPI terminal, beside the PaymentApi ones.
 */
public interface OpiPaymentApi extends PaymentApi {

    /**
     * response.PaymentDelegate extends the de.payment delegate, and the OPI Payment extends the
     * core Payment. An OPI Payment with a response delegate therefore matches both this overload
     * and the three-argument one below. Java picks this one as the most specific.
     */
    void payment(ExternalTerminal terminal, Payment payment, eu.elnerex.mapi.opi.api.payment.response.PaymentDelegate delegate);

    void payment(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, PaymentDelegate delegate, SocketMode mode);

    void payment(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, PaymentDelegate delegate);

    void payment(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, CardCircuit circuit, PaymentDelegate delegate);

    void payment(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, CardCircuit circuit, PaymentDelegate delegate, SocketMode mode);

    /**
     * abortOnNewConnection and abort take PaymentAdministrationDelegate from different packages,
     * so a delegate written for one does not fit the other.
     */
    void abortOnNewConnection(ExternalTerminal terminal, PaymentAdministrationDelegate delegate);

    void abort(ExternalTerminal terminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate);
}

/*
 * Implements PaymentApi by forwarding each call, with its arguments unchanged, to the payment
 * service of the dialect registered in Dialects for the terminal's type. For ATTENDED_OPI_DE that
 * is the opi/de PaymentService. For a type with no registration it is an anonymous PaymentApi that
 * overrides nothing, so the interface's default methods answer.
 */
package eu.elnerex.mapi.api;

import eu.elnerex.mapi.core.api.PaymentApi;
import eu.elnerex.mapi.core.api.request.FinancialAdviceRequest;
import eu.elnerex.mapi.core.api.request.PreAuthorisationRequest;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

/**
 * Payment operations for any terminal: each call goes to the payment service of the terminal's
 * dialect (see Dialects).
 */
public class PaymentService implements PaymentApi {

    /**
     * The dialect is looked up on every call and never cached, so a dialect registered after this
     * object is made is still used; a null terminal throws NullPointerException when its type is
     * read.
     */
    private static PaymentApi of(ExternalTerminal externalTerminal) {
        return Dialects.of(externalTerminal).payment();
    }

    @Override
    public void payment(ExternalTerminal externalTerminal, Payment payment, PaymentDelegate delegate) {
        of(externalTerminal).payment(externalTerminal, payment, delegate);
    }

    @Override
    public void reservation(ExternalTerminal externalTerminal, Payment reservation, PaymentDelegate delegate) {
        of(externalTerminal).reservation(externalTerminal, reservation, delegate);
    }

    @Override
    public void financialAdvice(ExternalTerminal externalTerminal, FinancialAdviceRequest request, TokenDelegate delegate) {
        of(externalTerminal).financialAdvice(externalTerminal, request, delegate);
    }

    @Override
    public void preAuthorisation(ExternalTerminal externalTerminal, PreAuthorisationRequest request, TokenDelegate delegate) {
        of(externalTerminal).preAuthorisation(externalTerminal, request, delegate);
    }

    /**
     * Unlike TerminalService's method of the same name, this one takes no onNewConnection flag and
     * reaches the dialect's payment service, not its terminal service.
     */
    @Override
    public void abortOnNewConnection(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).abortOnNewConnection(externalTerminal, delegate);
    }

    @Override
    public void abort(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).abort(externalTerminal, delegate);
    }

    @Override
    public void flexo(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).flexo(externalTerminal, delegate);
    }

    @Override
    public void accountVerification(ExternalTerminal externalTerminal, Payment payment, PaymentDelegate delegate) {
        of(externalTerminal).accountVerification(externalTerminal, payment, delegate);
    }
}

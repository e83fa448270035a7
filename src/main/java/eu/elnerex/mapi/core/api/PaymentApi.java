package eu.elnerex.mapi.core.api;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.FinancialAdviceRequest;
import eu.elnerex.mapi.core.api.request.PreAuthorisationRequest;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

/**
 * Payment operations on an external terminal. Every operation that an implementation does not override
 * throws an {@link UnsupportedOperationException}.
 */
public interface PaymentApi {

    /**
     * Function enables operator to start a new payment transaction. Request payment will be sent to a mobile
     * application or to the external payment terminal.
     * @param externalTerminal See {@link ExternalTerminal} for more details.
     * @param paymentRequestBody See {@link Payment} for more details.
     * @param paymentDelegate See {@link PaymentDelegate} for more details.
     */
    default void payment(
            final ExternalTerminal externalTerminal,
            final Payment paymentRequestBody,
            final PaymentDelegate paymentDelegate
    ) {
        // The default never calls the delegate. An operation the implementation does not override
        // fails by throwing to the caller, so callers must catch UnsupportedOperationException
        // rather than wait for a delegate callback.
        PaymentApi.unsupported();
    }

    /**
     * Function enables operator to start a new reservation transaction. Request reservation will be sent to a mobile
     * application or to the external payment terminal.
     * This operation is available only on payment acceptance devices that do implement reservation command.
     *
     * @param externalTerminal See {@link ExternalTerminal} for details.
     * @param reservationRequestBody In essence Payment. See {@link Payment} for details.
     * @param paymentDelegate See {@link PaymentDelegate} for details.
     */
    default void reservation(
            final ExternalTerminal externalTerminal,
            final Payment reservationRequestBody,
            final PaymentDelegate paymentDelegate
    ) {
        // Reservation reuses Payment as its body, and the default throws whatever that body holds.
        PaymentApi.unsupported();
    }

    /**
     * Function lets the application know that the amount headed for redemption was expended to receive goods via a different POS that does not support Loyalty APIs. In essence, that stands for an expense which
     * falls out of the scope of Loyalty component.
     *
     * @param externalTerminal See {@link ExternalTerminal} for details.
     * @param financialAdviceRequest See {@link FinancialAdviceRequest} for details.
     * @param paymentDelegate See {@link TokenDelegate} for details.
     */
    default void financialAdvice(
        final ExternalTerminal externalTerminal,
        final FinancialAdviceRequest financialAdviceRequest,
        final TokenDelegate paymentDelegate
    ) {
        // Throws before the request or the delegate is read, so null arguments end here with the
        // same exception.
        PaymentApi.unsupported();
    }

    /**
     * Function enables operator to start a new pre-authorisation transaction. Request pre-authorisation will be sent to a mobile
     * application or to the external payment terminal.
     * This operation is available only on payment acceptance devices that do implement pre-authorisation command.
     *
     * @param externalTerminal See {@link ExternalTerminal} for details.
     * @param preAuthorisationRequest See {@link PreAuthorisationRequest} for details.
     * @param paymentDelegate See {@link TokenDelegate} for details.
     */
    default void preAuthorisation(
        final ExternalTerminal externalTerminal,
        final PreAuthorisationRequest preAuthorisationRequest,
        final TokenDelegate paymentDelegate
    ) {
        PaymentApi.unsupported();
    }

    /**
     * Function sends the command Abort on a new connection.
     *
     * @param externalTerminal See {@link ExternalTerminal} for details.
     * @param delegate See {@link TerminalDelegate} for details.
     */
    default void abortOnNewConnection(
        final ExternalTerminal externalTerminal,
        final TerminalDelegate delegate
    ) {
        // This two-argument overload is separate from TerminalApi's three-argument
        // abortOnNewConnection, so a class implementing both interfaces must override each one.
        PaymentApi.unsupported();
    }

    /**
     * This command can stop internal running sub processes of the payment terminal, e.g. the current transaction.
     *
     * @param externalTerminal See {@link ExternalTerminal} for details.
     * @param delegate See {@link TerminalDelegate} for details.
     */
    default void abort(
        final ExternalTerminal externalTerminal,
        final TerminalDelegate delegate
    ) {
        // TerminalApi.abort takes a leading boolean, so this abort is a separate overload, and
        // overriding one leaves the other throwing.
        PaymentApi.unsupported();
    }

    /**
     * Function let's the operator send custom instructions to the payment acceptance device.
     * @param externalTerminal See {@link ExternalTerminal} for more details.
     * @param delegate See {@link TerminalDelegate} for more details.
     */
    default void flexo(
        final ExternalTerminal externalTerminal,
        final TerminalDelegate delegate
    ) {
        PaymentApi.unsupported();
    }

    /**
     * Function let's the operator send request to verify cardholder's account.
     *
     * @param externalTerminal See {@link ExternalTerminal} for details.
     * @param accountVerificationRequest See {@link Payment} for details.
     * @param delegate See {@link PaymentDelegate} for details.
     */
    default void accountVerification(
            final ExternalTerminal externalTerminal,
            final Payment accountVerificationRequest,
            final PaymentDelegate delegate
    ) {
        PaymentApi.unsupported();
    }

    /**
     * Declared void but never returns normally. As a static interface method it is not inherited
     * by implementing classes, so a class implementing both PaymentApi and TerminalApi has no
     * clash with TerminalApi.unsupported.
     */
    static void unsupported() {
        throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
    }
}

/*
 * Declares the operations a handler may be asked to run against an ExternalTerminal, from
 * payments, refunds, reservations and voids to status, menus, period closing and other terminal
 * administration. Every method has an empty default body, so an implementation overrides only the
 * operations it supports. A call to any other method returns without doing anything and without
 * reporting that it was ignored. The methods return nothing, so results must reach callers through
 * whatever the implementation sets up, such as the delegates OpiNlFlowHandler obtains from its
 * factory.
 */
package ccv.handlers;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationOperationType;
import eu.elnerex.mapi.core.api.request.TerminalCommandRequest;
import eu.elnerex.mapi.core.api.request.TerminalOperationType;
import eu.elnerex.mapi.core.payment.Agent;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

/**
 * No method is abstract, so a class that implements this interface without any overrides compiles
 * and quietly ignores every request. When an operation seems to have no effect, check whether the
 * implementation overrides it.
 */
public interface PaymentHandler {
    default void activateTerminal(ExternalTerminal terminal) {
    }

    default void cardCircuits(ExternalTerminal terminal) {
    }

    default void checkPassword(ExternalTerminal terminal) {
    }

    default void elmeVersionInfo(ExternalTerminal terminal) {
    }

    default void flexo(ExternalTerminal terminal) {
    }

    default void getTransactionOverview(ExternalTerminal terminal) {
    }

    default void login(ExternalTerminal terminal) {
    }

    default void oamServerApplications(ExternalTerminal terminal) {
    }

    default void performPeriodClosing(ExternalTerminal terminal) {
    }

    default void recoverPayment(ExternalTerminal terminal, String paymentId) {
    }

    default void showTerminalMenu(ExternalTerminal terminal) {
    }

    default void startConfigDataRetrieval(ExternalTerminal terminal, TerminalAdministrationOperationType type) {
    }

    default void startDiagnosis(ExternalTerminal terminal, TerminalOperationType type) {
    }

    default void startFactoryReset(ExternalTerminal terminal) {
    }

    default void startInitialisation(ExternalTerminal terminal) {
    }

    default void startAbort(ExternalTerminal terminal) {
    }

    default void startAbortOnNewConnection(ExternalTerminal terminal) {
    }

    default void startCardReservation(ExternalTerminal terminal, Payment.Type type, Money money) {
    }

    /**
     * Takes a fully built Payment. Most other payment entry points take a type and an amount and
     * leave building the Payment to the implementation.
     */
    default void startPayment(ExternalTerminal terminal, Payment payment) {
    }

    default void ticketReprintPeriodClosing(ExternalTerminal terminal) {
    }

    default void startStatus(ExternalTerminal terminal) {
    }

    /**
     * Also takes a prebuilt Payment. OpiNlFlowHandler does not override it, so for that
     * implementation it does nothing.
     */
    default void startExternalVoid(ExternalTerminal terminal, Payment payment) {
    }

    default void startReadUID(ExternalTerminal terminal) {
    }

    default void startRetrieveLastTicket(ExternalTerminal terminal) {
    }

    default void startRepeatLastMessage(ExternalTerminal terminal) {
    }

    default void startRepeatLastServiceMessage(ExternalTerminal terminal) {
    }

    default void startResetToFactorySettings(ExternalTerminal terminal) {
    }

    default void startServiceMenu(ExternalTerminal terminal) {
    }

    default void startup(ExternalTerminal terminal) {
    }

    /**
     * ref may be null. OpiNlFlowHandler then builds the Payment without any reference number.
     */
    default void startRefund(ExternalTerminal terminal, Payment.Type paymentType, Money amount, Integer ref) {
    }

    /**
     * Token-based counterpart of startRefund. OpiNlFlowHandler does not override it, so there a
     * call is silently ignored.
     */
    default void startRefundWithToken(ExternalTerminal terminal, Payment.Type paymentType, Money amount, String token) {
    }

    default void startCardReadSecureID(ExternalTerminal terminal, Money money) {
    }

    default void startReservationAdjustment(ExternalTerminal terminal, Payment.Type paymentType, Money amount, String approvalCode) {
    }

    default void startReservationAdjustmentNoCardPresent(ExternalTerminal terminal, Payment.Type paymentType, Money amount, String approvalCode, String token) {
    }

    default void startCardRead(ExternalTerminal terminal, Money money) {
    }

    default void startCardReaderStatus(ExternalTerminal terminal) {
    }

    default void token(ExternalTerminal terminal) {
    }

    default void giftCardBalance(ExternalTerminal terminal) {
    }

    default void giftCardActivation(ExternalTerminal terminal, Money money) {
    }

    default void startPaymentAfterCardRead(ExternalTerminal terminal, Payment.Type paymentType, Money amount) {
    }

    /**
     * The only operation that also takes an Agent.
     */
    default void terminalCommand(ExternalTerminal terminal, TerminalCommandRequest request, Agent agent) {
    }

    default void authorisationByVoice (ExternalTerminal terminal, Payment.Type type, Money amount, String ref) {
    }

    default void callTMS(ExternalTerminal terminal, String TMSCode) {
    }

    default void cardDetection(ExternalTerminal terminal, CardDetectionRequest request) {
    }

    default void silentAbort(ExternalTerminal terminal) {
    }

    /**
     * OpiNlFlowHandler copies the type, amount, approval code, original request type and token
     * into the Payment it sends.
     */
    default void startVoid(ExternalTerminal terminal, Payment.Type paymentType, Money amount, String approvalCode, RequestType originalRequestType,String token) {
    }

    /**
     * OpiNlFlowHandler sends this through PaymentService.payment, not through the reservation call
     * used by the adjustment methods.
     */
    default void startSaleAfterReservation(ExternalTerminal terminal, Payment.Type paymentType, Money amount, String approvalCode, String token) {
    }

    default void onlineAgent(ExternalTerminal terminal, OnlineAgentRequest request) {
    }
}

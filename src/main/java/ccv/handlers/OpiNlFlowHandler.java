/*
 * Turns high-level terminal requests into calls on the mapi services for one flow. Each
 * payment-type operation builds a Payment from the caller's type, amount and, where needed,
 * approval code, token or reference number, stamps it with the current local time, and hands it to
 * a new PaymentService together with a PaymentDelegate. Administration operations build no Payment
 * and pass a TerminalDelegate, or a TokenDelegate for the UID read, to TerminalService,
 * PaymentService or OpiNLService. Every delegate comes from the shared DelegationFactory with a
 * label made of the operation's Flow description, a colon and this handler's flowId, which ties
 * each delegate to both the operation and the flow.
 */
package ccv.handlers;

import eu.elnerex.mapi.api.OpiNLService;
import eu.elnerex.mapi.api.PaymentService;
import eu.elnerex.mapi.api.TerminalService;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Overrides only the operations this protocol supports. Any PaymentHandler method not overridden
 * here falls back to the interface's empty default and does nothing when called.
 */
public class OpiNlFlowHandler implements PaymentHandler {
    /**
     * Writes the local date, a literal T, the time with milliseconds, then the zone offset. For
     * the Z letter SimpleDateFormat always writes a sign and four digits (for example +0100),
     * however many Z letters are repeated. This one instance is shared by every method of this
     * handler.
     */
    private final SimpleDateFormat posTimestampFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");

    /**
     * Source of every delegate. The handler asks it for a new delegate on each call and keeps no
     * reference to it afterwards.
     */
    private final DelegationFactory delegationFactory;

    /**
     * Suffix placed after the colon in every delegate label. It is read at each call, so a new
     * value affects only operations started after it is set.
     */
    public String flowId;

    public OpiNlFlowHandler(DelegationFactory delegationFactory, String flowId) {
        this.delegationFactory = delegationFactory;
        this.flowId = flowId;
    }

    /**
     * Refunds go through PaymentService.payment just like a sale. Nothing here marks the Payment
     * as a refund apart from the Payment.Type passed in and the REFUND flow in the delegate label.
     */
    @Override
    public void startRefund(ExternalTerminal terminal, Payment.Type type, Money money, Integer referenceNumber) {
        Payment.PaymentBuilder builder = Payment.builder()
                .type(type)
                .amount(money)
                .posTimestamp(posTimestampFormatter.format(new Date()));

        // The reference number is optional. When it is null the builder is not given one at all,
        // so the Payment keeps the builder's default.
        if (referenceNumber != null) {
            builder.referenceNumber(referenceNumber);
        }

        Payment payment = builder.build();

         PaymentDelegate delegate = delegationFactory.createPaymentDelegate(Flow.REFUND.description() + ":" + flowId);

        new PaymentService().payment(terminal, payment, delegate);
    }

    /**
     * Unlike the other payment entry points, the caller's Payment is sent exactly as given. No
     * posTimestamp is added here, so the caller must set every field the terminal needs.
     */
    @Override
    public void startPayment(ExternalTerminal terminal, Payment payment) {
        PaymentDelegate delegate = delegationFactory.createPaymentDelegate(Flow.PAYMENT.description() + ":" + flowId);

        new PaymentService().payment(terminal, payment, delegate);
    }

    @Override
    public void startSaleAfterReservation(ExternalTerminal terminal, Payment.Type type, Money money, String approvalCode, String token) {

        // The approval code and token of the earlier reservation travel in the Payment. The
        // request still goes through payment() rather than reservation().
        Payment payment = Payment.builder()
                .type(type)
                .amount(money)
                .approvalCode(approvalCode)
                .token(token)
                .posTimestamp(posTimestampFormatter.format(new Date()))
                .build();

        PaymentDelegate delegate = delegationFactory.createPaymentDelegate(Flow.SALES_AFTER_RESERVATION.description() + ":" + flowId);

        new PaymentService().payment(terminal, payment, delegate);
    }

    @Override
    public void startCardReservation(ExternalTerminal terminal, Payment.Type type, Money money) {

        Payment payment = Payment.builder()
                .type(type)
                .amount(money)
                .posTimestamp(posTimestampFormatter.format(new Date()))
                .build();

        PaymentDelegate delegate = delegationFactory.createPaymentDelegate(Flow.CARD_RESERVATION.description() + ":" + flowId);

        // Reservations go through reservation() instead of payment(). Both adjustment methods
        // below use the same call and add the approval code of the earlier reservation.
        new PaymentService().reservation(terminal, payment, delegate);
    }

    @Override
    public void startReservationAdjustment(ExternalTerminal terminal, Payment.Type type, Money money, String approvalCode) {

        Payment payment = Payment.builder()
                .type(type)
                .amount(money)
                .approvalCode(approvalCode)
                .posTimestamp(posTimestampFormatter.format(new Date()))
                .build();

        PaymentDelegate delegate = delegationFactory.createPaymentDelegate(Flow.RESERVATION_ADJUSTMENT.description() + ":" + flowId);

        new PaymentService().reservation(terminal, payment, delegate);
    }

    @Override
    public void startReservationAdjustmentNoCardPresent(ExternalTerminal terminal, Payment.Type type, Money money, String approvalCode, String token) {

        // Differs from startReservationAdjustment only by adding the token and by using its own
        // flow label.
        Payment payment = Payment.builder()
                .type(type)
                .amount(money)
                .approvalCode(approvalCode)
                .token(token)
                .posTimestamp(posTimestampFormatter.format(new Date()))
                .build();

        PaymentDelegate delegate = delegationFactory.createPaymentDelegate(Flow.RESERVATION_ADJUSTMENT_NO_CARD_PRESENT.description() + ":" + flowId);

        new PaymentService().reservation(terminal, payment, delegate);
    }

    @Override
    public void startVoid(ExternalTerminal terminal, Payment.Type type, Money money, String approvalCode,RequestType originalRequestType,
            String token) {
        // Besides type, amount and timestamp, the void carries the request type of the earlier
        // transaction, its approval code and its token, and is sent through payment().
        Payment payment = Payment.builder()
                .type(type)
                .amount(money)
                .token(token)
                .originalTransactionRequestType(originalRequestType)
                .approvalCode(approvalCode)
                .posTimestamp(posTimestampFormatter.format(new Date()))
                .build();
        PaymentDelegate delegate = delegationFactory.createPaymentDelegate(Flow.VOID.description() + ":" + flowId);

        new PaymentService().payment(terminal, payment, delegate);
    }


    @Override
    public void startStatus(ExternalTerminal terminal) {

        // Administration operations need no Payment. They take a TerminalDelegate from
        // createPaymentAdministrationDelegate instead of a PaymentDelegate.
        TerminalDelegate delegate = delegationFactory.createPaymentAdministrationDelegate(Flow.STATUS.description() + ":" + flowId);

        new TerminalService().getStatus(terminal, delegate);
    }

    @Override
    public void startRetrieveLastTicket(ExternalTerminal terminal) {

        TerminalDelegate delegate = delegationFactory.createPaymentAdministrationDelegate(Flow.RETRIEVE_LAST_TICKET.description() + ":" + flowId);


        new TerminalService().retrieveLastTicket(terminal, delegate);
    }

    @Override
    public void startRepeatLastMessage(ExternalTerminal terminal) {

        TerminalDelegate delegate = delegationFactory.createPaymentAdministrationDelegate(Flow.REPEAT_LAST_PAYMENT.description() + ":" + flowId);

        new TerminalService().repeatLastMessage(terminal, delegate);
    }

    @Override
    public void startAbort(ExternalTerminal terminal) {

        TerminalDelegate delegate = delegationFactory.createPaymentAdministrationDelegate(Flow.ABORT.description() + ":" + flowId);

        // The abort is sent through PaymentService. silentAbort below uses TerminalService
        // instead.
        new PaymentService().abort(terminal, delegate);
    }

    @Override
    public void startAbortOnNewConnection(ExternalTerminal terminal) {

        TerminalDelegate delegate = delegationFactory.createPaymentAdministrationDelegate(Flow.ABORT_ON_NEW_CONNECTION.description() + ":" + flowId);

        new PaymentService().abortOnNewConnection(terminal, delegate);
    }

    @Override
    public void showTerminalMenu(ExternalTerminal terminal) {

        TerminalDelegate delegate = delegationFactory.createPaymentAdministrationDelegate(Flow.SHOW_MENU.description() + ":" + flowId);

        // The only call in this handler to OpiNLService.
        new OpiNLService().displayStartMenu(terminal, delegate);
    }

    @Override
    public void getTransactionOverview(ExternalTerminal terminal) {

        TerminalDelegate delegate = delegationFactory.createPaymentAdministrationDelegate(Flow.TRANSACTION_OVERVIEW.description() + ":" + flowId);

        new TerminalService().transactionOverview(terminal, delegate);
    }

    @Override
    public void performPeriodClosing(ExternalTerminal terminal) {

        TerminalDelegate delegate = delegationFactory.createPaymentAdministrationDelegate(Flow.PERFORM_PERIOD_CLOSING.description() + ":" + flowId);

        new TerminalService().periodClosing(terminal, delegate);
    }

    @Override
    public void recoverPayment(ExternalTerminal terminal, String paymentId) {

        TerminalDelegate delegate = delegationFactory.createPaymentAdministrationDelegate(Flow.RECOVER_PAYMENT.description() + ":" + flowId);

        // paymentId is forwarded as-is, with no null or empty check here.
        new TerminalService().recoverPayment(terminal, paymentId, delegate);
    }

    @Override
    public void cardCircuits(ExternalTerminal terminal) {

        TerminalDelegate delegate = delegationFactory.createPaymentAdministrationDelegate(Flow.CARD_CIRCUITS.description() + ":" + flowId);

        new TerminalService().cardCircuits(terminal, delegate);
    }

    @Override
    public void startReadUID(ExternalTerminal terminal) {

        // The only operation here that takes a TokenDelegate rather than a payment or
        // administration delegate.
        TokenDelegate delegate = delegationFactory.createTokenDelegate(Flow.READ_UID.description() + ":" + flowId);

        new TerminalService().readMifareUID(terminal, delegate);
    }

    @Override
    public void flexo(ExternalTerminal terminal) {

        TerminalDelegate delegate = delegationFactory.createPaymentAdministrationDelegate(Flow.FLEXO.description() + ":" + flowId);

        new PaymentService().flexo(terminal, delegate);
    }

    @Override
    public void cardDetection(ExternalTerminal terminal, CardDetectionRequest request) {

        // The delegate is created inline, and the caller's request is passed on as given.
        new TerminalService().cardDetection(
                terminal,
                request,
                delegationFactory.createPaymentAdministrationDelegate(Flow.CARD_DETECTION.description() + ":" + flowId));
    }

    @Override
    public void silentAbort(ExternalTerminal terminal) {

        // Calls the TerminalService overload of abortOnNewConnection with a leading true.
        // startAbortOnNewConnection instead calls PaymentService.abortOnNewConnection without that
        // argument.
        new TerminalService().abortOnNewConnection(
                true,
                terminal,
                delegationFactory.createPaymentAdministrationDelegate(Flow.SILENT_ABORT.description() + ":" + flowId));
    }

    @Override
    public void onlineAgent(ExternalTerminal terminal, OnlineAgentRequest request) {

        // Labelled with the ONLINE_AGENT_FLEXO flow and sent to TerminalService.onlineAgent with
        // the caller's request as given.
        new TerminalService().onlineAgent(
                terminal,
                request,
                delegationFactory.createPaymentAdministrationDelegate(Flow.ONLINE_AGENT_FLEXO.description() + ":" + flowId));
    }
}

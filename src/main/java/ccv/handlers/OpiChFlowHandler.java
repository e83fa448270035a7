/*
 * Starts terminal operations for one flow by turning each PaymentHandler call into a payment
 * library request. Every method asks the DelegationFactory for a delegate labelled with a Flow
 * description, a colon and the current flowId. It then creates a fresh PaymentService or
 * TerminalService and hands it the terminal and that delegate. Outcomes arrive only through the
 * delegate, since every method returns void. Refund and void build their own Payment stamped with
 * the current time, while startPayment forwards the caller's Payment unchanged.
 */
package ccv.handlers;

import eu.elnerex.mapi.api.PaymentService;
import eu.elnerex.mapi.api.TerminalService;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OpiChFlowHandler implements PaymentHandler {

    private final DelegationFactory delegationFactory;
    /**
     * Public and mutable; every method reads it at call time, so reassigning it changes the label
     * of delegates created afterwards, not of those already handed out.
     */
    public String flowId;
    /**
     * Local date-time with milliseconds and a numeric zone offset, used as posTimestamp on the
     * Payments built here.
     */
    private final SimpleDateFormat posTimestampFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");

    public OpiChFlowHandler(DelegationFactory delegationFactory, String flowId) {
        this.delegationFactory = delegationFactory;
        this.flowId = flowId;
    }

    @Override
    public void startPayment(ExternalTerminal externalTerminal, Payment payment) {
        PaymentService paymentService = new PaymentService();
        // Label example: with flowId "7" the delegate is created for the PAYMENT description
        // followed by ":7".
        PaymentDelegate paymentDelegateImpl = delegationFactory.createPaymentDelegate(Flow.PAYMENT.description() + ":" + flowId);
        paymentService.payment(externalTerminal, payment, paymentDelegateImpl);
    }

    @Override
    public void startAbortOnNewConnection(ExternalTerminal externalTerminal) {
        PaymentService paymentService = new PaymentService();
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.ABORT_ON_NEW_CONNECTION.description() + ":" + flowId);
        // Abort on new connection goes through PaymentService yet reports through a terminal
        // delegate from the administration factory method.
        paymentService.abortOnNewConnection(externalTerminal, handler);
    }

    @Override
    public void startRefund(ExternalTerminal externalTerminal, Payment.Type type, Money amount, Integer paymentId) {
        // The refund is sent as a normal payment request; only type, amount and the current
        // timestamp are set, so the caller's type is what distinguishes it.
        Payment payment = Payment.builder()
                .type(type)
                .amount(amount)
                .posTimestamp(posTimestampFormatter.format(new Date()))
                .build();
        PaymentService paymentService = new PaymentService();
        PaymentDelegate paymentDelegateImpl = delegationFactory.createPaymentDelegate(Flow.REFUND.description() + ":" + flowId);
        paymentService.payment(externalTerminal, payment, paymentDelegateImpl);
    }

    @Override
    public void startRetrieveLastTicket(ExternalTerminal externalTerminal) {
        TerminalService terminalService = new TerminalService();
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.RETRIEVE_LAST_TICKET.description() + ":" + flowId);
        terminalService.retrieveLastTicket(externalTerminal, handler);
    }

    @Override
    public void recoverPayment(ExternalTerminal externalTerminal, String recoveryId) {
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.RECOVER_PAYMENT.description() + ":" + flowId);
        // The recoveryId is passed through unchanged to tell the terminal service which payment to
        // recover.
        new TerminalService().recoverPayment(externalTerminal, recoveryId, handler);
    }

    @Override
    public void performPeriodClosing(ExternalTerminal externalTerminal) {
        TerminalService terminalService = new TerminalService();
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.PERFORM_PERIOD_CLOSING.description() + ":" + flowId);
        terminalService.periodClosing(externalTerminal, handler);
    }

    @Override
    public void getTransactionOverview(ExternalTerminal externalTerminal) {
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.TRANSACTION_OVERVIEW.description() + ":" + flowId);
        new TerminalService().transactionOverview(externalTerminal, handler);
    }

    @Override
    public void activateTerminal(ExternalTerminal externalTerminal) {
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.ACTIVATE_TERMINAL.description() + ":" + flowId);
        new TerminalService().activateTerminal(externalTerminal, handler);
    }

    @Override
    public void startVoid(ExternalTerminal externalTerminal, Payment.Type type, Money amount, String cardType,
                          RequestType originalRequestType, String cardTypeString) {
        // Differs from the refund only in also setting originalTransactionRequestType from the
        // caller; it still goes out through payment() under the VOID label.
        Payment payment = Payment.builder()
                .type(type)
                .amount(amount)
                .originalTransactionRequestType(originalRequestType)
                .posTimestamp(posTimestampFormatter.format(new Date()))
                .build();
        PaymentService paymentService = new PaymentService();
        PaymentDelegate paymentDelegateImpl = delegationFactory.createPaymentDelegate(Flow.VOID.description() + ":" + flowId);
        paymentService.payment(externalTerminal, payment, paymentDelegateImpl);
    }

    @Override
    public void startStatus(ExternalTerminal externalTerminal) {
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.STATUS.description() + ":" + flowId);
        // Status, like the other administration calls here, uses a new TerminalService per call
        // and keeps no reference to it.
        new TerminalService().getStatus(externalTerminal, handler);
    }

    @Override
    public void startup(ExternalTerminal externalTerminal) {
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.STARTUP.description() + ":" + flowId);
        new TerminalService().startup(externalTerminal, handler);
    }


}

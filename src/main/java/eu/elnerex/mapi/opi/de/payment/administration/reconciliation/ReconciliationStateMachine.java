/*
 * Runs a reconciliation on an OPI terminal, with or without period closure, as a state machine.
 * reconciliate(delegate) registers with the OPI service and connects, connected() sends the
 * reconciliation request, and handleMessageReceived parses each incoming message into a service
 * response, a device request, or an unknown-message error. Display and printer device requests are
 * acknowledged with a device response that carries no input, and printed lines are kept as
 * receipts. When the service response arrives, any receipts it carries take precedence; receipts
 * then go to the delegate, the result is logged and reported, and the connection is closed.
 */
package eu.elnerex.mapi.opi.de.payment.administration.reconciliation;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.core.terminal.client.Channel0Client;
import eu.elnerex.mapi.opi.de.payment.DeviceRequest;
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.ServiceResponse;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;

import hidden.org.apache.commons.lang3.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public class ReconciliationStateMachine
        extends PaymentAdministrationStateMachine<TerminalDelegate, Void, Void>
        implements Channel0Client.Delegate {

    /**
     * Set only by handleMessageReceived from the parsed terminal message; read when logging and
     * reporting success or failure.
     */
    private ServiceResponse serviceResponse;
    /**
     * Chooses both the request sent (reconciliation with or without closure) and the log label,
     * "period closing" versus "transaction overview".
     */
    private boolean withClosure;
    /**
     * Receipt lines; each list is replaced, never appended, by a printer device request or by the
     * receipts in the service response, whichever comes last.
     */
    private List<String> merchantReceipt = new ArrayList<>(), customerReceipt = new ArrayList<>();

    public ReconciliationStateMachine(XmlSerializer xmlSerializer,
                                      OpiService opiService,
                                      boolean withClosure,
                                      ExternalTerminal terminal) {
        super(xmlSerializer, opiService, terminal);
        this.withClosure = withClosure;
    }

    /**
     * Delegate and registration must be in place before connecting, because connection callbacks
     * and all results are delivered through them.
     */
    public void reconciliate(TerminalDelegate delegate) {
        MPALogging.log("Reconciliation started");
        this.delegate = delegate;
        opiService.addDelegate(this);
        moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
    }

    @Override
    protected void runState() {
        switch (state) {
            case CONNECT_TO_TERMINAL -> connectToTerminal();
            case REQUEST_RECONCILIATION -> requestReconciliation();
            case COMMUNICATE_ERROR_STATE -> communicateErrorState();
            case DISPLAY_OUTPUT -> displayOutput();
            case PRINTER_OUT -> printerOut();
            case PRINTER_RECEIPT_OUT -> printerReceiptOut();
            case DEVICE_REQUEST_RECEIVED -> deviceRequestReceived();
            case SEND_DEVICE_RESPONSE -> sendDeviceResponse();
            case SERVICE_RESPONSE_RECEIVED -> serviceResponseReceived();
            case COMMUNICATE_SUCCESS_STATE -> communicateSuccess();
            case COMMUNICATE_FAILURE_STATE -> communicateFailure();
            case FINALISING -> finalising();
        }
    }

    /**
     * Receipts are handed over before the result is reported, and an empty list produces no call.
     */
    private void serviceResponseReceived() {

        if (!merchantReceipt.isEmpty()) {
            PaymentReceipt receipt = PaymentReceipt.builder()
                    .plainTextLines(merchantReceipt)
                    .build();
            androidMainLoopSchedulerInstance.execute(() -> delegate.printMerchantReceiptAndSignature(receipt));
        }

        if (!customerReceipt.isEmpty()) {
            PaymentReceipt receipt = PaymentReceipt.builder()
                    .plainTextLines(customerReceipt)
                    .build();
            androidMainLoopSchedulerInstance.execute(() -> delegate.printCustomerReceiptAndSignature(receipt));
        }

        // For example, with withClosure true the entry is logged as "period closing" together with
        // the response's overall result.
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type(withClosure ? "period closing" : "transaction overview")
                .protocol(terminal.terminalType().toString())
                .terminal_action_result(serviceResponse.overallResult().toString())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        // Any result other than SUCCESS, including null, goes to failure; FINALISING follows in
        // both cases.
        if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(OpiStateMachine.State.COMMUNICATE_FAILURE_STATE);
        }

        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * Replaces rather than appends, so only the last printer request's lines are kept; a null or
     * empty list leaves the previous lines, and the request is still acknowledged.
     */
    private void printerOut() {
        List<String> textLines = deviceRequest.output().textLines();
        if (textLines != null && !textLines.isEmpty()) {
            merchantReceipt = textLines;
        }
        moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
    }

    private void printerReceiptOut() {
        List<String> textLines = deviceRequest.output().textLines();
        if (textLines != null && !textLines.isEmpty()) {
            customerReceipt = textLines;
        }
        moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
    }

    /**
     * Sent once connected; withClosure is passed through to select the kind of reconciliation.
     */
    private void requestReconciliation() {
        sendXmlMessageToTerminal(toXml(ServiceRequest.reconciliation(workstationId, SocketMode.SINGLE, terminal, withClosure)));
    }

    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    /**
     * Unlike the failure path's generic error, success hands the delegate a result built from the
     * whole service response.
     */
    private void communicateSuccess() {
        androidMainLoopSchedulerInstance.execute(() ->
                delegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.success(serviceResponse)));
    }

    /**
     * Logs the error's description, reports it through both onError overloads on the main loop,
     * then finalises.
     */
    private void communicateErrorState() {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type(withClosure ? "period closing" : "transaction overview")
                .protocol(terminal.terminalType().toString())
                .terminal_action_result(error.description())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        androidMainLoopSchedulerInstance.execute(() -> {
            delegate.onError(error);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error));
        });
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * The generic error carries RECONCILIATION_WITH_CLOSURE_FAILED for both values of withClosure,
     * after the payment-administration error is delivered.
     */
    private void communicateFailure() {
        androidMainLoopSchedulerInstance.execute(() -> {
            PaymentAdministrationResult paymentAdministrationResult = PaymentAdministrationResult.failure(serviceResponse);
            delegate.onPaymentAdministrationError(paymentAdministrationResult);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(
                    MAPIError.RECONCILIATION_WITH_CLOSURE_FAILED, paymentAdministrationResult));
        });
    }

    /**
     * Acknowledges the device request with no input and no abort, because this flow never asks the
     * user for input.
     */
    private void sendDeviceResponse() {
        sendXmlMessageToTerminal(toXml(DeviceResponse.from(deviceRequest, null, false, workstationId)));
    }

    /**
     * Input requests are not routed here; a device request of any other kind leads to no
     * transition.
     */
    private void deviceRequestReceived() {
        if (deviceRequest.isDisplayOut()) {
            moveTo(OpiStateMachine.State.DISPLAY_OUTPUT);
        } else if (deviceRequest.isPrinterOut()) {
            moveTo(OpiStateMachine.State.PRINTER_OUT);
        } else if (deviceRequest.isPrinterReceiptOutput()) {
            moveTo(OpiStateMachine.State.PRINTER_RECEIPT_OUT);
        }
    }

    /**
     * Parses the message stored by received(). Receipts in the service response override printed
     * lines only when non-empty: if a printer request gave three merchant lines and the response's
     * merchant receipt is empty, those three lines are what the delegate gets.
     */
    @Override
    protected void handleMessageReceived() {
        if (isServiceResponse(response)) {
            serviceResponse = fromXml(response, ServiceResponse.class);
            if (serviceResponse == null) {
                error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
                moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
                return;
            }
            if (ObjectUtils.isNotEmpty(serviceResponse.customerReceipt())) {
                customerReceipt = serviceResponse.customerReceipt();
            }
            if (ObjectUtils.isNotEmpty(serviceResponse.merchantReceipt())) {
                merchantReceipt = serviceResponse.merchantReceipt();
            }
            moveTo(OpiStateMachine.State.SERVICE_RESPONSE_RECEIVED);
        } else if (isDeviceRequest(response)) {
            deviceRequest = fromXml(response, DeviceRequest.class);
            moveTo(OpiStateMachine.State.DEVICE_REQUEST_RECEIVED);
        } else {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
    }

    /**
     * Stores the message before releasing the latch, so the waiting side reads the new response.
     */
    @Override
    public void received(String text) {
        response = text;
        latchCountdown();
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // a response timeout has already been reported as the error
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void t2Timeout() {
        // Records the timeout in error, which connectionLost checks so that the same failure is
        // not reported twice.
        error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connected() {
        // With the connection established, the reconciliation request is sent next.
        moveTo(OpiStateMachine.State.REQUEST_RECONCILIATION);
    }
}

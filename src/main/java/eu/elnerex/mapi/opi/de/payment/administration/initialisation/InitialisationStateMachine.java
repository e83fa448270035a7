/*
 * Runs a terminal initialisation as a chain of states. initialize() registers this object for OPI
 * events and connects. connected() then sends the initialisation service request. Each display or
 * printer device request from the terminal is answered with a device response, and any printer
 * text is collected into merchant and customer receipt lists. When the service response arrives,
 * the receipts are handed to the delegate, the outcome is logged and reported, and the connection
 * is closed. Connection failures, lost connections and timeouts set an error and divert to the
 * error state, and all delegate callbacks are posted to the main loop scheduler.
 */
package eu.elnerex.mapi.opi.de.payment.administration.initialisation;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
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
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;

import java.util.ArrayList;
import java.util.List;

public class InitialisationStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, Void, Void> implements Channel0Client.Delegate {

    /**
     * Printer lines are appended across every printer-output request of a run, so requests
     * carrying 3 and then 2 lines leave 5 lines here.
     */
    private List<String> merchantReceipt = new ArrayList<>();
    /**
     * Holds the lines of the latest receipt-output request; each non-empty request replaces the
     * list instead of adding to it.
     */
    private List<String> customerReceipt = new ArrayList<>();

    public InitialisationStateMachine(final XmlSerializer xmlSerializer, final OpiService opiService,
                                      final ExternalTerminal terminal) {
        super(xmlSerializer, opiService, terminal);
    }

    /**
     * The delegate is stored before the first transition, so every later state has a callback
     * target. Registering with opiService lets connection and message events reach this object.
     */
    public void initialize(final TerminalDelegate delegate) {
        MPALogging.log("Initialisation started");
        this.delegate = delegate;
        opiService.addDelegate(this);

        moveTo(State.CONNECT_TO_TERMINAL);
    }

    @Override
    protected void runState() {
        // Each state handler either does its work and moves on, or waits for a terminal event such
        // as connected() to trigger the next transition.
        switch (state) {
            case CONNECT_TO_TERMINAL -> connectToTerminal();
            case REQUEST_INITIALISATION -> requestInitialisation();
            case DEVICE_REQUEST_RECEIVED -> deviceRequestReceived();
            case DISPLAY_OUTPUT -> displayOutput();
            case SEND_DEVICE_RESPONSE -> sendDeviceResponse();
            case PRINTER_OUT -> printerOut();
            case PRINTER_RECEIPT_OUT -> printerReceiptOut();
            case SERVICE_RESPONSE_RECEIVED -> serviceResponseReceived();
            case COMMUNICATE_SUCCESS_STATE -> communicateSuccess();
            case COMMUNICATE_FAILURE_STATE -> communicateFailure();
            case COMMUNICATE_ERROR_STATE -> communicateMPAErrorState();
            case FINALISING -> finalising();
        }
    }

    /**
     * Every path ends here: the connection is closed and this object unregisters, so later OPI
     * events no longer drive it.
     */
    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    private void communicateSuccess() {
        // The lambda reads serviceResponse when the scheduler runs it, not when it is posted.
        androidMainLoopSchedulerInstance.execute(() -> delegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.success(serviceResponse.overallResult())));
    }

    private void communicateFailure() {
        // The same failure result goes to both the administration error callback and the generic
        // error callback, tagged INITIALISATION_ERROR.
        androidMainLoopSchedulerInstance.execute(() -> {
            final PaymentAdministrationResult result = PaymentAdministrationResult.failure(serviceResponse);
            delegate.onPaymentAdministrationError(result);
            delegate.onError(new Error(MAPIError.INITIALISATION_ERROR, result));
        });
    }

    private void communicateMPAErrorState() {
        // The error description is logged before the delegate is notified, and the machine then
        // always finalises.
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("initialisation")
                .protocol(terminal.terminalType().toString())
                .terminal_action_result(error.description())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        androidMainLoopSchedulerInstance.execute(() -> {
            delegate.onError(error);
            delegate.onError(new Error(error));
        });
        moveTo(State.FINALISING);
    }

    private void serviceResponseReceived() {
        // Receipts are posted before the outcome is decided, so they are scheduled ahead of the
        // success or failure callback. An empty list posts nothing.
        if (!merchantReceipt.isEmpty()) {
            final PaymentReceipt paymentReceipt = PaymentReceipt.builder().plainTextLines(merchantReceipt).build();
            androidMainLoopSchedulerInstance.execute(() -> delegate.printMerchantReceiptAndSignature(paymentReceipt));
        }
        if (!customerReceipt.isEmpty()) {
            final PaymentReceipt paymentReceipt = PaymentReceipt.builder().plainTextLines(customerReceipt).build();
            androidMainLoopSchedulerInstance.execute(() -> delegate.printCustomerReceiptAndSignature(paymentReceipt));
        }

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("initialisation")
                .protocol(terminal.terminalType().toString())
                .terminal_action_result(serviceResponse.overallResult().toString())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        // Only SUCCESS counts as success; every other result state takes the failure path.
        if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(State.COMMUNICATE_FAILURE_STATE);
        }
        // FINALISING follows the outcome state, so the connection is closed after the result
        // callback has been scheduled.
        moveTo(State.FINALISING);
    }

    private void deviceRequestReceived() {
        // The checks run in order display, printer, receipt printer, and the first match decides
        // the next state.
        if (deviceRequest.isDisplayOut()) {
            moveTo(State.DISPLAY_OUTPUT);
        } else if (deviceRequest.isPrinterOut()) {
            moveTo(State.PRINTER_OUT);
        } else if (deviceRequest.isPrinterReceiptOutput()) {
            moveTo(State.PRINTER_RECEIPT_OUT);
        }
    }
    private void sendDeviceResponse() {
        // Answers the device request currently held, identifying this workstation, so the exchange
        // with the terminal can continue.
        sendXmlMessageToTerminal(toXml(DeviceResponse.from(deviceRequest,null, false, workstationId)));
    }

    private void requestInitialisation() {
        sendXmlMessageToTerminal(toXml(ServiceRequest.initialisation(workstationId, SocketMode.SINGLE, terminal)));
    }

    private void printerOut() {
        final List<String> lines = deviceRequest.output().textLines();
        // Null or empty text adds nothing, but the request is still answered.
        if (lines != null && !lines.isEmpty()) {
            merchantReceipt.addAll(lines);
        }
        moveTo(State.SEND_DEVICE_RESPONSE);
    }

    private void printerReceiptOut() {
        final List<String> lines = deviceRequest.output().textLines();
        if (lines != null && !lines.isEmpty()) {
            // Keeps the request's own list object rather than copying its lines.
            customerReceipt = lines;
        }
        moveTo(State.SEND_DEVICE_RESPONSE);
    }

    @Override
    public void received(final String response) {
        // The raw reply is kept for the base class, and latchCountdown releases the step that is
        // waiting for a terminal reply.
        this.response = response;
        latchCountdown();
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // If a timeout is already recorded, it is kept and not reported a second time when the
        // connection then drops.
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }
    @Override
    public void t2Timeout() {
        error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connected() {
        // The initialisation request is sent only after the connection is confirmed.
        moveTo(State.REQUEST_INITIALISATION);
    }
}

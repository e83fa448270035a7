/*
 * Drives one service-menu session with a payment terminal as a state machine. serviceMenu
 * registers the machine with the OpiService and moves to CONNECT_TO_TERMINAL, and each later
 * moveTo makes runState dispatch to the step for the new state. Channel0Client callbacks move the
 * flow on or stop it: connected sends the service request, while a failed, lost or timed-out
 * connection records an MAPIError and jumps to the error state. A service response is logged and
 * leads to success or failure reporting, and a device request is accepted only when it asks for
 * display output. Every reporting path ends in FINALISING, which disconnects and unregisters.
 */
package eu.elnerex.mapi.opi.de.payment.administration.serviceMenu;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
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
import eu.elnerex.mapi.opi.de.payment.CardServiceRequest;
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;

public class ServiceMenuStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, Void, Void> implements Channel0Client.Delegate {

    private CardServiceRequest request;

    public ServiceMenuStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal terminal) {
        super(xmlSerializer, opiService, terminal);
    }

    /**
     * The delegate is stored and the machine registered before the first move, because the
     * connection callbacks that follow report through this delegate.
     */
    public void serviceMenu(TerminalDelegate delegate) {
        MPALogging.log("ServiceMenu started");
        this.delegate = delegate;
        this.opiService.addDelegate(this);

        moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
    }

    @Override
    protected void runState() {
        MPALogging.log("Handling state: " + this.state);

        // Any state without a case here falls to the default and does nothing, so the machine
        // makes no further move from it.
        switch (state) {
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                break;
            case START_SERVICE_MENU:
                startServiceMenu();
                break;
            case SERVICE_RESPONSE_RECEIVED:
                serviceResponseReceived();
                break;
            case COMMUNICATE_SUCCESS_STATE:
                communicateSuccessState();
                break;
            case SEND_DEVICE_RESPONSE:
                sendDeviceResponse();
                break;
            case DISPLAY_OUTPUT:
                displayOutput();
                break;
            case COMMUNICATE_FAILURE_STATE:
                communicateFailureState();
                break;
            case COMMUNICATE_ERROR_STATE:
                communicateErrorState();
                break;
            case DEVICE_REQUEST_RECEIVED:
                deviceRequestReceived();
                break;
            case FINALISING:
                finalising();
                break;
            default:
                break;
        }
    }

    /**
     * This is the last step on every path, and it makes no further moveTo.
     */
    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    private void communicateErrorState() {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("service menu")
                .protocol(terminal.terminalType().toString())
                .terminal_action_result(error.description())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        // The delegate callbacks are posted to the main-loop scheduler, and the move to FINALISING
        // does not wait for them. The delegate is told twice: once with the raw MAPIError and once
        // with that error wrapped in an Error result.
        androidMainLoopSchedulerInstance.execute(() -> {
            delegate.onError(error);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error));
        });
        moveTo(OpiStateMachine.State.FINALISING);
    }

    private void communicateFailureState() {
        androidMainLoopSchedulerInstance.execute(() -> {
            // Failure is reported as a PaymentAdministrationResult built from the whole service
            // response. It is also sent as an Error tagged OPENING_SERVICE_MENU_FAILED that
            // carries the same result.
            PaymentAdministrationResult paymentAdministrationResult = PaymentAdministrationResult.failure(serviceResponse);
            delegate.onPaymentAdministrationError(paymentAdministrationResult);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.OPENING_SERVICE_MENU_FAILED, paymentAdministrationResult));
        });
        moveTo(OpiStateMachine.State.FINALISING);
    }

    private void sendDeviceResponse() {
        // Answers the pending deviceRequest with a DeviceResponse for this workstationId. No state
        // change is made here, so the next step depends on what the terminal sends back.
        sendXmlMessageToTerminal(toXml(DeviceResponse.from(deviceRequest, null, false, workstationId)));
    }

    private void startServiceMenu() {
        // Reached only from connected(), so the socket is open before the single-socket
        // service-menu request is written.
        sendXmlMessageToTerminal(toXml(ServiceRequest.serviceMenu(workstationId, SocketMode.SINGLE, terminal)));
    }

    private void deviceRequestReceived() {
        // Only display-output requests are handled. Any other device request ends the session
        // through the error path with RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL.
        if (deviceRequest.isDisplayOut()) {
            moveTo(OpiStateMachine.State.DISPLAY_OUTPUT);
        } else {
            stopMachineWithError(MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL);
        }
    }

    /**
     * The error is set before the move so that communicateErrorState, run on that move, can log it
     * and pass it to the delegate.
     */
    private void stopMachineWithError(MAPIError error) {
        this.error = error;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    private void serviceResponseReceived() {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("service menu")
                .protocol(terminal.terminalType().toString())
                .terminal_action_result(serviceResponse.overallResult().toString())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        // Only an overall result equal to SUCCESS counts as success, and every other value goes to
        // failure reporting.
        if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(OpiStateMachine.State.COMMUNICATE_FAILURE_STATE);
        }
    }

    private void communicateSuccessState() {
        // The success result carries only the overall result, not the whole service response.
        successCallback(PaymentAdministrationResult.success(serviceResponse.overallResult()));
        moveTo(OpiStateMachine.State.FINALISING);
    }

    @Override
    public void received(String response) {
        // This method only stores the raw reply and counts down the latch. This class does not
        // parse the reply.
        this.response = response;
        latchCountdown();
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // After a timeout the error is already RESPONSE_TIMEOUT and the machine has moved to the
        // error state. Skipping here stops a connection drop that follows from overwriting that
        // error and reporting a second time.
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void t2Timeout() {
        error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connected() {
        moveTo(OpiStateMachine.State.START_SERVICE_MENU);
    }
}

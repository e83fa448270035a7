/*
 * Asks an OPI terminal for its Elme version info through a state machine. elmeVersionInfo
 * registers this object as a channel delegate and starts at CONNECT_TO_TERMINAL. The connected
 * callback moves to ELME_VERSION_INFO, which sends the request, and received parses the reply into
 * serviceResponse. handleMessageReceived chooses success or failure from the overall result.
 * Connection failure, a lost connection or a T2 timeout sets error and goes to the error state.
 * Each reporting state then moves to FINALISING, which disconnects and unregisters.
 */
package eu.elnerex.mapi.opi.de.payment.administration.elmeVersionInfo;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentResult;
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
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.ServiceResponse;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;

public class ElmeVersionInfoStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, PaymentResult, Void> implements Channel0Client.Delegate {
    /**
     * Parsed reply shared between received, handleMessageReceived and the success and failure
     * states; it stays null if the reply was not a service response.
     */
    private ServiceResponse serviceResponse;

    public ElmeVersionInfoStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal terminal) {
        super(xmlSerializer, opiService, terminal);
    }

    public void elmeVersionInfo(TerminalDelegate delegate) {
        MPALogging.log("Elme Version Info started");
        // Storing the delegate and registering with opiService come before the connect step, so
        // every later callback can reach this machine and the caller.
        this.delegate = delegate;
        opiService.addDelegate(this);
        moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
    }

    protected void runState() {
        MPALogging.log("Handling state: " + state);
        // States not listed here are ignored.
        switch (state) {
            case CONNECT_TO_TERMINAL -> connectToTerminal();
            case ELME_VERSION_INFO -> elmeVersionInfo();
            case COMMUNICATE_SUCCESS_STATE -> communicateSuccessState();
            case COMMUNICATE_ERROR_STATE -> communicateErrorState();
            case COMMUNICATE_FAILURE_STATE -> communicateFailureState();
            case FINALISING -> finalising();
        }
    }


    private void communicateFailureState() {
        // Unlike the success path, failure reports only through onError, with
        // FAILED_TO_CONNECT_TO_TERMINAL wrapping the failure result. The lambda runs on the main
        // loop after FINALISING has already been requested, and it reads serviceResponse at that
        // point.
        androidMainLoopSchedulerInstance.execute(() -> {
            var result = PaymentAdministrationResult.failure(serviceResponse.overallResult());
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.FAILED_TO_CONNECT_TO_TERMINAL, result));
        });
        moveTo(OpiStateMachine.State.FINALISING);
    }

    private void communicateErrorState() {
        // Logs the error description before the delegate is told, for example the one for
        // TERMINAL_CONNECTION_LOST after connectionLost.
        ElkLogger.instance().log(
                LogRequest
                        .builder()
                        .terminal_action_type("elme version info")
                        .protocol(terminal.terminalType().toString())
                        .terminal_action_result(error.description())
                        .terminal_action_status(LogStatus.COMPLETED)
                        .type(LogType.TERMINAL_ACTION)
                        .build());
        // Only one onError call is made here, with the MAPIError wrapped in an Error.
        androidMainLoopSchedulerInstance.execute(() -> delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error)));
        moveTo(OpiStateMachine.State.FINALISING);
    }

    private void finalising() {
        // Disconnects, then undoes the addDelegate made in elmeVersionInfo.
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    private void elmeVersionInfo() {
        // Uses SINGLE socket mode and the workstationId kept by the base class.
        sendXmlMessageToTerminal(toXml(ServiceRequest.elmeVersionInfo(workstationId, SocketMode.SINGLE, terminal)));
    }

    private void communicateSuccessState() {
        // Success is handed to the base class's successCallback, not called on the delegate
        // directly.
        successCallback(PaymentAdministrationResult.success(serviceResponse));
        moveTo(OpiStateMachine.State.FINALISING);
    }

    @Override
    protected void handleMessageReceived() {
        if (serviceResponse == null) {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
            return;
        }
        ElkLogger.instance().log(
                LogRequest
                        .builder()
                        .terminal_action_type("elme version info")
                        .protocol(terminal.terminalType().toString())
                        .terminal_action_result(serviceResponse.overallResult().toString())
                        .terminal_action_status(LogStatus.COMPLETED)
                        .type(LogType.TERMINAL_ACTION)
                        .build());
        // Only ResultState.SUCCESS counts as success, and every other overall result leads to the
        // failure state. This needs serviceResponse to have been parsed.
        if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(OpiStateMachine.State.COMMUNICATE_FAILURE_STATE);
        }
    }

    @Override
    public void received(String response) {
        // The raw response is stored whatever it is. A message that is not a service response sets
        // RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL, and the latch is counted down in both cases.
        this.response = response;
        if (isServiceResponse(response)) {
            serviceResponse = fromXml(response, ServiceResponse.class);
        } else {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
        }
        latchCountdown();
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // When a T2 timeout has already set RESPONSE_TIMEOUT and entered the error state, the
        // following drop is ignored so the failure is reported once.
        if(!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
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
        // The request goes out only once the channel reports the connection.
        moveTo(OpiStateMachine.State.ELME_VERSION_INFO);
    }
}

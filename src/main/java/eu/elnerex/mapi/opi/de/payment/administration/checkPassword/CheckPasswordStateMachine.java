/*
 * Runs one check-password exchange with an OPI terminal as a state machine. checkPassword
 * registers this object as a channel delegate and starts at CONNECT_TO_TERMINAL. The connected
 * callback then sends the request, and received parses the reply into serviceResponse.
 * handleMessageReceived picks the success or failure state from the overall result, while a
 * connection failure, a lost connection or a T2 timeout sets error and moves to the error state.
 * Every reporting state posts its delegate calls to the Android main loop scheduler and then moves
 * to FINALISING, which disconnects and unregisters.
 */
package eu.elnerex.mapi.opi.de.payment.administration.checkPassword;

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

public class CheckPasswordStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, PaymentResult, Void> implements Channel0Client.Delegate {
    /**
     * Parsed terminal reply, written by received and read later by handleMessageReceived and the
     * success and failure states; it stays null when the reply was not a service response.
     */
    private ServiceResponse serviceResponse;

    public CheckPasswordStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal terminal) {
        super(xmlSerializer, opiService, terminal);
    }

    public void checkPassword(TerminalDelegate delegate) {
        MPALogging.log("CheckPassword started");
        // The delegate is stored and this machine registered before connecting, so the callbacks
        // that follow have both a listener and a target.
        this.delegate = delegate;
        opiService.addDelegate(this);
        moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
    }

    protected void runState() {
        MPALogging.log("Handling state: " + state);
        // Any state not listed here does nothing.
        switch (state) {
            case CONNECT_TO_TERMINAL -> connectToTerminal();
            case SEND_CHECK_PASSWORD_MESSAGE -> checkPassword();
            case COMMUNICATE_SUCCESS_STATE -> communicateSuccessState();
            case COMMUNICATE_ERROR_STATE -> communicateErrorState();
            case COMMUNICATE_FAILURE_STATE -> communicateFailureState();
            case FINALISING -> finalising();
        }
    }


    private void communicateFailureState() {
        // The lambda runs later on the main loop while the move to FINALISING happens at once, so
        // serviceResponse is read at that later point. The delegate gets an administration error
        // holding the failing result and also a generic error with FAILED_TO_CONNECT_TO_TERMINAL
        // that carries the same result.
        androidMainLoopSchedulerInstance.execute(() -> {
            var result = PaymentAdministrationResult.failure(serviceResponse.overallResult());
            delegate.onPaymentAdministrationError(result);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.FAILED_TO_CONNECT_TO_TERMINAL, result));
        });
        moveTo(OpiStateMachine.State.FINALISING);
    }

    private void communicateErrorState() {
        // The description of whichever error was set is logged first, for example the one for
        // RESPONSE_TIMEOUT after t2Timeout.
        ElkLogger.instance().log(
                LogRequest
                        .builder()
                        .terminal_action_type("check password")
                        .protocol(terminal.terminalType().toString())
                        .terminal_action_result(error.description())
                        .terminal_action_status(LogStatus.COMPLETED)
                        .type(LogType.TERMINAL_ACTION)
                        .build());
        androidMainLoopSchedulerInstance.execute(() -> {
            // The delegate hears onError twice: once with the bare MAPIError and once with it
            // wrapped in an Error.
            delegate.onError(error);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error));
        });
        moveTo(OpiStateMachine.State.FINALISING);
    }

    private void finalising() {
        // removeDelegate undoes the addDelegate made in checkPassword, ending this machine's part
        // in channel events.
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    private void checkPassword() {
        // Built with SINGLE socket mode and the workstationId kept by the base class.
        sendXmlMessageToTerminal(toXml(ServiceRequest.checkPassword(workstationId, SocketMode.SINGLE, terminal)));
    }

    private void communicateSuccessState() {
        androidMainLoopSchedulerInstance.execute(() -> delegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.success(serviceResponse)));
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
                        .terminal_action_type("check password")
                        .protocol(terminal.terminalType().toString())
                        .terminal_action_result(serviceResponse.overallResult().toString())
                        .terminal_action_status(LogStatus.COMPLETED)
                        .type(LogType.TERMINAL_ACTION)
                        .build());
        // Only ResultState.SUCCESS leads to the success state, and any other overall result goes
        // to failure. serviceResponse must be non-null here.
        if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(OpiStateMachine.State.COMMUNICATE_FAILURE_STATE);
        }
    }

    @Override
    public void received(String response) {
        // The raw text is kept even when it cannot be parsed. A non-service message only sets
        // error to RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL and still counts down the latch.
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
        // A drop that follows a T2 timeout is ignored because error is already RESPONSE_TIMEOUT
        // and the error state was already entered, so the delegate is not told twice.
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
        // The request is sent only after the channel reports the connection.
        moveTo(OpiStateMachine.State.SEND_CHECK_PASSWORD_MESSAGE);
    }
}

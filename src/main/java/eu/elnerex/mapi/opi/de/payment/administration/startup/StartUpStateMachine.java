/*
 * Runs the terminal startup exchange as a state machine. startup registers the machine with the
 * OpiService and moves to CONNECT_TO_TERMINAL, and runState dispatches each later state to its
 * step. Once connected, a startup ServiceRequest is sent. The reply reaches received, which parses
 * it into serviceResponse or records an unknown-message error, and handleMessageReceived logs it
 * and branches on its overall result. Success sends a PaymentResult through the callback, while
 * failures and connection problems go to their reporting states, and all paths end in FINALISING,
 * which disconnects and unregisters.
 */
package eu.elnerex.mapi.opi.de.payment.administration.startup;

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

public class StartUpStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, PaymentResult, Void> implements Channel0Client.Delegate {

    /**
     * Holds the parsed startup reply. It is set only in received, when the reply is a service
     * response, and it is read by handleMessageReceived and both reporting states.
     */
    private ServiceResponse serviceResponse;

    public StartUpStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal terminal) {
        super(xmlSerializer, opiService, terminal);
    }

    /**
     * The delegate and the registration are set before the first move because the connection
     * callbacks report through them.
     */
    public void startup(TerminalDelegate delegate) {
        MPALogging.log("Repeat last payment started");
        this.delegate = delegate;
        this.opiService.addDelegate(this);

        moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
    }

    @Override
    protected void runState() {
        MPALogging.log("Handling state: " + this.state);

        switch (state) {
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                break;
            case SEND_STARTUP_MESSAGE:
                startup();
                break;
            case COMMUNICATE_SUCCESS_STATE:
                communicateSuccessState();
                break;
            case COMMUNICATE_ERROR_STATE:
                communicateErrorState();
                break;
            case COMMUNICATE_FAILURE_STATE:
                communicateFailureState();
                break;
            case FINALISING:
                finalising();
                break;
            default:
                break;
        }
    }

    private void communicateFailureState() {
        androidMainLoopSchedulerInstance.execute(() -> {
            // The failure result carries only the overall result, and the Error sent with it uses
            // FAILED_TO_CONNECT_TO_TERMINAL.
            PaymentAdministrationResult paymentAdministrationResult = PaymentAdministrationResult.failure(serviceResponse.overallResult());
            delegate.onPaymentAdministrationError(paymentAdministrationResult);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.FAILED_TO_CONNECT_TO_TERMINAL, paymentAdministrationResult));
        });
        moveTo(OpiStateMachine.State.FINALISING);
    }

    private void communicateErrorState() {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("startup")
                .protocol(terminal.terminalType().toString())
                .terminal_action_result(error.description())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        // The callbacks are posted to the main-loop scheduler, and the delegate receives both the
        // raw MAPIError and the wrapped Error. The move to FINALISING does not wait for them.
        androidMainLoopSchedulerInstance.execute(() -> {
            delegate.onError(error);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error));
        });
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * This is the last step on every path, and it makes no further moveTo.
     */
    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    private void startup() {
        // Reached only from connected(), so the single-socket startup request is written to an
        // open connection.
        sendXmlMessageToTerminal(toXml(ServiceRequest.startup(workstationId, SocketMode.SINGLE, terminal)));
    }

    private void communicateSuccessState() {
        // The overall result's name is mapped back through ResultState.from. If it maps to SUCCESS
        // the payload is previousPaymentSuccess, otherwise it is previousPaymentFailure, and both
        // are built from the full response. The only move here in this class follows a SUCCESS
        // check.
        successCallback(PaymentAdministrationResult.success(ResultState.SUCCESS.equals(ResultState.from(serviceResponse.overallResult().name())) ? PaymentResult.previousPaymentSuccess(serviceResponse) : PaymentResult.previousPaymentFailure(serviceResponse)));
        moveTo(OpiStateMachine.State.FINALISING);
    }

    @Override
    protected void handleMessageReceived() {
            if (serviceResponse == null) {
                error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
                moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
                return;
            }
            ElkLogger.instance().log(LogRequest.builder()
                    .terminal_action_type("startup")
                    .protocol(terminal.terminalType().toString())
                    .terminal_action_result(serviceResponse.overallResult().toString())
                    .terminal_action_status(LogStatus.COMPLETED)
                    .type(LogType.TERMINAL_ACTION)
                    .build());

            if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
                moveTo(OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE);
            } else {
                moveTo(OpiStateMachine.State.COMMUNICATE_FAILURE_STATE);
            }
    }

    @Override
    public void received(String response) {
        this.response = response;
        // A reply that is not a service response is not parsed. It only sets error to
        // RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL.
        if (isServiceResponse(response)) {
            serviceResponse = fromXml(response, ServiceResponse.class);
        } else {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
        }
        // The latch is counted down last, so the fields above are set before anything waiting on
        // it resumes.
        latchCountdown();
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // After a timeout the error is already RESPONSE_TIMEOUT, so a connection drop that follows
        // neither replaces it nor reports a second error.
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
        moveTo(OpiStateMachine.State.SEND_STARTUP_MESSAGE);
    }
}

/*
 * Runs a CallTMS administration request against an external terminal and reports the result to a
 * TerminalDelegate. callTMS(delegate) registers with opiService and starts connecting, and
 * connected then sends a CallTMS service request built from workstationId, single socket mode, the
 * terminal and the callTMS string. received parses a service response into serviceResponse or
 * records an unknown-message error. handleMessageReceived then picks the success, failure or error
 * state. Each of those posts its delegate callbacks through the main loop scheduler and moves to
 * FINALISING, which only disconnects and unregisters. Connection failure, connection loss and T2
 * timeout go straight to the error state.
 */
package eu.elnerex.mapi.opi.de.payment.administration.callTMS;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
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

public class CallTMSStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, PaymentResult, Void>
        implements Channel0Client.Delegate {

    /**
     * Set only by received for a service response, so null here means the last message was not one
     * or could not be parsed.
     */
    private ServiceResponse serviceResponse;
    /**
     * Passed through unchanged as the final argument of ServiceRequest.callTMS.
     */
    private String callTMS;

    public CallTMSStateMachine(XmlSerializer xmlSerializer,
                               OpiService opiService,
                               String callTMS,
                               ExternalTerminal terminal) {
        super(xmlSerializer, opiService, terminal);
        this.callTMS = callTMS;
    }

    /**
     * Registers the delegate and the opiService listener before connecting, so that no connection
     * callback is missed.
     */
    public void callTMS(TerminalDelegate delegate) {
        MPALogging.log("CallTMS started");
        this.delegate = delegate;
        opiService.addDelegate(this);
        moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
    }

    /**
     * Dispatches only the listed states; any other state does nothing here.
     */
    @Override
    protected void runState() {
        MPALogging.log("Handling state: " + state);
        switch (state) {
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                break;
            case SEND_CALLTMS_MESSAGE:
                callTMS();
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
        }
    }

    /**
     * Reached only after handleMessageReceived has seen a non-null serviceResponse whose overall
     * result is not SUCCESS. Both the administration-error and the generic error callbacks are
     * posted with the same failure result.
     */
    private void communicateFailureState() {
        androidMainLoopSchedulerInstance.execute(() -> {
            PaymentAdministrationResult paymentResultFailure = PaymentAdministrationResult.failure(serviceResponse.overallResult());
            delegate.onPaymentAdministrationError(paymentResultFailure);
            delegate.onError(new Error(MAPIError.FAILED_TO_CONNECT_TO_TERMINAL, paymentResultFailure));
        });
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * Logs error's description under the fixed action type "call tms", posts the error callbacks,
     * then cleans up via FINALISING.
     */
    private void communicateErrorState() {
        ElkLogger.instance().log(
                LogRequest.builder()
                        .terminal_action_type("call tms")
                        .protocol(terminal.terminalType().toString())
                        .terminal_action_result(error.description())
                        .terminal_action_status(LogStatus.COMPLETED)
                        .type(LogType.TERMINAL_ACTION)
                        .build()
        );
        androidMainLoopSchedulerInstance.execute(() -> {
            delegate.onError(error);
            delegate.onError(new Error(error));
        });
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * Performs only cleanup, since every callback has already been posted by the state that led
     * here.
     */
    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    private void callTMS() {
        sendXmlMessageToTerminal(toXml(ServiceRequest
            .callTMS(workstationId, SocketMode.SINGLE, terminal, callTMS))
        );
    }

    /**
     * Wraps the whole service response in a success result for the delegate before cleanup.
     */
    private void communicateSuccessState() {
        androidMainLoopSchedulerInstance.execute(() ->
                delegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.success(serviceResponse))
        );
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * A missing serviceResponse, whether from a non-service message or a null parse result,
     * becomes an unknown-message error. Otherwise the overall result is logged and chooses the
     * next state. For example, SUCCESS leads to COMMUNICATE_SUCCESS_STATE,
     * onPaymentAdministrationSuccess, then FINALISING.
     */
    @Override
    protected void handleMessageReceived() {
        if (serviceResponse == null) {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
            return;
        }
        ElkLogger.instance().log(
                LogRequest.builder()
                        .terminal_action_type("call tms")
                        .protocol(terminal.terminalType().toString())
                        .terminal_action_result(serviceResponse.overallResult().toString())
                        .terminal_action_status(LogStatus.COMPLETED)
                        .type(LogType.TERMINAL_ACTION)
                        .build()
        );
        if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(OpiStateMachine.State.COMMUNICATE_FAILURE_STATE);
        }
    }

    /**
     * Parsing happens here before the latch is released, so serviceResponse and error are already
     * set when handleMessageReceived runs.
     */
    @Override
    public void received(String message) {
        response = message;
        if (isServiceResponse(message)) {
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

    /**
     * Keeps an already recorded RESPONSE_TIMEOUT and skips a second move into the error state
     * after a timeout.
     */
    @Override
    public void connectionLost() {
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
    }

    /**
     * Overwrites any earlier error, so a connection drop after the timeout is then ignored by
     * connectionLost.
     */
    @Override
    public void t2Timeout() {
        error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    /**
     * The CallTMS message is sent only once opiService reports the connection.
     */
    @Override
    public void connected() {
        moveTo(OpiStateMachine.State.SEND_CALLTMS_MESSAGE);
    }
}

/*
 * Drives a terminal factory reset over the OPI channel as a chain of states. factoryReset
 * registers this object with opiService and starts at CONNECT_TO_TERMINAL, connected() sends the
 * reset request, and the terminal's replies lead to a success, failure or error report to the
 * TerminalDelegate. Every end path passes through FINALISING, which disconnects and unregisters.
 * Channel events from opiService either hand a reply on or force the error path, and the inherited
 * fields error, serviceResponse and deviceRequest carry data from one state to the next.
 */
package eu.elnerex.mapi.opi.de.payment.administration.factoryReset;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.SocketMode;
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
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;

import static eu.elnerex.mapi.core.MAPIError.RESPONSE_TIMEOUT;
import static eu.elnerex.mapi.core.requests.ResultState.SUCCESS;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.COMMUNICATE_ERROR_STATE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.COMMUNICATE_FAILURE_STATE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.CONNECT_TO_TERMINAL;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.DISPLAY_OUTPUT;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.FINALISING;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.REQUEST_FACTORY_RESET;

/**
 * Use ResetToFactorySettingsStateMachine instead.
 */
@Deprecated
public class FactoryResetStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, Void, Void> implements Channel0Client.Delegate {

    private CardServiceRequest request;

    public FactoryResetStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        super(serializer, opiService, terminal);
    }

    /**
     * Entry point. The delegate must be set before moveTo, because every later state reports to
     * it. Registering with opiService first lets the connection callbacks below reach this
     * machine.
     */
    public void factoryReset(TerminalDelegate delegate) {
        MPALogging.log("FactoryReset started");
        this.delegate = delegate;

        opiService.addDelegate(this);
        moveTo(CONNECT_TO_TERMINAL);
    }

    @Override
    protected void runState() {
        MPALogging.log("Handling state: " + state);
        // Each case runs one step. This class never moves to SERVICE_RESPONSE_RECEIVED or
        // DEVICE_REQUEST_RECEIVED itself, so those states follow a reply handed on by received().
        // A state not listed here does nothing.
        switch (state) {
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                return;
            case REQUEST_FACTORY_RESET:
                requestFactoryReset();
                return;
            case SERVICE_RESPONSE_RECEIVED:
                serviceResponseReceived();
                return;
            case COMMUNICATE_SUCCESS_STATE:
                communicateSuccessState();
                return;
            case SEND_DEVICE_RESPONSE:
                sendDeviceResponse();
                return;
            case DISPLAY_OUTPUT:
                displayOutput();
                return;
            case COMMUNICATE_FAILURE_STATE:
                communicateFailureState();
                return;
            case COMMUNICATE_ERROR_STATE:
                communicateErrorState();
                return;
            case DEVICE_REQUEST_RECEIVED:
                deviceRequestReceived();
                return;
            case FINALISING:
                finalising();
        }
    }

    /**
     * Ends every run. It disconnects and drops the registration made in factoryReset, so this
     * instance stops getting channel events.
     */
    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    /**
     * Transport and protocol problems end here, with error already set by the caller. The outcome
     * is logged, then the delegate gets the error twice: once as the bare MAPIError and once
     * wrapped in Error.
     */
    private void communicateErrorState() {
        ElkLogger.instance().log(LogRequest.builder().terminal_action_type("factory reset").
                protocol(terminal.terminalType().toString()).
                terminal_action_result(error.description()).
                terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION).build());
        androidMainLoopSchedulerInstance.execute(() -> {
            delegate.onError(error);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error));
        });
        moveTo(FINALISING);
    }

    /**
     * The terminal answered, but not with SUCCESS. The delegate receives the service response as a
     * failure result and an Error that carries FACTORY_RESET_FAILED together with that result.
     */
    private void communicateFailureState() {
        androidMainLoopSchedulerInstance.execute(() -> {
            PaymentAdministrationResult result = PaymentAdministrationResult.failure(serviceResponse);
            delegate.onPaymentAdministrationError(result);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.FACTORY_RESET_FAILED, result));
        });
        moveTo(FINALISING);
    }

    /**
     * Answers the current deviceRequest with no input text, tagged with this machine's
     * workstationId.
     */
    private void sendDeviceResponse() {
        sendXmlMessageToTerminal(toXml(DeviceResponse.from(deviceRequest, null, false, workstationId)));
    }

    /**
     * Sends the reset request in single socket mode, passing the terminal in to build the message.
     */
    private void requestFactoryReset() {
        sendXmlMessageToTerminal(toXml(ServiceRequest.factoryReset(workstationId, SocketMode.SINGLE, terminal)));
    }

    /**
     * Only display requests are handled. Any other device request, such as an input prompt, ends
     * the run with RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL.
     */
    private void deviceRequestReceived() {
        if (deviceRequest.isDisplayOut()) {
            moveTo(DISPLAY_OUTPUT);
        } else {
            stopMachineWithError(MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL);
        }
    }

    private void stopMachineWithError(MAPIError error) {
        this.error = error;
        moveTo(COMMUNICATE_ERROR_STATE);
    }

    /**
     * Logs the terminal's overall result, then branches. Exactly SUCCESS reports success, and
     * every other result goes to the failure path.
     */
    private void serviceResponseReceived() {
        ElkLogger.instance().log(LogRequest.builder().terminal_action_type("factory reset").
                protocol(terminal.terminalType().toString()).
                terminal_action_result(serviceResponse.overallResult().toString()).
                terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION).build());
        if (SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(COMMUNICATE_FAILURE_STATE);
        }
    }

    private void communicateSuccessState() {
        successCallback(PaymentAdministrationResult.success(serviceResponse.overallResult()));
        moveTo(FINALISING);
    }

    @Override
    public void received(String response) {
        // Stores the raw reply and counts down the latch. No state change happens here.
        this.response = response;
        latchCountdown();
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // A dropped connection after a t2 timeout keeps RESPONSE_TIMEOUT and starts no second
        // error path. For example, t2Timeout sets error and moves to COMMUNICATE_ERROR_STATE; the
        // drop that follows finds RESPONSE_TIMEOUT and is ignored.
        if (!RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void t2Timeout() {
        error = RESPONSE_TIMEOUT;
        moveTo(COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connected() {
        // The reset request is sent only once the connection is up.
        moveTo(REQUEST_FACTORY_RESET);
    }
}

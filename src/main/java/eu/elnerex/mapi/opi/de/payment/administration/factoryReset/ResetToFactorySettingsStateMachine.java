/*
 * Runs a reset to factory settings on the terminal over OPI as a chain of states. factoryReset
 * registers with opiService and connects, connected() sends the request, and terminal replies are
 * handled until success, failure or error is reported to the TerminalDelegate, after which
 * FINALISING disconnects. The terminal may also ask for input during the run. inputCommand passes
 * the prompt to the delegate, and the delegate's callback stores input and command in fields that
 * sendDeviceResponse puts into the reply and then clears. Channel events from opiService either
 * hand a reply on through received or force the error path.
 */
package eu.elnerex.mapi.opi.de.payment.administration.factoryReset;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.InputCommandCallback;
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

import java.util.List;

import static eu.elnerex.mapi.core.MAPIError.RESPONSE_TIMEOUT;
import static eu.elnerex.mapi.core.requests.ResultState.SUCCESS;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.COMMUNICATE_ERROR_STATE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.COMMUNICATE_FAILURE_STATE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.CONNECT_TO_TERMINAL;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.DISPLAY_OUTPUT;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.FINALISING;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.INPUT_COMMAND;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.REQUEST_FACTORY_RESET;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.SEND_DEVICE_RESPONSE;

public class ResetToFactorySettingsStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, Void, Void> implements Channel0Client.Delegate {

    private CardServiceRequest request;
    /**
     * Set to true when the delegate aborts an input prompt, and cleared whenever a new prompt
     * starts.
     */
    private boolean abort;
    /**
     * command and input hold the delegate's answer to the latest input prompt, and live only until
     * the next device response is built.
     */
    private String command;
    private String input;

    public ResetToFactorySettingsStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        super(serializer, opiService, terminal);
    }

    /**
     * The delegate must be in place before moveTo, since later states and input prompts call it.
     * Registration comes first so that connected() and the other channel callbacks reach this
     * instance.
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
        // INPUT_COMMAND is the one step added to the basic reset flow. SERVICE_RESPONSE_RECEIVED
        // and DEVICE_REQUEST_RECEIVED are never entered from this class, so they follow replies
        // passed on by received().
        switch (state) {
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                return;
            case REQUEST_FACTORY_RESET:
                requestResetToFactorySettings();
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
            case INPUT_COMMAND:
                inputCommand();
                return;
            case FINALISING:
                finalising();
        }
    }

    /**
     * Common end of every path. It disconnects, then unregisters, so this instance gets no further
     * channel events.
     */
    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    /**
     * Error path for connection loss, timeouts and unexpected messages. It logs the error
     * description, then reports the same error to the delegate both bare and wrapped in Error.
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
     * Reached when the terminal's overall result is anything other than SUCCESS. The delegate gets
     * a failure result built from the service response, plus an Error with FACTORY_RESET_FAILED.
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
     * Builds the reply from the current fields, then clears them before sending. That way a later
     * device request, such as a plain display, is never answered with an earlier prompt's input or
     * command. After an abort, input is still null because inputCommand cleared it.
     */
    private void sendDeviceResponse() {
        DeviceResponse deviceResponse = DeviceResponse.from(deviceRequest, input, abort, command, workstationId);
        input = null;
        abort = false;
        command = null;
        sendXmlMessageToTerminal(toXml(deviceResponse));
    }

    /**
     * Unlike the older reset request, this one is built from workstationId and single socket mode
     * only.
     */
    private void requestResetToFactorySettings() {
        sendXmlMessageToTerminal(toXml(ServiceRequest.resetToFactorySettings(workstationId, SocketMode.SINGLE)));
    }

    /**
     * Input prompts are checked before display output. Any other request type stops the run with
     * RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL.
     */
    private void deviceRequestReceived() {
        if (deviceRequest.isInput()) {
            moveTo(INPUT_COMMAND);
        } else if (deviceRequest.isDisplayOut()) {
            moveTo(DISPLAY_OUTPUT);
        } else {
            stopMachineWithError(MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL);
        }
    }

    /**
     * Reads the prompt text and the expected command from the device request. Leftover input and
     * the abort flag are cleared before the delegate is asked.
     */
    private void inputCommand() {
        List<String> textLines = deviceRequest.output().textLines();
        String command = deviceRequest.input().command();
        input = null;
        abort = false;

        // The delegate is asked only when there is prompt text and a command. If either is null or
        // empty, the request is answered without input.
        if (textLines != null && !textLines.isEmpty() && command != null && !command.isEmpty()) {
            delegate.inputCommand(textLines, command, deviceRequest.input().length(), new InputCommandCallback() {
                @Override
                public void input(String input) {
                    ResetToFactorySettingsStateMachine.this.input = input;
                    ResetToFactorySettingsStateMachine.this.command = command;
                    moveTo(SEND_DEVICE_RESPONSE);
                }

                @Override
                public void abort() {
                    abort = true;
                    ResetToFactorySettingsStateMachine.this.moveTo(SEND_DEVICE_RESPONSE);
                }
            });
        } else {
            moveTo(SEND_DEVICE_RESPONSE);
        }
    }

    private void stopMachineWithError(MAPIError error) {
        this.error = error;
        moveTo(COMMUNICATE_ERROR_STATE);
    }

    /**
     * Logs the overall result, then routes exactly SUCCESS to the success report and every other
     * result to failure.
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
        // Stores the raw reply and counts down the latch, without changing state.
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
        // This guard keeps a timeout as the reported reason. When the connection drops after
        // t2Timeout has set RESPONSE_TIMEOUT, nothing is overwritten and no second move to the
        // error state happens.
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
        // The reset request goes out only after the connection is up.
        moveTo(REQUEST_FACTORY_RESET);
    }
}

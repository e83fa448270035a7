/*
 * Runs one online-agent command on an OPI terminal as a state machine. onlineAgent(delegate)
 * registers this object with the OPI service and starts connecting, connected() sends the
 * online-agent service request, and the terminal's replies drive the remaining states. Device
 * requests for display, printing or user input are each answered with a device response, and
 * printed lines are gathered into merchant and customer receipt buffers. When the service response
 * arrives, receipts and any config data go to the delegate, the result is logged, success or
 * failure is reported, and the connection is closed.
 */
package eu.elnerex.mapi.opi.de.payment.administration.onlineAgent;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.TerminalCommandRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.InputCommandCallback;
import eu.elnerex.mapi.core.payment.Agent;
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
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;

import hidden.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TerminalCommandStateMachine
        extends PaymentAdministrationStateMachine<TerminalDelegate, Void, Void>
        implements Channel0Client.Delegate {

    /**
     * Passed unchanged into the online-agent service request built by onlineAgent().
     */
    private TerminalCommandRequest terminalCommandRequest;
    /**
     * Names the command: its description is logged at start and, split into words, becomes the
     * action type of every log entry; it is also part of the service request.
     */
    private Agent agent;
    /**
     * Set by the abort callback of inputCommand and read by sendDeviceResponse; reset to false
     * each time a new input is requested.
     */
    private boolean abort;
    /**
     * Hold the user's entry and the command it answers until sendDeviceResponse puts them into the
     * reply, after which both are cleared to null.
     */
    private String command, input;
    /**
     * Printer lines from device requests: merchant lines accumulate across requests, while
     * customer lines are replaced by the latest request; both go to the delegate once the service
     * response arrives.
     */
    private List<String> merchantReceipt = new ArrayList<>(), customerReceipt = new ArrayList<>();

    public TerminalCommandStateMachine(XmlSerializer xmlSerializer,
                                       OpiService opiService,
                                       ExternalTerminal terminal,
                                       TerminalCommandRequest terminalCommandRequest,
                                       Agent agent) {
        super(xmlSerializer, opiService, terminal);
        this.agent = agent;
        this.terminalCommandRequest = terminalCommandRequest;
    }

    /**
     * The delegate must be set and this object registered before connecting, because connection
     * callbacks arrive through that registration and every later state reports to the delegate.
     */
    public void onlineAgent(TerminalDelegate delegate) {
        MPALogging.log(agent.description() + " started");
        this.delegate = delegate;
        opiService.addDelegate(this);
        moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
    }

    /**
     * Dispatches the current state to its handler; a state not listed here does nothing in this
     * class.
     */
    @Override
    protected void runState() {
        switch (state) {
            case CONNECT_TO_TERMINAL -> connectToTerminal();
            case REQUEST_ONLINE_AGENT -> onlineAgent();
            case DEVICE_REQUEST_RECEIVED -> deviceRequestReceived();
            case DISPLAY_OUTPUT -> displayOutput();
            case SEND_DEVICE_RESPONSE -> sendDeviceResponse();
            case PRINTER_OUT -> printerOut();
            case PRINTER_RECEIPT_OUT -> printerReceiptOut();
            case SERVICE_RESPONSE_RECEIVED -> serviceResponseReceived();
            case COMMUNICATE_SUCCESS_STATE -> communicateSuccess();
            case COMMUNICATE_FAILURE_STATE -> communicateFailure();
            case COMMUNICATE_ERROR_STATE -> communicateMPAErrorState();
            case INPUT_COMMAND -> inputCommand();
            case FINALISING -> finalising();
        }
    }

    /**
     * Closes the terminal connection and unregisters, so no further callbacks reach this instance.
     */
    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    /**
     * Reports only the overall result of the service response, not the whole response; FINALISING
     * is entered afterwards by serviceResponseReceived.
     */
    private void communicateSuccess() {
        androidMainLoopSchedulerInstance.execute(() ->
                delegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.success(serviceResponse.overallResult())));
    }

    /**
     * The delegate gets the payment-administration error first, then a generic
     * PAYMENT_ADMINISTRATION_ERROR wrapping the same result.
     */
    private void communicateFailure() {
        androidMainLoopSchedulerInstance.execute(() -> {
            PaymentAdministrationResult paymentAdministrationResult = PaymentAdministrationResult.failure(serviceResponse);
            delegate.onPaymentAdministrationError(paymentAdministrationResult);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.PAYMENT_ADMINISTRATION_ERROR,
                    paymentAdministrationResult));
        });
    }

    private void communicateMPAErrorState() {
        // The action type is the agent description split at camel-case boundaries and joined with
        // spaces, so a description "ResetTerminal" would be logged as "Reset Terminal"; the result
        // field is the error's description.
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type(
                        StringUtils.join(
                                StringUtils.splitByCharacterTypeCamelCase(agent.description()), ' '))
                .protocol(terminal.terminalType().toString())
                .terminal_action_result(error.description())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        // Both onError overloads are called, once with the raw MAPIError and once with it wrapped
        // in an Error object.
        androidMainLoopSchedulerInstance.execute(() -> {
            delegate.onError(error);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error));
        });
        moveTo(OpiStateMachine.State.FINALISING);
    }

    private void serviceResponseReceived() {

        // Receipts are only passed on when something was printed; an empty buffer produces no
        // call.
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

        // Config data is optional in the response and is forwarded only when present.
        if (serviceResponse != null && serviceResponse.configData() != null) {
            androidMainLoopSchedulerInstance.execute(() ->
                    delegate.configData(serviceResponse.configData()));
        }

        // Logs the overall result under the same camel-case-split action type that the error path
        // uses.
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type(
                        StringUtils.join(
                                StringUtils.splitByCharacterTypeCamelCase(agent.description()), ' '))
                .protocol(terminal.terminalType().toString())
                .terminal_action_result(serviceResponse.overallResult().toString())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        // Any result other than SUCCESS, including null, counts as failure; either way FINALISING
        // follows, so the connection is closed after the outcome is reported.
        if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(OpiStateMachine.State.COMMUNICATE_FAILURE_STATE);
        }

        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * Routes the parsed device request by kind; a request of any other kind triggers no transition
     * here.
     */
    private void deviceRequestReceived() {

        if (deviceRequest.isInput()) {
            moveTo(OpiStateMachine.State.INPUT_COMMAND);
        } else if (deviceRequest.isDisplayOut()) {
            moveTo(OpiStateMachine.State.DISPLAY_OUTPUT);
        } else if (deviceRequest.isPrinterOut()) {
            moveTo(OpiStateMachine.State.PRINTER_OUT);
        } else if (deviceRequest.isPrinterReceiptOutput()) {
            moveTo(OpiStateMachine.State.PRINTER_RECEIPT_OUT);
        }
    }

    /**
     * The reply combines the pending request with the user's entry, the abort flag and the
     * command; input and command are cleared before sending so the next device response does not
     * carry a stale entry.
     */
    private void sendDeviceResponse() {
        String xml = toXml(DeviceResponse.from(deviceRequest, input, abort, command, workstationId));
        input = null;
        command = null;
        sendXmlMessageToTerminal(xml);
    }

    /**
     * Sent once the connection is up (see connected), in single socket mode.
     */
    private void onlineAgent() {
        sendXmlMessageToTerminal(toXml(
                ServiceRequest.onlineAgent(workstationId, SocketMode.SINGLE, terminal, terminalCommandRequest, agent)));
    }

    /**
     * Merchant lines are appended, so several printer requests build one receipt; a null or empty
     * line list is skipped but the request is still acknowledged.
     */
    private void printerOut() {
        List<String> textLines = deviceRequest.output().textLines();
        if (textLines != null && !textLines.isEmpty()) {
            merchantReceipt.addAll(textLines);
        }
        moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
    }

    /**
     * Customer lines replace any earlier ones rather than being appended; the request is
     * acknowledged either way.
     */
    private void printerReceiptOut() {
        List<String> textLines = deviceRequest.output().textLines();
        if (textLines != null && !textLines.isEmpty()) {
            customerReceipt = textLines;
        }
        moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
    }

    /**
     * Stores the raw message before releasing the latch, so the code waiting on it sees the new
     * response once the wait ends.
     */
    @Override
    public void received(String text) {
        response = text;
        latch.countDown();
    }

    /**
     * Clears the previous entry and abort flag, then calls the delegate directly, not through the
     * scheduler. The delegate is asked only when prompt lines and a command are both present;
     * otherwise the request is answered without input.
     */
    private void inputCommand() {

        List<String> textLines = deviceRequest.output().textLines();
        // This local shadows the command field; the input callback copies it into the field so
        // that sendDeviceResponse can echo it.
        String command = deviceRequest.input().command();

        input = null;
        abort = false;
        if (textLines != null && !textLines.isEmpty() && command != null && !command.isEmpty()) {
            delegate.inputCommand(textLines, command, deviceRequest.input().length(), new InputCommandCallback() {
                @Override
                public void input(String input) {
                    // Both callbacks move to SEND_DEVICE_RESPONSE, which reads these fields, so
                    // the fields are set before the move.
                    TerminalCommandStateMachine.this.input = input;
                    TerminalCommandStateMachine.this.command = command;
                    moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
                }

                @Override
                public void abort() {
                    // Marks the reply as aborted; input stays null and command is not set on this
                    // path.
                    abort = true;
                    moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
                }
            });
        } else {
            moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
        }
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
        // Records the timeout in error, which connectionLost checks so that it stays silent
        // afterwards.
        error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connected() {
        // With the connection established, the online-agent service request is sent next.
        moveTo(OpiStateMachine.State.REQUEST_ONLINE_AGENT);
    }
}

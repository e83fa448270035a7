/*
 * Walks the terminal to the menu item named by a path and relays the dialogue the terminal starts
 * back to a TerminalDelegate. menu() stores the path, registers with OpiService and connects;
 * connected() sends the service request, and each reply lands in received() and then
 * handleMessageReceived. Device requests for input, display or printing are answered one at a time
 * with a DeviceResponse, collecting merchant and customer receipt lines along the way, until a
 * ServiceResponse ends the exchange. The receipts are then handed to the delegate, success is
 * reported and FINALISING disconnects and unregisters.
 */
package eu.elnerex.mapi.opi.de.payment.administration.retrieveTerminalMenuItem;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.InputCommandCallback;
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
import eu.elnerex.mapi.opi.de.payment.CardServiceRequest;
import eu.elnerex.mapi.opi.de.payment.DeviceRequest;
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.ServiceResponse;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;

import hidden.org.apache.commons.lang3.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public class RetrieveTerminalMenuItemStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, Void, Void> implements Channel0Client.Delegate {

    /**
     * Path sent with START_MENU; set once per menu() call.
     */
    private String menuPath;
    /**
     * input, abort and command hold the answer to the current input device request; inputCommand
     * and its callback fill them and sendDeviceResponse consumes them.
     */
    private String input;
    private boolean abort;
    private String command;
    private CardServiceRequest request;
    private ServiceResponse serviceResponse;
    /**
     * Both receipts start as empty lists and are only replaced with non-empty lists, so the
     * isEmpty checks in serviceResponseReceived never meet null.
     */
    private List<String> merchantReceipt = new ArrayList<>();
    private List<String> customerReceipt = new ArrayList<>();

    public RetrieveTerminalMenuItemStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal externalTerminal) {
        super(xmlSerializer, opiService, externalTerminal);
    }

    public void menu(TerminalDelegate delegate, String menuPath) {
        MPALogging.log("Retrieve terminal menu item started");

        this.delegate = delegate;
        this.menuPath = menuPath;
        opiService.addDelegate(this);
        moveTo(State.CONNECT_TO_TERMINAL);
    }

    @Override
    protected void runState() {
        MPALogging.log("Handling state: " + state);

        switch (state) {
            case CONNECT_TO_TERMINAL -> connectToTerminal();
            case START_MENU -> startMenu();
            case SERVICE_RESPONSE_RECEIVED -> serviceResponseReceived();
            case DEVICE_REQUEST_RECEIVED -> deviceRequestReceived();
            case DISPLAY_OUTPUT -> displayOutput();
            case PRINTER_OUT -> printerOut();
            case PRINTER_RECEIPT_OUT -> printerReceiptOut();
            case INPUT_COMMAND -> inputCommand();
            case SEND_DEVICE_RESPONSE -> sendDeviceResponse();
            case COMMUNICATE_ERROR_STATE -> communicateErrorState();
            case COMMUNICATE_SUCCESS_STATE -> communicateSuccessState();
            case COMMUNICATE_FAILURE_STATE -> communicateFailureState();
            case FINALISING -> finalising();
        }
    }

    @Override
    protected void handleMessageReceived() {
        // A service response ends the exchange. Its receipts override lines gathered from earlier
        // printer requests only when they are non-empty, so a service response without receipts
        // keeps the printed lines.
        if (isServiceResponse(response)) {
            serviceResponse = fromXml(response, ServiceResponse.class);
            if (serviceResponse == null) {
                error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
                moveTo(State.COMMUNICATE_ERROR_STATE);
                return;
            }
            if (ObjectUtils.isNotEmpty(serviceResponse.customerReceipt())) {
                customerReceipt = serviceResponse.customerReceipt();
            }

            if (ObjectUtils.isNotEmpty(serviceResponse.merchantReceipt())) {
                merchantReceipt = serviceResponse.merchantReceipt();
            }
            moveTo(State.SERVICE_RESPONSE_RECEIVED);
        } else if (isDeviceRequest(response)) {
            // Parsed into the inherited deviceRequest field and dispatched by type in
            // deviceRequestReceived.
            deviceRequest = fromXml(response, DeviceRequest.class);
            moveTo(State.DEVICE_REQUEST_RECEIVED);
        } else {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void received(String response) {
        // Only stores the raw text; parsing happens later in handleMessageReceived.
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
        // Skipping the timeout case keeps RESPONSE_TIMEOUT as the reported error and avoids a
        // second move to the error state when the connection drops afterwards.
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
        moveTo(State.START_MENU);
    }

    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    private void communicateErrorState() {

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("retrieve terminal menu item")
                .protocol(terminal.terminalType().toString())
                .terminal_action_result(error.description())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        androidMainLoopSchedulerInstance.execute(() -> {
            delegate.onError(error);
            // The error reaches the delegate twice, first as the bare MAPIError and then wrapped
            // in an Error.
            delegate.onError(new Error(error));
        });

        moveTo(State.FINALISING);
    }

    private void communicateFailureState() {
        androidMainLoopSchedulerInstance.execute(() -> {
            // Wraps the whole ServiceResponse, not just its overall result.
            PaymentAdministrationResult result = PaymentAdministrationResult.failure(serviceResponse);
            delegate.onError(new Error(MAPIError.GETTING_MENU_FAILED, result));
        });

        moveTo(State.FINALISING);
    }

    private void sendDeviceResponse() {
        // Built from the request being answered so the reply matches it. input and command are
        // cleared right after, so a later printer or display request does not resend them; abort
        // is not cleared here, and inputCommand resets it before the next prompt.
        DeviceResponse response = DeviceResponse.from(deviceRequest, input, abort, command, workstationId);
        input = null;
        command = null;
        sendXmlMessageToTerminal(toXml(response));
    }

    private void startMenu() {
        // The terminal answers this with device requests or a final service response, all arriving
        // through received().
        sendXmlMessageToTerminal(toXml(ServiceRequest.retrieveTerminalMenuItem(workstationId, SocketMode.SINGLE, terminal, menuPath)));
    }

    private void deviceRequestReceived() {
        // Types are checked in this order, so a request matching several is handled as the first
        // match; any other kind stops the machine with RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL.
        if (deviceRequest.isInput()) {
            moveTo(State.INPUT_COMMAND);
        } else if (deviceRequest.isDisplayOut()) {
            moveTo(State.DISPLAY_OUTPUT);
        } else if (deviceRequest.isPrinterOut()) {
            moveTo(State.PRINTER_OUT);
        } else if (deviceRequest.isPrinterReceiptOutput()) {
            moveTo(State.PRINTER_RECEIPT_OUT);
        } else {
            stopMachineWithError(MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL);
        }
    }

    private void stopMachineWithError(MAPIError error) {
        this.error = error;
        moveTo(State.COMMUNICATE_ERROR_STATE);
    }

    private void serviceResponseReceived() {

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("retrieve terminal menu item")
                .protocol(terminal.terminalType().toString())
                .terminal_action_result(serviceResponse.overallResult().toString())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        // Each non-empty receipt is wrapped as plain-text lines and scheduled on the main loop,
        // merchant before customer, each through its own delegate call.
        if (!merchantReceipt.isEmpty()) {
            PaymentReceipt receipt = PaymentReceipt.builder().plainTextLines(this.merchantReceipt).build();
            androidMainLoopSchedulerInstance.execute(() -> delegate.printMerchantReceiptAndSignature(receipt));
        }

        if (!customerReceipt.isEmpty()) {
            PaymentReceipt receipt = PaymentReceipt.builder().plainTextLines(this.customerReceipt).build();
            androidMainLoopSchedulerInstance.execute(() -> delegate.printCustomerReceiptAndSignature(receipt));
        }

        if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(State.COMMUNICATE_FAILURE_STATE);
        }
    }

    private void communicateSuccessState() {
        successCallback(PaymentAdministrationResult.success(serviceResponse.overallResult()));
        moveTo(State.FINALISING);
    }

    private void inputCommand() {
        // The local command shadows the field; the callback copies it into the field through the
        // outer instance only when input is given.
        List<String> textLines = deviceRequest.output().textLines();
        String command = deviceRequest.input().command();
        // Clears the previous answer so an abort, or a skipped prompt, never sends stale input.
        input = null;
        abort = false;
        // The delegate is prompted only when the request has both text lines and a command, and
        // the prompt runs on the calling thread rather than through
        // androidMainLoopSchedulerInstance. Either callback moves on to SEND_DEVICE_RESPONSE,
        // which answers the terminal.
        if (textLines != null && !textLines.isEmpty() && command != null && !command.isEmpty()) {
            delegate.inputCommand(textLines, command, deviceRequest.input().length(), new InputCommandCallback() {
                @Override
                public void input(String newInput) {
                    input = newInput;
                    RetrieveTerminalMenuItemStateMachine.this.command = command;
                    moveTo(State.SEND_DEVICE_RESPONSE);
                }

                @Override
                public void abort() {
                    // Abort leaves input and command null, so only the abort flag is set for the
                    // device response.
                    abort = true;
                    moveTo(State.SEND_DEVICE_RESPONSE);
                }
            });
        } else {
            moveTo(State.SEND_DEVICE_RESPONSE);
        }
    }

    private void printerOut() {
        if (ObjectUtils.isNotEmpty(deviceRequest.output())) {
            List<String> textLines = deviceRequest.output().textLines();
            if (ObjectUtils.isNotEmpty(textLines)) {
                // Printer output becomes the merchant receipt, replacing earlier lines. The device
                // response is sent even when there is nothing to store, so the terminal is always
                // acknowledged.
                this.merchantReceipt = textLines;
            }
        }
        moveTo(State.SEND_DEVICE_RESPONSE);
    }

    private void printerReceiptOut() {
        if (ObjectUtils.isNotEmpty(deviceRequest.output())) {
            List<String> textLines = deviceRequest.output().textLines();
            if (ObjectUtils.isNotEmpty(textLines)) {
                // Works like printerOut, but stores the lines as the customer receipt.
                this.customerReceipt = textLines;
            }
        }
        moveTo(State.SEND_DEVICE_RESPONSE);
    }

}

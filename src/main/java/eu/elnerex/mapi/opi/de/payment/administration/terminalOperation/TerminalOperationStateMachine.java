/*
 * Runs one terminal administration command over an OPI connection as a state machine.
 * terminalOperation(delegate) registers with opiService and starts at CONNECT_TO_TERMINAL,
 * connected() moves on to sending the service request, and runState hands each later state to a
 * handler. While the terminal works, each device request is acknowledged, and printer output is
 * gathered into merchantReceipt and customerReceipt. When the service response arrives, the
 * collected receipts and config data go to the delegate, the result is logged, and success or
 * failure is reported before FINALISING disconnects. Connection callbacks set error and divert to
 * the error state.
 */
package eu.elnerex.mapi.opi.de.payment.administration.terminalOperation;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationOperationType;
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
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;

import hidden.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TerminalOperationStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, Void, Void> implements Channel0Client.Delegate {

    /**
     * Grows across every printer-out device request of one run, because printerOut appends; for
     * example, two requests with 3 and 2 lines leave 5 lines here.
     */
    private List<String> merchantReceipt = new ArrayList<>();
    /**
     * Holds only the lines of the latest printer-receipt request, because printerReceiptOut
     * replaces the list rather than appending to it.
     */
    private List<String> customerReceipt = new ArrayList<>();
    /**
     * Each constructor sets only one of requestType and terminalAdministrationOperationType and
     * leaves the other null. Later code tests for that null to choose which request to build and
     * which label to log.
     */
    private RequestType requestType;
    private TerminalAdministrationOperationType terminalAdministrationOperationType;

    public TerminalOperationStateMachine(XmlSerializer xmlSerializer,
                                         OpiService opiService,
                                         ExternalTerminal terminal,
                                         RequestType requestType) {
        super(xmlSerializer, opiService, terminal);
        this.requestType = requestType;
    }

    public TerminalOperationStateMachine(XmlSerializer xmlSerializer,
                                         OpiService opiService,
                                         ExternalTerminal terminal,
                                         TerminalAdministrationOperationType terminalAdministrationOperationType) {
        super(xmlSerializer, opiService, terminal);
        this.terminalAdministrationOperationType = terminalAdministrationOperationType;
    }

    /**
     * The delegate is stored and this machine added to opiService before CONNECT_TO_TERMINAL, so
     * that connected() and the other Channel0Client.Delegate callbacks reach this machine and its
     * handlers can reach the delegate.
     */
    public void terminalOperation(TerminalDelegate terminalDelegate) {
        if (requestType != null) {
            MPALogging.log(requestType.toString() + " started");
        } else {
            MPALogging.log(terminalAdministrationOperationType.description() + " started");
        }
        this.delegate = terminalDelegate;
        opiService.addDelegate(this);
        moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
    }

    @Override
    protected void runState() {
        // Any state without a case falls to the empty default and does nothing here.
        switch (state) {
            case CONNECT_TO_TERMINAL -> {
                connectToTerminal();
            }
            case REQUEST_TERMINAL_OPERATION -> {
                terminalOperation();
            }

            case DEVICE_REQUEST_RECEIVED -> {
                deviceRequestReceived();
            }
            case DISPLAY_OUTPUT -> displayOutput();
            case SEND_DEVICE_RESPONSE -> sendDeviceResponse();
            case PRINTER_OUT -> printerOut();
            case PRINTER_RECEIPT_OUT -> printerReceiptOut();
            case SERVICE_RESPONSE_RECEIVED -> {
                serviceResponseReceived();
            }

            case COMMUNICATE_SUCCESS_STATE -> communicateSuccess();
            case COMMUNICATE_FAILURE_STATE -> communicateFailure();
            case COMMUNICATE_ERROR_STATE -> communicateMPAErrorState();
            case FINALISING -> finalising();
            default -> {
            }
        }
    }

    /**
     * Last step of every path: it closes the connection and unregisters this machine from
     * opiService, undoing what terminalOperation set up.
     */
    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    /**
     * Delegate callbacks are posted to the main-loop scheduler rather than called directly.
     * Success carries only the overall result of serviceResponse.
     */
    private void communicateSuccess() {
        androidMainLoopSchedulerInstance.execute(() -> {
            delegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.success(serviceResponse.overallResult()));
        });
    }

    /**
     * A failed result is reported twice: as a PaymentAdministrationResult via
     * onPaymentAdministrationError, and wrapped in an Error tagged INITIALISATION_ERROR via
     * onError.
     */
    private void communicateFailure() {
        androidMainLoopSchedulerInstance.execute(() -> {
            PaymentAdministrationResult failure = PaymentAdministrationResult.failure(serviceResponse);
            delegate.onPaymentAdministrationError(failure);
            delegate.onError(new Error(MAPIError.INITIALISATION_ERROR, failure));
        });
    }

    /**
     * Handles the errors set by the connection callbacks. It logs the error description under the
     * operation's label, tells the delegate, then finalises to disconnect.
     */
    private void communicateMPAErrorState() {
        if (requestType == null) {
            // The label comes from whichever operation field is set. Splitting on camel case and
            // joining with spaces turns a value such as TerminalStatus into Terminal Status. If
            // both fields are null, nothing is logged.
            ElkLogger.instance().log(LogRequest.builder()
                    .terminal_action_type(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(terminalAdministrationOperationType.description()), ' '))
                    .protocol(terminal.terminalType().toString())
                    .terminal_action_result(error.description())
                    .terminal_action_status(LogStatus.COMPLETED)
                    .type(LogType.TERMINAL_ACTION)
                    .build());
        } else if (terminalAdministrationOperationType == null) {
            ElkLogger.instance().log(LogRequest.builder()
                    .terminal_action_type(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(requestType.value()), ' '))
                    .protocol(terminal.terminalType().toString())
                    .terminal_action_result(error.description())
                    .terminal_action_status(LogStatus.COMPLETED)
                    .type(LogType.TERMINAL_ACTION)
                    .build());
        }
        // The delegate receives the error through both onError overloads: the raw MAPIError, and
        // an Error that wraps it.
        androidMainLoopSchedulerInstance.execute(() -> {
            delegate.onError(error);
            delegate.onError(new Error(error));
        });
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * Runs once the terminal's final response is held in serviceResponse. It first hands over
     * whatever receipts and config data were collected, then logs the overall result, then picks
     * the success or failure report.
     */
    private void serviceResponseReceived() {
        if (!merchantReceipt.isEmpty()) {
            PaymentReceipt paymentReceipt = PaymentReceipt.builder().plainTextLines(merchantReceipt).build();
            androidMainLoopSchedulerInstance.execute(() -> {
                delegate.printMerchantReceiptAndSignature(paymentReceipt);
            });
        }
        if (!customerReceipt.isEmpty()) {
            PaymentReceipt paymentReceipt = PaymentReceipt.builder().plainTextLines(customerReceipt).build();
            androidMainLoopSchedulerInstance.execute(() -> {
                delegate.printCustomerReceiptAndSignature(paymentReceipt);
            });
        }
        // Config data is optional and is passed on only when the response carries some.
        if (serviceResponse != null && serviceResponse.configData() != null) {
            androidMainLoopSchedulerInstance.execute(() -> {
                delegate.configData(serviceResponse.configData());
            });
        }
        if (requestType == null) {
            ElkLogger.instance().log(LogRequest.builder()
                    .terminal_action_type(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(terminalAdministrationOperationType.description()), ' '))
                    .protocol(terminal.terminalType().toString())
                    .terminal_action_result(serviceResponse.overallResult().toString())
                    .terminal_action_status(LogStatus.COMPLETED)
                    .type(LogType.TERMINAL_ACTION)
                    .build());
        } else if (terminalAdministrationOperationType == null) {
            ElkLogger.instance().log(LogRequest.builder()
                    .terminal_action_type(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(requestType.value()), ' '))
                    .protocol(terminal.terminalType().toString())
                    .terminal_action_result(serviceResponse.overallResult().toString())
                    .terminal_action_status(LogStatus.COMPLETED)
                    .type(LogType.TERMINAL_ACTION)
                    .build());
        }
        // Any overall result other than SUCCESS, including a null one, counts as failure.
        if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(OpiStateMachine.State.COMMUNICATE_FAILURE_STATE);
        }
        // FINALISING is requested right after the report state, so the connection is closed once
        // the outcome has been handed on.
        moveTo(OpiStateMachine.State.FINALISING);

    }

    /**
     * Sorts the held device request by kind. A request that is neither display, printer nor
     * printer-receipt output causes no transition.
     */
    private void deviceRequestReceived() {
        if (deviceRequest.isDisplayOut()) {
            moveTo(OpiStateMachine.State.DISPLAY_OUTPUT);
        } else if (deviceRequest.isPrinterOut()) {
            moveTo(OpiStateMachine.State.PRINTER_OUT);
        } else if (deviceRequest.isPrinterReceiptOutput()) {
            moveTo(OpiStateMachine.State.PRINTER_RECEIPT_OUT);
        }
    }

    /**
     * Acknowledges the current device request using deviceRequest and workstationId. Both printer
     * branches end here so that the terminal can continue.
     */
    private void sendDeviceResponse() {
        sendXmlMessageToTerminal(toXml(DeviceResponse.from(deviceRequest, null, false, workstationId)));
    }

    /**
     * Sends the request for whichever operation field is set, always in SINGLE socket mode.
     */
    private void terminalOperation() {
        if (requestType != null) {
            sendXmlMessageToTerminal(toXml(ServiceRequest.terminalOperation(workstationId, SocketMode.SINGLE, terminal, requestType)));
        } else {
            sendXmlMessageToTerminal(toXml(ServiceRequest.terminalAdministrationOperation(workstationId, SocketMode.SINGLE, terminal, terminalAdministrationOperationType)));
        }
    }

    /**
     * Null or empty text is skipped, but the request is still acknowledged.
     */
    private void printerOut() {
        List<String> textLines = deviceRequest.output().textLines();
        if (textLines != null && !textLines.isEmpty()) {
            merchantReceipt.addAll(textLines);
        }
        moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
    }

    private void printerReceiptOut() {
        List<String> textLines = deviceRequest.output().textLines();
        if (textLines != null && !textLines.isEmpty()) {
            customerReceipt = textLines;
        }
        moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
    }

    /**
     * Stores the raw XML and counts down the latch so the message can be processed.
     */
    @Override
    public void received(String xml) {
        this.response = xml;
        latchCountdown();
    }

    @Override
    public void connectionFailed() {
        this.error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // A connection drop after a T2 timeout is ignored, so the timeout stays the reported error
        // and the error state is not entered a second time.
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void t2Timeout() {
        // RESPONSE_TIMEOUT is set before switching state, which lets connectionLost recognise and
        // skip a drop that follows.
        error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connected() {
        // The operation request is sent only after the connection is up.
        moveTo(OpiStateMachine.State.REQUEST_TERMINAL_OPERATION);
    }
}

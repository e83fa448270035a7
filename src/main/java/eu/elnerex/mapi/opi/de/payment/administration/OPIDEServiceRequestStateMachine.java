/*
 * Drives one OPI service request to an external terminal and reports the outcome to a
 * TerminalDelegate. start registers with opiService and asks it to connect, and connected then
 * sends the serialized serviceRequest. Each incoming message is stored by received and parsed in
 * handleMessageReceived. Device requests are routed by kind, their printer text is kept as
 * merchant or customer receipt lines, and each one is answered with a DeviceResponse. A service
 * response leads to printReceipts and then FINALISING, which logs, reports success, failure or
 * error, disconnects and unregisters. Connection failure, connection loss and T2 timeout record an
 * error and jump to FINALISING. All delegate callbacks are posted through the main loop scheduler.
 */
package eu.elnerex.mapi.opi.de.payment.administration;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.core.terminal.client.Channel0Client;
import eu.elnerex.mapi.opi.de.payment.DeviceRequest;
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.ServiceResponse;

import hidden.org.apache.commons.lang3.ObjectUtils;
import hidden.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class OPIDEServiceRequestStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, Void, Void>
        implements Channel0Client.Delegate {

    /**
     * Built only when a printer-receipt device request carries a non-empty QR code; printReceipts
     * forwards it to the delegate only if it is set.
     */
    private EReceiptRequest eReceiptRequest;
    /**
     * Replaced by the text lines of a printer device request, or by the service response's
     * merchant receipt when that is non-empty; an empty list means no merchant receipt is printed.
     */
    private List<String> merchantReceipt = new ArrayList<>();
    /**
     * Filled the same way from printer-receipt device requests and the service response's customer
     * receipt, with the last non-empty source winning.
     */
    private List<String> customerReceipt = new ArrayList<>();
    private final AndroidMainLoopScheduler androidMainLoopSchedulerInstance = AndroidMainLoopScheduler.instance();
    /**
     * Sent unchanged once connected; it may be null as far as getRequestType is concerned, which
     * then logs "UNKNOWN".
     */
    private final ServiceRequest serviceRequest;

    public OPIDEServiceRequestStateMachine(XmlSerializer xmlSerializer,
                                           OpiService opiService,
                                           ExternalTerminal terminal,
                                           ServiceRequest serviceRequest) {
        super(xmlSerializer, opiService, terminal);
        this.serviceRequest = serviceRequest;
    }

    /**
     * The delegate and the opiService registration are set before connecting, so that the
     * connection callbacks and received messages reach this machine from the first step.
     */
    public void start(TerminalDelegate delegate) {
        MPALogging.log("abstract OPI-DE statemachine started");
        this.delegate = delegate;
        opiService.addDelegate(this);
        moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
    }

    /**
     * States not handled here fall to the default branch and do nothing; COMMUNICATE_SUCCESS_STATE
     * passes straight to FINALISING, where success or failure is decided from serviceResponse.
     */
    @Override
    protected void runState() {
        MPALogging.log("Handling state: " + state);
        switch (state) {
            case CONNECT_TO_TERMINAL:
                opiService.connect();
                break;
            case SEND_SERVICE_REQUEST:
                sendXmlMessageToTerminal(toXml(serviceRequest));
                break;
            case COMMUNICATE_SUCCESS_STATE:
                moveTo(OpiStateMachine.State.FINALISING);
                break;
            case DEVICE_REQUEST_RECEIVED:
                handleDeviceRequest();
                break;
            case DISPLAY_OUTPUT:
                displayOutput();
                break;
            case SEND_DEVICE_RESPONSE:
                sendDeviceResponse();
                break;
            case PRINTER_DEVICE_REQUEST_MESSAGE_RECEIVED:
                printerDeviceRequestMessageReceived();
                break;
            case FINALISING:
                finalising();
                break;
            case PRINTER_RECEIPT_DEVICE_REQUEST_MESSAGE_RECEIVED:
                printerReceiptDeviceRequestMessageReceived();
                break;
            case SERVICE_RESPONSE_RECEIVED:
                printReceipts();
                break;
            case COMMUNICATE_ERROR_STATE:
                communicateErrorState();
                break;
            default:
                break;
        }
    }

    /**
     * Needs error to be set, because its description is logged as the action result before both
     * error callbacks are posted to the main loop.
     */
    private void communicateErrorState() {
        ElkLogger.instance().log(
                LogRequest.builder()
                        .terminal_action_type(getRequestType())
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
    }

    /**
     * On the error path it hands off to COMMUNICATE_ERROR_STATE; otherwise serviceResponse must be
     * non-null, and its overall result picks handleSuccess for SUCCESS and handleFailure for
     * anything else. In both branches the connection is closed and the delegate removed, so later
     * terminal messages stop reaching this machine.
     */
    private void finalising() {
        if (error != null) {
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        } else {
            ElkLogger.instance().log(
                    LogRequest.builder()
                            .terminal_action_type(getRequestType())
                            .protocol(terminal.terminalType().toString())
                            .terminal_action_result(serviceResponse.overallResult().toString())
                            .terminal_action_status(LogStatus.COMPLETED)
                            .type(LogType.TERMINAL_ACTION)
                            .build()
            );
            if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
                handleSuccess();
            } else {
                handleFailure();
            }
        }
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    /**
     * Acknowledges the last parsed deviceRequest with the same fixed extra arguments for display
     * and printer requests, tagged with this machine's workstationId.
     */
    private void sendDeviceResponse() {
        sendXmlMessageToTerminal(
                toXml(DeviceResponse.from(deviceRequest, null, false, workstationId))
        );
    }

    /**
     * Reports a non-SUCCESS overall result as TERMINAL_ACTION_ERROR, wrapping the full service
     * response in a failure result for the delegate.
     */
    private void handleFailure() {
        androidMainLoopSchedulerInstance.execute(() -> delegate.onError(
                new Error(
                        MAPIError.TERMINAL_ACTION_ERROR,
                        PaymentAdministrationResult.failure(serviceResponse)
                )
        ));
    }

    private void handleSuccess() {
        androidMainLoopSchedulerInstance.execute(() -> delegate.onPaymentAdministrationSuccess(
                PaymentAdministrationResult.success(serviceResponse)
        ));
    }

    /**
     * Each non-empty receipt becomes its own PaymentReceipt and callback. For example, a response
     * carrying only customer lines triggers printCustomerReceiptAndSignature and skips the
     * merchant call. The machine then moves to FINALISING in every case, including when nothing
     * was printed.
     */
    private void printReceipts() {
        if (!merchantReceipt.isEmpty()) {
            PaymentReceipt paymentReceipt = PaymentReceipt.builder()
                    .plainTextLines(merchantReceipt)
                    .build();
            androidMainLoopSchedulerInstance.execute(() -> {
                delegate.printMerchantReceiptAndSignature(paymentReceipt);
            });
        }
        if (!customerReceipt.isEmpty()) {
            PaymentReceipt paymentReceipt = PaymentReceipt.builder()
                    .plainTextLines(customerReceipt)
                    .build();
            androidMainLoopSchedulerInstance.execute(() -> delegate.printCustomerReceiptAndSignature(paymentReceipt));
        }
        if (!ObjectUtils.isEmpty(eReceiptRequest)) {
            androidMainLoopSchedulerInstance.execute(() -> delegate.eReceipt(eReceiptRequest));
        }
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * Text lines replace customerReceipt only when present and non-empty. A non-empty QR code
     * becomes the eReceipt URL, with the output's digital receipt expiry date. The request is then
     * acknowledged through SEND_DEVICE_RESPONSE.
     */
    private void printerReceiptDeviceRequestMessageReceived() {
        List<String> textLines = deviceRequest.output().textLines();
        if (textLines != null && !textLines.isEmpty()) {
            customerReceipt = textLines;
        }
        if (deviceRequest.output() != null && StringUtils.isNotEmpty(deviceRequest.output().qrCode())) {
            eReceiptRequest = EReceiptRequest.builder()
                    .expirationDate(deviceRequest.output().digitalReceiptUrlExpirationDate())
                    .url(deviceRequest.output().qrCode())
                    .build();
        }
        moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
    }

    /**
     * Same as the receipt handler but for merchant lines; the request is acknowledged whether or
     * not it carried text.
     */
    private void printerDeviceRequestMessageReceived() {
        List<String> textLines = deviceRequest.output().textLines();
        if (textLines != null && !textLines.isEmpty()) {
            merchantReceipt = textLines;
        }
        moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
    }

    /**
     * The checks run in order, so a request flagged as display output goes to DISPLAY_OUTPUT even
     * if a printer flag is also set; a request matching none of the three ends the run with an
     * unknown-message error.
     */
    private void handleDeviceRequest() {
        if (deviceRequest.isDisplayOut()) {
            moveTo(OpiStateMachine.State.DISPLAY_OUTPUT);
        } else if (deviceRequest.isPrinterOut()) {
            moveTo(OpiStateMachine.State.PRINTER_DEVICE_REQUEST_MESSAGE_RECEIVED);
        } else if (deviceRequest.isPrinterReceiptOutput()) {
            moveTo(OpiStateMachine.State.PRINTER_RECEIPT_DEVICE_REQUEST_MESSAGE_RECEIVED);
        } else {
            stopMachineWithError(MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL);
        }
    }


    /**
     * Records the error and lets finalising route it to COMMUNICATE_ERROR_STATE, so cleanup
     * happens in one place.
     */
    private void stopMachineWithError(MAPIError error) {
        this.error = error;
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * A service response that fails to parse sets a deserialization error but still goes to
     * SERVICE_RESPONSE_RECEIVED. Receipts already collected are therefore printed before
     * finalising reports the error. Non-empty receipts inside a parsed response override lines
     * gathered from earlier device requests. A message that is neither a service response nor a
     * device request changes no state.
     */
    @Override
    protected void handleMessageReceived() {
        if (isServiceResponse(response)) {
            serviceResponse = fromXml(response, ServiceResponse.class);
            if (serviceResponse == null) {
                error = MAPIError.CARD_SERVICE_RESPONSE_DESERIALIZATION_FAILED;
            }
            if (!ObjectUtils.isEmpty(serviceResponse)) {
                if (!ObjectUtils.isEmpty(serviceResponse.customerReceipt())) {
                    customerReceipt = serviceResponse.customerReceipt();
                }
                if (!ObjectUtils.isEmpty(serviceResponse.merchantReceipt())) {
                    merchantReceipt = serviceResponse.merchantReceipt();
                }
            }
            moveTo(OpiStateMachine.State.SERVICE_RESPONSE_RECEIVED);
        } else if (isDeviceRequest(response)) {
            deviceRequest = fromXml(response, DeviceRequest.class);
            if (deviceRequest == null) {
                stopMachineWithError(MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL);
            } else {
                moveTo(OpiStateMachine.State.DEVICE_REQUEST_RECEIVED);
            }
        }
    }

    /**
     * Stores the raw message for handleMessageReceived to parse, then releases the latch held by
     * the base machine.
     */
    @Override
    public void received(String response) {
        this.response = response;
        latchCountdown();
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * When a T2 timeout has already been recorded, that error is kept and no second move to
     * FINALISING is made.
     */
    @Override
    public void connectionLost() {
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.FINALISING);
        }
    }

    /**
     * Overwrites any earlier error, so the delegate sees RESPONSE_TIMEOUT, and a connection drop
     * that follows is then ignored.
     */
    @Override
    public void t2Timeout() {
        error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(OpiStateMachine.State.FINALISING);
    }

    @Override
    public void connected() {
        moveTo(OpiStateMachine.State.SEND_SERVICE_REQUEST);
    }

    /**
     * Gives the log a request type name, falling back to "UNKNOWN" when the request or its type is
     * null.
     */
    private String getRequestType() {
        if (serviceRequest != null && serviceRequest.getRequestType() != null) {
            return serviceRequest.getRequestType().name();
        }
        return "UNKNOWN";
    }
}

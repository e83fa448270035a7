/*
 * Fetches the terminal's last ticket over OPI. retrieveLastTicket(delegate) registers with
 * opiService and connects, connected() sends a retrieve-last-ticket card service request, and
 * runState hands each later state to a handler. handleMessageReceived sorts incoming XML into a
 * card service response or a device request. Device requests are acknowledged after their printer
 * text and any QR code are captured. Receipts or a QR code carried in the card service response
 * override those taken from device requests, and everything goes to the delegate before
 * FINALISING. Connection errors and normal completion both end in FINALISING, which reports the
 * stored error or the response's outcome and then disconnects.
 */
package eu.elnerex.mapi.opi.de.payment.administration.ticket;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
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
import eu.elnerex.mapi.opi.de.payment.CardServiceResponse;
import eu.elnerex.mapi.opi.de.payment.DeviceRequest;
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;

import hidden.org.apache.commons.lang3.ObjectUtils;
import hidden.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class RetrieveLastTicketStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, Void, Void> implements Channel0Client.Delegate {

    /**
     * Set from the final XML. It is null after a failed parse, in which case error is also set and
     * finalising does not read it.
     */
    private CardServiceResponse cardServiceResponse;
    /**
     * Built from a QR code found in a printer-receipt device request or in the card service
     * response; the response's QR code wins when it has one.
     */
    private EReceiptRequest eReceiptRequest;
    /**
     * Unlike the terminal operation machine, both receipt lists here are replaced, not appended,
     * so the last non-empty source wins.
     */
    private List<String> merchantReceipt = new ArrayList<>();
    /**
     * Every delegate callback in this class is posted through this scheduler.
     */
    private final AndroidMainLoopScheduler androidMainLoopSchedulerInstance = AndroidMainLoopScheduler.instance();
    private List<String> customerReceipt = new ArrayList<>();

    public RetrieveLastTicketStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal terminal) {
        super(xmlSerializer, opiService, terminal);
    }

    public void retrieveLastTicket(TerminalDelegate terminalDelegate) {
        MPALogging.log("Retrieve last ticket started");
        this.delegate = terminalDelegate;
        opiService.addDelegate(this);
        moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
    }

    @Override
    protected void runState() {
        // Logs every state that is handled, which traces the whole run.
        MPALogging.log("Handling state: " + state);
        switch (state) {
            case CONNECT_TO_TERMINAL -> opiService.connect();

            case REQUEST_REPRINT_LAST_TICKET -> requestRetrieveLastTicket();

            // Does no reporting of its own; it only moves to FINALISING, where the outcome is
            // reported.
            case COMMUNICATE_SUCCESS_STATE -> {
                moveTo(OpiStateMachine.State.FINALISING);
            }
            case DEVICE_REQUEST_RECEIVED -> handleDeviceRequest();
            case DISPLAY_OUTPUT -> displayOutput();
            case SEND_DEVICE_RESPONSE -> sendDeviceResponse();
            case PRINTER_DEVICE_REQUEST_MESSAGE_RECEIVED -> printerDeviceRequestMessageReceived();
            case FINALISING -> finalising();
            case PRINTER_RECEIPT_DEVICE_REQUEST_MESSAGE_RECEIVED -> printerReceiptDeviceRequestMessageReceived();
            case CARD_SERVICE_RESPONSE_RECEIVED -> printReceipts();
            case COMMUNICATE_ERROR_STATE -> communicateErrorState();
            default -> {
            }
        }
    }

    /**
     * Logs under the fixed label "retrieve last ticket" with the error's description, then posts
     * the error to both onError overloads. It moves to no further state.
     */
    private void communicateErrorState() {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("retrieve last ticket")
                .protocol(terminal.terminalType().toString())
                .terminal_action_result(error.description())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        androidMainLoopSchedulerInstance.execute(() -> {
            delegate.onError(error);
            delegate.onError(new Error(error));
        });
    }

    /**
     * When error is set (failed connection, lost connection, timeout or unreadable response), the
     * error state does the reporting. Otherwise cardServiceResponse is expected to be set, and its
     * overall result decides success or failure. In both cases the connection is closed afterwards
     * and this machine unregistered.
     */
    private void finalising() {
        if (error != null) {
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        } else {
            ElkLogger.instance().log(LogRequest.builder()
                    .terminal_action_type("retrieve last ticket")
                    .protocol(terminal.terminalType().toString())
                    .terminal_action_result(cardServiceResponse.overallResult().toString())
                    .terminal_action_status(LogStatus.COMPLETED)
                    .type(LogType.TERMINAL_ACTION)
                    .build());
            // Anything but SUCCESS, including a null result, is reported as failure.
            if (ResultState.SUCCESS.equals(cardServiceResponse.overallResult())) {
                handleSuccess();
            } else {
                handleFailure();
            }
        }
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    private void sendDeviceResponse() {
        sendXmlMessageToTerminal(toXml(DeviceResponse.from(deviceRequest, null, false, workstationId)));
    }

    private void requestRetrieveLastTicket() {
        sendXmlMessageToTerminal(toXml(CardServiceRequest.retrieveLastTicket(workstationId, SocketMode.SINGLE, terminal)));
    }

    /**
     * Failure reaches the delegate twice: as a PaymentAdministrationResult, and as an Error tagged
     * REPRINT_LAST_TICKET_FAILED.
     */
    private void handleFailure() {
        androidMainLoopSchedulerInstance.execute(() -> {
            PaymentAdministrationResult failure = PaymentAdministrationResult.failure(cardServiceResponse);
            delegate.onPaymentAdministrationError(failure);
            delegate.onError(new Error(MAPIError.REPRINT_LAST_TICKET_FAILED, failure));
        });
    }


    private void handleSuccess() {
        androidMainLoopSchedulerInstance.execute(() -> delegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.success(cardServiceResponse)));
    }

    /**
     * Also runs after a failed parse, so receipts gathered from device requests are still
     * delivered before FINALISING routes to the error state.
     */
    private void printReceipts() {
        if (!merchantReceipt.isEmpty()) {
            PaymentReceipt paymentReceipt = PaymentReceipt.builder().plainTextLines(merchantReceipt).build();
            androidMainLoopSchedulerInstance.execute(() -> delegate.printMerchantReceiptAndSignature(paymentReceipt));
        }

        if (!customerReceipt.isEmpty()) {
            PaymentReceipt paymentReceipt = PaymentReceipt.builder().plainTextLines(customerReceipt).build();
            androidMainLoopSchedulerInstance.execute(() -> delegate.printCustomerReceiptAndSignature(paymentReceipt));
        }

        // ObjectUtils.isEmpty treats a null request as empty, so eReceipt is called only once a QR
        // code has been seen.
        if (!ObjectUtils.isEmpty(eReceiptRequest)) {
            androidMainLoopSchedulerInstance.execute(() -> delegate.eReceipt(eReceiptRequest));
        }

        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * Takes the customer receipt lines and, when the output has a non-empty QR code, an e-receipt
     * with its expiry date. The card service response can override both later.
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
     * Replaces merchantReceipt with this request's lines; a request with no text keeps the earlier
     * lines.
     */
    private void printerDeviceRequestMessageReceived() {
        List<String> textLines = deviceRequest.output().textLines();
        if (textLines != null && !textLines.isEmpty()) {
            merchantReceipt = textLines;
        }
        moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
    }

    /**
     * Unlike the terminal operation machine, an unrecognised device request stops the run with
     * RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL.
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
     * Sets error and moves to FINALISING, which routes to the error state and then disconnects.
     */
    private void stopMachineWithError(MAPIError error) {
        this.error = error;
        moveTo(OpiStateMachine.State.FINALISING);
    }

    @Override
    protected void handleMessageReceived() {
        // XML that is neither a card service response nor a device request causes no transition.
        if (isCardServiceResponse(response)) {
            cardServiceResponse = fromXml(response, CardServiceResponse.class);
            // A failed parse is recorded, yet the state still moves on, so finalising later routes
            // to the error state.
            if (cardServiceResponse == null) {
                error = MAPIError.CARD_SERVICE_RESPONSE_DESERIALIZATION_FAILED;
            }
            if (!ObjectUtils.isEmpty(cardServiceResponse)) {
                // Response receipts replace device-request receipts only when non-empty. For
                // example, an empty customer receipt here keeps the lines captured from an earlier
                // printer-receipt request.
                if (!ObjectUtils.isEmpty(cardServiceResponse.customerReceipt())) {
                    customerReceipt = cardServiceResponse.customerReceipt();
                }
                if (!ObjectUtils.isEmpty(cardServiceResponse.merchantReceipt())) {
                    merchantReceipt = cardServiceResponse.merchantReceipt();
                }
                if (!ObjectUtils.isEmpty(cardServiceResponse.qrCode())) {
                    eReceiptRequest = EReceiptRequest.builder()
                            .expirationDate(cardServiceResponse.digitalReceiptUrlExpirationDate())
                            .url(cardServiceResponse.qrCode())
                            .build();
                }
            }
            moveTo(OpiStateMachine.State.CARD_SERVICE_RESPONSE_RECEIVED);
        } else if (isDeviceRequest(response)) {
            deviceRequest = fromXml(response, DeviceRequest.class);
            if (deviceRequest == null) {
                stopMachineWithError(MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL);
            } else {
                moveTo(OpiStateMachine.State.DEVICE_REQUEST_RECEIVED);
            }
        }
    }

    @Override
    public void received(String xml) {
        this.response = xml;
        latchCountdown();
    }

    @Override
    public void connectionFailed() {
        // Connection errors go through FINALISING, which sees that error is set, routes to the
        // error state and then disconnects.
        this.error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(OpiStateMachine.State.FINALISING);
    }

    @Override
    public void connectionLost() {
        // A drop after a T2 timeout is ignored, so the timeout remains the reported error.
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.FINALISING);
        }
    }

    @Override
    public void t2Timeout() {
        // RESPONSE_TIMEOUT is set first, which lets connectionLost skip a drop that follows.
        error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(OpiStateMachine.State.FINALISING);
    }

    @Override
    public void connected() {
        // The reprint request is sent only after the connection is up.
        moveTo(OpiStateMachine.State.REQUEST_REPRINT_LAST_TICKET);
    }
}

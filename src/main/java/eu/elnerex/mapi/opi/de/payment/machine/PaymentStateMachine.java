/*
 * Runs one card payment as states handled by runState, fed by the channel callbacks connected,
 * received, connectionFailed, connectionLost and t2Timeout. startPayment or directlyStartPayment
 * registers the machine with the service and then connects or sends the request. received stores
 * each terminal message and releases the waiting thread, and handleMessageReceived then routes it.
 * Device requests lead to showing text, keeping receipt lines or a plain answer, each followed by
 * a device response. The final CardServiceResponse leads through PRINT_RECEIPTS to a success or
 * payment-error report. Each reporting state ends in FINALISING, which logs the outcome and
 * disconnects, while stopPayment ends the wait without a report.
 */
package eu.elnerex.mapi.opi.de.payment.machine;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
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
import eu.elnerex.mapi.opi.de.payment.CardServiceRequest;
import eu.elnerex.mapi.opi.de.payment.CardServiceResponse;
import eu.elnerex.mapi.opi.de.payment.DeviceRequest;
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.OpiOutputStateMachine;

import hidden.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A card payment (sale, refund, reversal...): sends the CardServiceRequest, answers the terminal's
 * display and printer DeviceRequests (collecting the receipts), and reports the CardServiceResponse
 * to the delegate: receipts first, then success or the error with the terminal's result.
 * Messages answering another request on the same connection (an abort's answer) are not its own
 * and are passed over.
 */
public class PaymentStateMachine extends OpiOutputStateMachine<PaymentDelegate> implements Channel0Client.Delegate {

    private Payment payment;
    private CardCircuit cardCircuit;
    private SocketMode socketMode;
    private CardServiceRequest request;
    private CardServiceResponse cardServiceResponse;
    /**
     * Stays empty until a printer request brings lines, and printReceipts reports it only when it
     * is non-empty; customerReceipt follows the same rule.
     */
    private List<String> merchantReceipt = new ArrayList<>();
    private List<String> customerReceipt = new ArrayList<>();
    /**
     * Set only when the customer receipt request carries a non-empty QR code.
     */
    private EReceiptRequest eReceiptRequest;
    /**
     * Volatile because stopPayment may run on another thread than runState, which reads it to
     * suppress the error report.
     */
    private volatile boolean stopped;

    public PaymentStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        super(serializer, opiService, terminal);
    }

    public void startPayment(Payment payment, CardCircuit cardCircuit, PaymentDelegate delegate, SocketMode socketMode) {
        MPALogging.log("Payment started");
        this.payment = payment;
        this.cardCircuit = cardCircuit;
        this.delegate = delegate;
        // A null socket mode becomes SINGLE, both for the request and for any caller of this
        // machine.
        this.socketMode = socketMode != null ? socketMode : SocketMode.SINGLE;
        // Registering comes before the move, so the connected callback that CONNECT_TO_TERMINAL
        // leads to reaches this machine.
        opiService.addDelegate(this);
        moveTo(State.CONNECT_TO_TERMINAL);
    }

    public void startPayment(Payment payment, PaymentDelegate delegate) {
        // The card circuit and socket mode come from the payment itself.
        startPayment(payment, payment.cardCircuit(), delegate, payment.socketMode());
    }

    /** After a card read: the connection is the card read's, so the request goes out at once. */
    public void directlyStartPayment(Payment payment, PaymentDelegate delegate) {
        this.payment = payment;
        this.delegate = delegate;
        this.socketMode = payment.socketMode() != null ? payment.socketMode() : SocketMode.SINGLE;
        opiService.addDelegate(this);
        // On a connection that is already open, the connect step and its connected callback are
        // skipped and the request goes out directly.
        moveTo(opiService.isConnected() ? State.REQUEST_PAYMENT : State.CONNECT_TO_TERMINAL);
    }

    /** Leaves the payment without reporting it: the connection is closed and the wait ends. */
    public void stopPayment() {
        // Set first, so that if the machine later reaches COMMUNICATE_ERROR_STATE it reports
        // nothing to the delegate.
        stopped = true;
        error = MAPIError.TERMINAL_CONNECTION_LOST;
        opiService.removeDelegate(this);
        opiService.disconnect();
        // The waiting thread is released last, after the error is set, the delegate is removed and
        // the connection is closed.
        latchCountdown();
    }

    @Override
    protected void runState() {
        switch (state) {
            case CONNECT_TO_TERMINAL -> connectToTerminal();
            case REQUEST_PAYMENT -> {
                // The request is built only here, so request stays null until the first send;
                // received compares answers against this request's id.
                request = CardServiceRequest.payment(payment, cardCircuit, workstationId, socketMode, terminal);
                sendXmlMessageToTerminal(toXml(request));
            }
            case DEVICE_REQUEST_RECEIVED -> handleDeviceRequest();
            case DISPLAY_OUTPUT -> displayOutput();
            case PRINT_MERCHANT_RECEIPT -> {
                // An empty printer request keeps the lines already captured instead of wiping
                // them.
                merchantReceipt = lines(merchantReceipt);
                moveTo(State.SEND_DEVICE_RESPONSE);
            }
            case PRINT_CUSTOMER_RECEIPT -> {
                customerReceipt = lines(customerReceipt);
                // isNotEmpty is false for both null and "", so no e-receipt is made without a QR
                // code.
                if (StringUtils.isNotEmpty(deviceRequest.output().qrCode())) {
                    eReceiptRequest = EReceiptRequest.builder()
                            .expirationDate(deviceRequest.output().digitalReceiptUrlExpirationDate())
                            .url(deviceRequest.output().qrCode())
                            .build();
                }
                moveTo(State.SEND_DEVICE_RESPONSE);
            }
            // Every kind of device request, including the display and receipt ones, is answered
            // here from the stored deviceRequest.
            case SEND_DEVICE_RESPONSE -> sendXmlMessageToTerminal(toXml(DeviceResponse.from(deviceRequest, null, false, workstationId)));
            case CARD_SERVICE_RESPONSE_RECEIVED -> moveTo(State.PRINT_RECEIPTS);
            case PRINT_RECEIPTS -> printReceipts();
            case COMMUNICATE_PAYMENT_SUCCESS_STATE -> {
                PaymentResult result = PaymentResult.from(cardServiceResponse);
                // The result is built on the machine's thread, and only the delegate call runs on
                // the main loop.
                androidMainLoopSchedulerInstance.execute(() -> delegate.onPaymentSuccess(result));
                moveTo(State.FINALISING);
            }
            case COMMUNICATE_PAYMENT_ERROR_STATE -> {
                PaymentResult result = PaymentResult.from(cardServiceResponse);
                androidMainLoopSchedulerInstance.execute(() -> delegate.onError(new Error(MAPIError.PAYMENT_FAILED, result)));
                moveTo(State.FINALISING);
            }
            case COMMUNICATE_ERROR_STATE -> {
                // After stopPayment nothing is reported, but the machine still goes on to
                // FINALISING.
                if (!stopped) {
                    // Copied so the posted task reports the error as it is now, even if the field
                    // changes later.
                    MAPIError reported = error;
                    androidMainLoopSchedulerInstance.execute(() -> {
                        delegate.onError(reported);
                        delegate.onError(new Error(reported));
                    });
                }
                moveTo(State.FINALISING);
            }
            case FINALISING -> {
                // The logged result is the error's description when an error is set, otherwise the
                // response's overall result as text, and null when there is neither.
                ElkLogger.instance().log(LogRequest.builder()
                        .transaction_type(payment.type().toString())
                        .protocol(terminal.terminalType().toString())
                        .transaction_status(LogStatus.COMPLETED)
                        .terminal_action_result(error != null ? error.description()
                                : cardServiceResponse != null ? String.valueOf(cardServiceResponse.overallResult()) : null)
                        .type(LogType.TRANSACTION)
                        .build());
                // Closes the connection, then unregisters, so later channel callbacks no longer
                // reach this machine.
                opiService.disconnect();
                opiService.removeDelegate(this);
            }
            default -> {
            }
        }
    }

    /**
     * Returns the request's lines when there is at least one, otherwise previous; for example, a
     * second printer request with no lines leaves the first receipt as it was.
     */
    private List<String> lines(List<String> previous) {
        List<String> lines = deviceRequest.output().textLines();
        return lines != null && !lines.isEmpty() ? lines : previous;
    }

    private void handleDeviceRequest() {
        // A null deviceRequest means the message could not be parsed into a DeviceRequest.
        if (deviceRequest == null) {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
            moveTo(State.COMMUNICATE_ERROR_STATE);
        } else if (deviceRequest.isDisplayOut()) {
            moveTo(State.DISPLAY_OUTPUT);
        } else if (deviceRequest.isPrinterOut()) {
            moveTo(State.PRINT_MERCHANT_RECEIPT);
        } else if (deviceRequest.isPrinterReceiptOutput()) {
            moveTo(State.PRINT_CUSTOMER_RECEIPT);
        } else {
            // Other devices (e-journal, input) get a plain answer.
            moveTo(State.SEND_DEVICE_RESPONSE);
        }
    }

    private void printReceipts() {
        // Receipts are posted before the outcome: merchant, then customer, then the e-receipt.
        if (!merchantReceipt.isEmpty()) {
            PaymentReceipt receipt = PaymentReceipt.builder().plainTextLines(merchantReceipt).build();
            androidMainLoopSchedulerInstance.execute(() -> delegate.printMerchantReceiptAndSignature(receipt));
        }
        if (!customerReceipt.isEmpty()) {
            PaymentReceipt receipt = PaymentReceipt.builder().plainTextLines(customerReceipt).build();
            androidMainLoopSchedulerInstance.execute(() -> delegate.printCustomerReceiptAndSignature(receipt));
        }
        if (eReceiptRequest != null) {
            EReceiptRequest eReceipt = eReceiptRequest;
            androidMainLoopSchedulerInstance.execute(() -> delegate.eReceipt(eReceipt));
        }
        // handleMessageReceived lets only responses with a non-null overall result get here; any
        // result other than SUCCESS is reported as a failed payment.
        moveTo(ResultState.SUCCESS.equals(cardServiceResponse.overallResult())
                ? State.COMMUNICATE_PAYMENT_SUCCESS_STATE : State.COMMUNICATE_PAYMENT_ERROR_STATE);
    }

    @Override
    protected void handleMessageReceived() {
        // response holds the text that received stored before releasing the latch.
        if (isCardServiceResponse(response)) {
            cardServiceResponse = fromXml(response, CardServiceResponse.class);
            // Either parsing failed or the answer has no overall result; in both cases there is
            // nothing to report as a payment result.
            if (cardServiceResponse == null || cardServiceResponse.overallResult() == null) {
                error = MAPIError.CARD_SERVICE_RESPONSE_DESERIALIZATION_FAILED;
                moveTo(State.COMMUNICATE_ERROR_STATE);
            } else {
                moveTo(State.CARD_SERVICE_RESPONSE_RECEIVED);
            }
        } else if (isDeviceRequest(response)) {
            // Parsing may yield null, and handleDeviceRequest turns that into an unknown-message
            // error.
            deviceRequest = fromXml(response, DeviceRequest.class);
            moveTo(State.DEVICE_REQUEST_RECEIVED);
        } else {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void connected() {
        moveTo(State.REQUEST_PAYMENT);
    }

    @Override
    public void received(String xml) {
        // Before the payment request exists, request is null and every message is accepted.
        if (isCardServiceResponse(xml) && request != null) {
            CardServiceResponse answer = fromXml(xml, CardServiceResponse.class);
            // The answer to another request on this connection, e.g. to an abort.
            if (answer != null && answer.requestId() != null && !answer.requestId().equals(request.requestId())) {
                return;
            }
        }
        response = xml;
        // The message is stored before the latch is released, so the woken thread reads this
        // message.
        latchCountdown();
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // Reported by the thread that waits for the terminal.
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            latchCountdown();
        }
    }

    @Override
    public void t2Timeout() {
        // Unlike connectionLost, a timeout moves straight to the error state without releasing the
        // latch.
        error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(State.COMMUNICATE_ERROR_STATE);
    }
}

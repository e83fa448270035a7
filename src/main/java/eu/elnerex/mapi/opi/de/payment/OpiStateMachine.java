/*
 * Drives an exchange with a payment terminal over OPI as a chain of states: a subclass implements
 * runState to act on the current state, and moveTo records the state and runs it at once, so
 * transitions nest on the call stack. sendXmlMessageToTerminal sends one XML message and blocks on
 * a latch for at most T2_TIMEOUT_IN_SECONDS. The shared response and error fields must be set
 * before that latch is released. After the wait, handleMessageReceived sorts the response by its
 * opening tag, parses it into serviceResponse or deviceRequest and moves to the matching state. A
 * recorded error instead leads to the error or finalising state.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class OpiStateMachine {

    /**
     * Upper bound in seconds for each wait on a terminal reply; after 150 s without a countdown,
     * the timeout is logged and reported through opiService.t2Timeout.
     */
    public static final long T2_TIMEOUT_IN_SECONDS = 150;
    private final XmlSerializer serializer;
    protected final OpiService opiService;
    protected final String workstationId;
    protected ServiceResponse serviceResponse;
    protected DeviceRequest deviceRequest;
    /**
     * Raw XML of the latest terminal message, which handleMessageReceived reads once the latch is
     * released.
     */
    protected String response;
    protected ExternalTerminal terminal;
    /**
     * Replaced by a fresh one-count latch on every send, so a countdown only releases the wait for
     * the message just sent.
     */
    protected CountDownLatch latch;
    /**
     * A non-null value blocks further sends and decides the next state in
     * sendXmlMessageToTerminal.
     */
    protected MAPIError error;
    protected State state;

    public enum State {
        CONNECT_TO_TERMINAL, SEND_SERVICE_REQUEST, REQUEST_FACTORY_RESET, SEND_DEVICE_RESPONSE, COMMUNICATE_ERROR_STATE, SERVICE_RESPONSE_RECEIVED, DEVICE_REQUEST_RECEIVED, FINALISING, COMMUNICATE_FAILURE_STATE, COMMUNICATE_SUCCESS_STATE, SEND_CALLTMS_MESSAGE, SEND_CHECK_PASSWORD_MESSAGE, ELME_VERSION_INFO, INPUT_COMMAND, REQUEST_INITIALISATION, DISPLAY_OUTPUT, PRINTER_OUT, PRINTER_RECEIPT_OUT, OAM_SERVER_APPLICATIONS, REQUEST_ONLINE_AGENT, REQUEST_RECONCILIATION, REQUEST_REPEAT_LAST_PAYMENT, START_MENU, START_SERVICE_MENU, SEND_STARTUP_MESSAGE, REQUEST_CARD_READER_STATUS, REQUEST_LOGIN, REQUEST_TERMINAL_OPERATION, REQUEST_REPRINT_LAST_TICKET, PRINT_RECEIPTS, PRINTER_DEVICE_REQUEST_MESSAGE_RECEIVED, PRINTER_RECEIPT_DEVICE_REQUEST_MESSAGE_RECEIVED, CARD_SERVICE_RESPONSE_RECEIVED, START_ABORT, FINALIZING_ABORT, COMMUNICATE_ABORT_ERROR_STATE, COMMUNICATE_ABORT_SUCCESS_STATE, REQUEST_PAYMENT, DISPENSER, PRINT_MERCHANT_RECEIPT, DISCONNECT_FROM_TERMINAL, COMMUNICATE_PAYMENT_SUCCESS_STATE, DRAW_CUSTOMER_SIGNATURE, PRINT_CUSTOMER_RECEIPT, PRINT_E_RECEIPT, COMMUNICATE_PAYMENT_ERROR_STATE, ASK_FOR_CUSTOMER_SIGNATURE, REQUEST_CARD_READ
    }

    public OpiStateMachine(final XmlSerializer serializer, final OpiService opiService, final ExternalTerminal externalTerminal) {
        this.serializer = serializer;
        this.opiService = opiService;
        // Keeps the id as returned by Workstation.id for the terminal's workstation id, not the
        // terminal's raw value.
        this.workstationId = Workstation.id(externalTerminal.workstationId());
        this.terminal = externalTerminal;
    }

    /**
     * Any exception during parsing yields null, which callers take to mean an unreadable message.
     */
    protected <T> T fromXml(final String xml, final Class<T> type) {
        try {
            return serializer.deserialize(xml, type);
        } catch (final Exception e) {
            return null;
        }
    }

    protected void connectToTerminal() {
        opiService.connect();
    }

    /**
     * Each check is a case-insensitive substring test on the opening tag, so
     * "<CardServiceResponse" fails isServiceResponse, because the text before "serviceresponse"
     * there is "card", not "<".
     */
    protected boolean isCardServiceResponse(final String message) {
        return message != null && message.toLowerCase().contains("<cardserviceresponse");
    }

    protected boolean isServiceResponse(final String message) {
        return message != null && message.toLowerCase().contains("<serviceresponse");
    }

    protected boolean isDeviceRequest(final String message) {
        return message != null && message.toLowerCase().contains("<devicerequest");
    }

    protected abstract void runState();

    /**
     * runState runs before moveTo returns, so the new state's work happens inside the caller's
     * stack frame.
     */
    protected void moveTo(final State state) {
        this.state = state;
        runState();
    }

    protected void sendXmlMessageToTerminal(final String message) {
        // With an error already recorded, nothing is sent and the machine goes straight to
        // FINALISING.
        if (error == null) {
            latch = new CountDownLatch(1);
            opiService.sendToTerminal(message);
            try {
                // await returns false when 150 s pass without a countdown; execution still falls
                // through to the error check below.
                if (!latch.await(T2_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)) {
                    MPALogging.log("T2 timeout while waiting for terminal response");
                    opiService.t2Timeout();
                }
            } catch (final InterruptedException e) {
                // An interrupt counts as a lost connection, and the early return keeps
                // handleMessageReceived from running on a stale response.
                MPALogging.log("Unable to await on CountDownLatch " + e);
                error = MAPIError.TERMINAL_CONNECTION_LOST;
                moveTo(State.COMMUNICATE_ERROR_STATE);
                return;
            }
            if (error == null) {
                handleMessageReceived();
            } else {
                // A response timeout keeps the current state.
                if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
                    moveTo(State.COMMUNICATE_ERROR_STATE);
                }
            }
        } else {
            moveTo(State.FINALISING);
        }
    }

    protected String toXml(final Object object) {
        return serializer.serialize(object);
    }

    /**
     * ServiceResponse is tested before DeviceRequest. Anything else, including a
     * CardServiceResponse or an unreadable ServiceResponse or DeviceRequest, is treated as unknown
     * and ends in the error state.
     */
    protected void handleMessageReceived() {
        // The assignment inside the condition stores the parsed object only after the tag test
        // passes, and a null parse falls through to the next branch.
        if (isServiceResponse(response)
                && (serviceResponse = fromXml(response, ServiceResponse.class)) != null) {
            moveTo(State.SERVICE_RESPONSE_RECEIVED);
        } else if (isDeviceRequest(response)
                && (deviceRequest = fromXml(response, DeviceRequest.class)) != null) {
            moveTo(State.DEVICE_REQUEST_RECEIVED);
        } else {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

}

package eu.elnerex.mapi.core;

/**
 * The errors the library reports to its delegates. description() is the text shown to the cashier
 * and put in the "failureReason" of a failed flow.
 */
public enum MAPIError {
    UNSUPPORTED("Operation is not supported for this terminal"),
    AMOUNT_REQUIRED("A positive amount is required"),
    SHIFTNUMBER_REQUIRED("A shift number is required"),
    FLOW_ALREADY_HAPPENING("A flow is already running on the terminal"),
    SECONDARY_FLOW_ALREADY_HAPPENING("A secondary flow is already running on the terminal"),
    NOT_A_FLOW_HAPPENING("No flow is running on the terminal"),
    FAILED_TO_CONNECT_TO_TERMINAL("Failed to connect to the terminal"),
    TERMINAL_CONNECTION_LOST("The connection to the terminal was lost"),
    RESPONSE_TIMEOUT("The terminal did not answer in time"),
    RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL("Received an unknown message from the terminal"),
    CARD_SERVICE_RESPONSE_DESERIALIZATION_FAILED("The card service response could not be read"),
    REQUEST_ID_NOT_EQUAL("The response belongs to another request"),
    RETRY_REPEAT_LAST_MESSAGE("Retrying to repeat the last message"),
    ABORT_ERROR("Abort failed"),
    CARD_READ_FAILED("Card read failed"),
    CARD_READER_STATUS_FAILED("Card reader status failed"),
    READ_MIFARE_UID_FAILED("Reading the Mifare UID failed"),
    FACTORY_RESET_FAILED("Factory reset failed"),
    GETTING_MENU_FAILED("Getting the terminal menu failed"),
    INITIALISATION_ERROR("Initialisation failed"),
    OPENING_SERVICE_MENU_FAILED("Opening the service menu failed"),
    PAYMENT_ADMINISTRATION_ERROR("Payment administration failed"),
    RECONCILIATION_WITH_CLOSURE_FAILED("Reconciliation with closure failed"),
    REPEAT_LAST_PAYMENT_FAILED("Repeating the last payment failed"),
    REPRINT_LAST_TICKET_FAILED("Reprinting the last ticket failed"),
    TERMINAL_ACTION_ERROR("Terminal action failed"),
    TERMINAL_LOGIN_FAILED("Terminal login failed"),
    MODULE_DOES_NOT_EXISTS("The hardware module does not exist on this device"),
    STOPPING_BARCODE_SCANNER_FAILED("Stopping the barcode scanner failed"),
    PRINTING_RECEIPT_NULL_OR_EMPTY("The receipt to print is null or empty"),
    BARCODE_SCANNER_INITIALIZATION_FAILED("Barcode scanner initialization failed"),
    NO_CAMERA_PERMISSION("No camera permission"),
    SET_CAMERA_PREVIEW_FAILED("Setting the camera preview failed"),
    BARCODE_SCAN_FAILED("Barcode scan failed");

    private final String description;

    MAPIError(String description) {
        this.description = description;
    }

    public String description() {
        return description;
    }
}

/*
 * Lists the flows a handler can start as enum constants, each bound to a fixed human-readable
 * label. The constructor stores the label and description() reads it back. The constant itself
 * identifies the flow, and the label is only text.
 */
package ccv.handlers;

/**
 * The flows a handler can start. description() labels a flow's delegate; CCVTerminal appends
 * ":" and the callback id to it, so a description holds no ':'.
 */
public enum Flow {
    ABORT("Abort"),
    ABORT_ON_NEW_CONNECTION("Abort on new connection"),
    ACTIVATE_TERMINAL("Activate terminal"),
    AUTHORISATION_BY_VOICE("Authorisation by voice"),
    CALLTMS("Call TMS"),
    CARD_CIRCUITS("Card circuits"),
    CARD_DETECTION("Card detection"),
    CARD_READER_STATUS("Card reader status"),
    CARD_RESERVATION("Card reservation"),
    CHECK_PASSWORD("Check password"),
    CONFIG_DATA("Config data"),
    DIAGNOSIS("Diagnosis"),
    ELME_VERSION_INFO("Elme version info"),
    FACTORY_RESET("Factory reset"),
    FLEXO("Flexo"),
    GIFT_CARD_ACTIVATION("Gift card activation"),
    GIFT_CARD_BALANCE("Gift card balance"),
    INITIALISATION("Initialisation"),
    LOGIN("Login"),
    OAM_SERVER_APPLICATIONS("OAM server applications"),
    ONLINE_AGENT_FLEXO("Online agent Flexo"),
    PAYMENT("Payment"),
    PERFORM_PERIOD_CLOSING("Perform period closing"),
    READ_UID("Read UID"),
    RECOVER_PAYMENT("Recover payment"),
    REFUND("Refund"),
    REFUND_WITH_TOKEN("Refund with token"),
    REPEAT_LAST_PAYMENT("Repeat last payment"),
    REPEAT_LAST_SERVICE_MESSAGE("Repeat last service message"),
    RESERVATION_ADJUSTMENT("Reservation adjustment"),
    RESERVATION_ADJUSTMENT_NO_CARD_PRESENT("Reservation adjustment no card present"),
    RESET_TO_FACTORY_SETTINGS("Reset to factory settings"),
    RETRIEVE_LAST_TICKET("Retrieve last ticket"),
    SALES_AFTER_RESERVATION("Sales after reservation"),
    SERVICE_MENU("Service menu"),
    SHOW_MENU("Show menu"),
    SILENT_ABORT("Silent abort"),
    STARTUP("Startup"),
    STATUS("Status"),
    TAXFREE("Tax free"),
    TICKET_REPRINT_PERIOD_CLOSING("Ticket reprint period closing"),
    TOKEN("Token"),
    TRANSACTION_OVERVIEW("Transaction overview"),
    VOID("Void");

    /**
     * Final and set only in the constructor, so each constant's label stays the same for the life
     * of the process.
     */
    private final String description;

    Flow(String description) {
        this.description = description;
    }

    /**
     * Returns the label, not name(). Lookups by identifier must use name() or valueOf, because
     * labels differ from constant names in spacing and case; for example TAXFREE is labelled "Tax
     * free".
     */
    public String description() {
        return description;
    }
}

/*
 * Maps each OPI request type constant to the exact string the terminal uses, in both directions:
 * value() or toString() to write it, and findByValue to read it back.
 */
package eu.elnerex.mapi.core;

/**
 * OPI request types; toString and value() give the RequestType attribute as it goes over the wire.
 */
public enum RequestType {
    CARD_PAYMENT("CardPayment"),
    PAYMENT_REFUND("PaymentRefund"),
    PAYMENT_REVERSAL("PaymentReversal"),
    CARD_PRE_AUTHORISATION("CardPreAuthorisation"),
    CARD_FINANCIAL_ADVICE("CardFinancialAdvice"),
    ABORT_REQUEST("AbortRequest"),
    TICKET_REPRINT("TicketReprint"),
    REPEAT_LAST_MESSAGE("RepeatLastMessage"),
    CARD_READ("CardRead"),
    ADMINISTRATION("Administration"),
    CHECK_PASSWORD("CheckPassword"),
    ELME_VERSION_INFO("ElmeVersionInfo"),
    FACTORY_RESET("FactoryReset"),
    GET_STATUS("GetStatus"),
    INITIALISATION("Initialisation"),
    LOGIN("Login"),
    MENU("Menu"),
    ONLINE_AGENT("OnlineAgent"),
    RECONCILIATION("Reconciliation"),
    RECONCILIATION_WITH_CLOSURE("ReconciliationWithClosure"),
    TICKET_REPRINT_RECONCILIATION_WITH_CLOSURE("TicketReprintReconciliationWithClosure"),
    SERVICE_MENU("ServiceMenu"),
    SHOW_SALES("ShowSales"),
    STATUS_QUERY("StatusQuery"),
    DIAGNOSIS("Diagnosis");

    /**
     * Because toString is overridden, string concatenation and String.valueOf give this wire form,
     * so CARD_PAYMENT becomes CardPayment, while name() still gives the constant name.
     */
    private final String value;

    RequestType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /** The value as the terminal writes it; null when no constant has it. */
    public static RequestType findByValue(String value) {
        // Scans all 25 constants, calling case-sensitive equals on each constant's value, so a
        // null or differently cased argument matches nothing and yields null.
        for (RequestType v : values()) {
            if (v.value.equals(value)) {
                return v;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }
}

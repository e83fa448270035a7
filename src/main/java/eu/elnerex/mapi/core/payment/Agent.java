package eu.elnerex.mapi.core.payment;

/**
 * The online agent a terminal command is sent to.
 */
public enum Agent {
    TAX_FREE("TaxFree");

    private final String description;

    Agent(String description) {
        this.description = description;
    }

    public String description() {
        return description;
    }
}

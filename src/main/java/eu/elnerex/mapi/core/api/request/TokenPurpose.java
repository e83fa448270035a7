package eu.elnerex.mapi.core.api.request;

/**
 * What a card token is for.
 */
public enum TokenPurpose {
    TRACKING("Tracking"),
    RESERVATION("Reservation"),
    LOYALTY("Loyalty");

    private final String value;

    TokenPurpose(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /** The value as the terminal writes it; null when no constant has it. TokenItem reads its raw attribute through it. */
    public static TokenPurpose byValue(String value) {
        for (TokenPurpose v : values()) {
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

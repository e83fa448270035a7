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

    /** The value as the terminal writes it; null when no constant has it. */
    public static TokenPurpose findByValue(String value) {
        for (TokenPurpose v : values()) {
            if (v.value.equals(value)) {
                return v;
            }
        }
        return null;
    }

    /** Same as findByValue; TokenItem reads its raw attribute through it. */
    public static TokenPurpose byValue(String value) {
        return findByValue(value);
    }

    @Override
    public String toString() {
        return value;
    }
}

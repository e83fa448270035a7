package eu.elnerex.mapi.core.api;

/**
 * The password level a terminal password grants.
 */
public enum PasswordLevel {
    MERCHANT("Merchant"),
    SERVICE("Service"),
    UNKNOWN("Unknown");

    private final String value;

    PasswordLevel(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /** The value as the terminal writes it; null when no constant has it. */
    public static PasswordLevel findByValue(String value) {
        for (PasswordLevel v : values()) {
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

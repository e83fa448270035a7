package eu.elnerex.mapi.core.api;

/**
 * The outcome of a terminal password check.
 */
public enum PasswordCheck {
    VALID("Valid"),
    INVALID("Invalid"),
    UNKNOWN("Unknown");

    private final String value;

    PasswordCheck(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /** The value as the terminal writes it; null when no constant has it. */
    public static PasswordCheck findByValue(String value) {
        for (PasswordCheck v : values()) {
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

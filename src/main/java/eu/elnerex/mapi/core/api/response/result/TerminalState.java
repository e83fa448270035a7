package eu.elnerex.mapi.core.api.response.result;

/**
 * The state the terminal reports itself in.
 */
public enum TerminalState {
    ACTIVE, INACTIVE, BUSY;

    /** The state named by value, case aside; null for none. */
    public static TerminalState findByValue(String value) {
        for (TerminalState v : values()) {
            if (v.name().equalsIgnoreCase(value)) {
                return v;
            }
        }
        return null;
    }
}

package eu.elnerex.mapi.core.api.response.result;

/**
 * The state of one of the terminal's card readers.
 */
public enum ReaderStatus {
    AVAILABLE, UNAVAILABLE, UNKNOWN;

    public static ReaderStatus findByValue(String value) {
        for (ReaderStatus v : values()) {
            if (v.name().equalsIgnoreCase(value)) {
                return v;
            }
        }
        return UNKNOWN;
    }
}

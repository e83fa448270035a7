package eu.elnerex.mapi.core.api.response.result;

import java.util.Optional;

/**
 * The state of the terminal's own printer as its status answer gives it.
 */
public enum PrinterStatusType {
    AVAILABLE, UNAVAILABLE, PAPER_LOW, PAPER_EMPTY, UNKNOWN;

    /** Matches the name without regard to case or underscores; UNKNOWN for anything else. */
    public static Optional<PrinterStatusType> findByValue(String value) {
        for (PrinterStatusType v : values()) {
            if (v.name().replace("_", "").equalsIgnoreCase(value == null ? "" : value.replace("_", ""))) {
                return Optional.of(v);
            }
        }
        return Optional.of(UNKNOWN);
    }
}

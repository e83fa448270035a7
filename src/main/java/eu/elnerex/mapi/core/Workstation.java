package eu.elnerex.mapi.core;

/**
 * The WorkstationID the POS gives itself in its requests.
 */
public final class Workstation {

    public static final String DEFAULT_ID = "POS";

    private Workstation() {
    }

    /** The configured id, or DEFAULT_ID when none is set. */
    public static String id(String workstationId) {
        return workstationId == null || workstationId.trim().isEmpty() ? DEFAULT_ID : workstationId;
    }
}

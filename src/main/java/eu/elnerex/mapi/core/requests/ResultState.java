package eu.elnerex.mapi.core.requests;

/**
 * The overall result of a terminal request; toString is the OverallResult attribute as it goes over the wire.
 */
public enum ResultState {
    SUCCESS("Success"),
    FAILURE("Failure"),
    ABORTED("Aborted"),
    BUSY("Busy"),
    DEVICE_UNAVAILABLE("DeviceUnavailable"),
    TIMED_OUT("TimedOut"),
    PRINT_LAST_TICKET("PrintLastTicket"),
    LOGGED_OUT("LoggedOut"),
    PARTIAL_FAILURE("PartialFailure"),
    FORMAT_ERROR("FormatError"),
    PARSING_ERROR("ParsingError"),
    VALIDATION_ERROR("ValidationError"),
    MISSING_MANDATORY_DATA("MissingMandatoryData");

    private final String value;

    ResultState(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }


    /** The constant of that name or wire value; null when none has it. */
    public static ResultState from(String value) {
        for (ResultState v : values()) {
            if (v.name().equals(value) || v.value.equals(value)) {
                return v;
            }
        }
        return null;
    }

    public static ResultState from(ResultState value) {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}

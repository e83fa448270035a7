// Stand-in for the TSE SDK com.dravozo.wormapi (a device SDK, not served): an error the unit reports.
package com.dravozo.wormapi;

public class WormException extends RuntimeException {
    private final WormError error;

    public WormException(String message) {
        this(WormError.WORM_ERROR_UNKNOWN, message);
    }

    public WormException(WormError error) {
        this(error, error.name());
    }

    WormException(WormError error, String message) {
        super(message);
        this.error = error;
    }

    public WormError error() {
        return error;
    }
}

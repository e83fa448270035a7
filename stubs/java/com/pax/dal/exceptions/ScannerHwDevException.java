// Stand-in for the PAX NeptuneLite SDK (a device SDK, not served): only the members the app calls.
package com.pax.dal.exceptions;

/** A device error with its error code. */
public class ScannerHwDevException extends Exception {
    private final int errCode;

    public ScannerHwDevException(String message) {
        this(0, message);
    }

    public ScannerHwDevException(int errCode, String message) {
        super(message);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}

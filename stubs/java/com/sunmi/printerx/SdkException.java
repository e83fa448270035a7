// Stand-in for Sunmi's printerx SDK (a device SDK, not served).
package com.sunmi.printerx;

public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}

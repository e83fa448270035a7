// Stand-in for the TSE SDK com.dravozo.wormapi (a device SDK, not served): the unit's storage is not
// where it was looked for (no TSE_INFO.DAT at the path).
package com.dravozo.wormapi;

public class WormCardNeedsRemountException extends WormException {
    public WormCardNeedsRemountException(String path) {
        super(WormError.WORM_ERROR_UNKNOWN, "No TSE found at " + path + ": the card needs a remount");
    }
}

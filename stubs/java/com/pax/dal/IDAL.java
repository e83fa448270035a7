// Stand-in for the PAX NeptuneLite SDK (a device SDK, not served): only the members the app calls.
package com.pax.dal;

/** The device access layer. */
public interface IDAL {
    IScannerHw getScannerHw();

    ISys getSys();

    IScanCodec getScanCodec();

    IDalCommManager getCommManager();

    IDeviceInfo getDeviceInfo();

    IKeyBoard getKeyBoard();

    IPrinter getPrinter();
}

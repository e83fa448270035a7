// Stand-in for Sunmi's printer service client library (a device library, not served): the
// built-in printer service, printing into the device stand-in's files.
package com.sunmi.peripheral.printer;

public interface SunmiPrinterService {
    void printerInit(InnerResultCallback callback);

    void sendRAWData(byte[] data, InnerResultCallback callback);

    void openDrawer(InnerResultCallback callback);
}

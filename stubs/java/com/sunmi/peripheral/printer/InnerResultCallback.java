// Stand-in for Sunmi's printer service client library (a device library, not served).
package com.sunmi.peripheral.printer;

public abstract class InnerResultCallback {
    public abstract void onRunResult(boolean isSuccess);

    public abstract void onRaiseException(int code, String msg);
}

// Stand-in for Sunmi's printerx SDK (a device SDK, not served).
package com.sunmi.printerx.api;

import android.os.RemoteException;

public abstract class PrintResult {
    public abstract void onResult(int resultCode, String message) throws RemoteException;
}

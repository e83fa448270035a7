// Stand-in for Sunmi's printer service client library (a device library, not served): binds the
// device's built-in printer service.
package com.sunmi.peripheral.printer;

import android.content.Context;
import com.sunmi.printerx.SunmiDevice;

public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) {
        Context app = context.getApplicationContext();
        // Here onConnected runs synchronously inside bindService, before it returns true, while
        // Sunmi's manager binds an Android service and reports the connection later.
        callback.onConnected(new SunmiPrinterService() {
            @Override
            public void printerInit(InnerResultCallback cb) {
                if (cb != null) cb.onRunResult(true);
            }

            @Override
            public void sendRAWData(byte[] data, InnerResultCallback cb) {
                try {
                    SunmiDevice.print(app, data);
                    if (cb != null) cb.onRunResult(true);
                } catch (Exception e) {
                    if (cb != null) cb.onRaiseException(-1, e.getMessage());
                }
            }

            @Override
            public void openDrawer(InnerResultCallback cb) {
                try {
                    SunmiDevice.kickCashDrawer(app);
                    if (cb != null) cb.onRunResult(true);
                } catch (Exception e) {
                    if (cb != null) cb.onRaiseException(-1, e.getMessage());
                }
            }
        });
        return true;
    }
}

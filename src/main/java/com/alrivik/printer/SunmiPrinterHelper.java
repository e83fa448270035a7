/*
 * Holds one process-wide link to Sunmi's built-in printer service. initSunmiPrinterService binds
 * asynchronously, and its callback stores the service on connect and clears it on disconnect. The
 * print, raw-data and cash-drawer calls forward to that service with one shared callback that only
 * logs the outcome. A call made before the bind completes, or after a disconnect, throws
 * IllegalStateException and does not reach the printer.
 */
package com.alrivik.printer;

import android.content.Context;
import android.util.Log;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

/**
 * Wraps Sunmi's built-in printer service, used when the printerx SDK reports no printer.
 */
public class SunmiPrinterHelper {
    private static final String TAG = "SunmiPrinterHelper";
    private static final SunmiPrinterHelper INSTANCE = new SunmiPrinterHelper();

    private SunmiPrinterService sunmiPrinterService;

    public static SunmiPrinterHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Shared by every call. Results and printer errors are only logged, so callers of these
     * methods never learn whether the printer succeeded.
     */
    private final InnerResultCallback logResult = new InnerResultCallback() {
        @Override
        public void onRunResult(boolean isSuccess) {
            Log.d(TAG, "result: " + isSuccess);
        }

        @Override
        public void onRaiseException(int code, String msg) {
            Log.w(TAG, "printer error " + code + ": " + msg);
        }
    };

    /** Binds the printer service; the service is kept once it connects. */
    public void initSunmiPrinterService(Context context) {
        // Returns before onConnected fires, so a print called right after it can still throw.
        InnerPrinterManager.getInstance().bindService(context, new InnerPrinterCallback() {
            @Override
            protected void onConnected(SunmiPrinterService service) {
                sunmiPrinterService = service;
            }

            @Override
            protected void onDisconnected() {
                sunmiPrinterService = null;
            }
        });
    }

    public void initPrinter() {
        service().printerInit(logResult);
    }

    public void sendRawData(byte[] data) {
        service().sendRAWData(data, logResult);
    }

    public void openCashBox() {
        service().openDrawer(logResult);
    }

    /**
     * Every public printer method goes through this one null check.
     */
    private SunmiPrinterService service() {
        if (sunmiPrinterService == null) throw new IllegalStateException("Sunmi printer service is not connected");
        return sunmiPrinterService;
    }
}

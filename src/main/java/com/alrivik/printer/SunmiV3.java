/*
 * Keeps the printerx SDK's default printer in a static field that other classes read. initPrinter
 * asks PrinterSdk for printers and stores the printer passed to onDefPrinter. The list given to
 * onPrinters is ignored, and an SdkException is only printed, leaving selectPrinter unchanged.
 */
package com.alrivik.printer;

import android.content.Context;

import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.SdkException;

import java.util.List;

public class SunmiV3 {

    /**
     * Default printer reported by the printerx SDK, set in initPrinter
     */
    public static PrinterSdk.Printer selectPrinter;

    public SunmiV3() {
    }

    public static void initPrinter(Context context) {
        try {
            PrinterSdk.getInstance().getPrinter(context,
                    new PrinterSdk.PrinterListen() {

                        @Override
                        public void onDefPrinter(PrinterSdk.Printer printer) {
                            selectPrinter = printer;
                        }

                        @Override
                        public void onPrinters(List<PrinterSdk.Printer> printers) {

                        }
                    });
        } catch (SdkException e) {
            e.printStackTrace();
        }
    }

    public void printRaw() {
    }
}

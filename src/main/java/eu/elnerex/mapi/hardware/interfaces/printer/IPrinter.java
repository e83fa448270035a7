/*
 * Prints bitmaps either asynchronously with a listener or by blocking. Callers can also register
 * callbacks for printer status updates.
 */
package eu.elnerex.mapi.hardware.interfaces.printer;

import android.graphics.Bitmap;
import android.os.Handler;
import eu.elnerex.mapi.hardware.implementations.printer.PrinterStatusListener;

/**
 * A receipt printer.
 */
public interface IPrinter {
    void registerPrinterCallback(IPrinterCallback callback);

    /**
     * This overload takes a Handler, which sets the thread the callback runs on.
     */
    void registerPrinterCallback(Handler callbackHandler, IPrinterCallback callback);

    void unregisterPrinterCallback(IPrinterCallback callback);

    /**
     * This overload reports the outcome through the listener instead of returning a status.
     */
    void printBitmap(Bitmap bitmap, PrinterStatusListener printerStatusListener);

    /** Prints and waits for the outcome. */
    EPrinterStatus printBitmap(Bitmap bitmap);

    EPrinterStatus getStatus();

    int getPrinterWidth();

    interface IPrinterCallback {
        void onStatusUpdate(EPrinterStatus status);
    }
}

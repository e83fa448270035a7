/*
 * Declares the hardware calls the app makes: two ways to start a barcode scan, one to stop it, and
 * two ways to print. No method returns a result. Outcomes come back through the delegate or
 * listener passed in.
 */
package eu.elnerex.mapi.hardware;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceView;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.hardware.implementations.printer.PrinterStatusListener;
import eu.elnerex.mapi.hardware.interfaces.barcodeScanner.BarcodeScannerDelegate;

/**
 * What the POS hardware offers the app: barcode scans and printing.
 */
public interface HardwareService {
    void scanBarcode(int scanType, BarcodeScannerDelegate barcodeScannerDelegate, Activity activity);

    /**
     * Unlike the scanType overload, this one takes the SurfaceView to scan with.
     */
    void scanBarcode(SurfaceView surfaceView, BarcodeScannerDelegate barcodeScannerDelegate, Activity activity);

    void stopScanBarcode();

    void printPaymentReceipt(PaymentReceipt paymentReceipt, PrinterStatusListener printerStatusListener, Context context);

    void printBitmap(Bitmap bitmap, PrinterStatusListener printerStatusListener, Context context);
}

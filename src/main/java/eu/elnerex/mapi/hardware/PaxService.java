/*
 * Carries out barcode scanning, receipt and bitmap printing, and reboot by delegating to modules
 * obtained from a ModuleManager. Each scan or print call builds a new ModuleManager from the
 * supplied activity or context. It then checks that the module exists, casts it to the Pax module
 * class, initializes it and starts the operation. A missing module is reported to the caller's
 * delegate or listener as MODULE_DOES_NOT_EXISTS. The scanner module and delegate from the latest
 * scan stay in fields, so stopScanBarcode only works after a scanBarcode call.
 */
package eu.elnerex.mapi.hardware;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceView;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.hardware.implementations.ModuleManager;
import eu.elnerex.mapi.hardware.implementations.ModuleType;
import eu.elnerex.mapi.hardware.implementations.PaymentReceiptBitmapGenerator;
import eu.elnerex.mapi.hardware.implementations.barcodeScanner.PaxBarcodeScannerModule;
import eu.elnerex.mapi.hardware.implementations.factory.PaxFactory;
import eu.elnerex.mapi.hardware.implementations.printer.PaxPrinterModule;
import eu.elnerex.mapi.hardware.implementations.printer.PrinterStatusListener;
import eu.elnerex.mapi.hardware.interfaces.IModuleManager;
import eu.elnerex.mapi.hardware.interfaces.barcodeScanner.BarcodeScannerDelegate;

public class PaxService implements HardwareService {
    private IModuleManager moduleManager;
    private PaxBarcodeScannerModule barcodeScannerModule;
    private BarcodeScannerDelegate barcodeScannerDelegate;


    @Override
    public void scanBarcode(int scanType, BarcodeScannerDelegate barcodeScannerDelegate, Activity activity) {
        this.moduleManager = new ModuleManager(activity);
        this.barcodeScannerDelegate = barcodeScannerDelegate;

        if (moduleManager.existsModule(ModuleType.BARCODE_SCANNER)) {
            // The cast requires the factory on this device to return a PaxBarcodeScannerModule for
            // BARCODE_SCANNER; any other module class throws ClassCastException here.
            barcodeScannerModule = (PaxBarcodeScannerModule) moduleManager.module(ModuleType.BARCODE_SCANNER);
            barcodeScannerModule.setBarcodeScannerDelegate(barcodeScannerDelegate);
            // initialize must run before startBarcodeScanner; scanType is passed through
            // unchanged.
            barcodeScannerModule.initialize();
            barcodeScannerModule.startBarcodeScanner(scanType);
        } else {
            barcodeScannerDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.MODULE_DOES_NOT_EXISTS));
        }
    }

    @Override
    public void scanBarcode(SurfaceView surfaceView, BarcodeScannerDelegate barcodeScannerDelegate, Activity activity) {
        this.moduleManager = new ModuleManager(activity);
        this.barcodeScannerDelegate = barcodeScannerDelegate;

        if (moduleManager.existsModule(ModuleType.CAMERA)) {
            // This camera variant looks up the CAMERA module but casts it to the same scanner
            // class, then renders into the given SurfaceView.
            barcodeScannerModule = (PaxBarcodeScannerModule) moduleManager.module(ModuleType.CAMERA);
            barcodeScannerModule.setBarcodeScannerDelegate(barcodeScannerDelegate);
            barcodeScannerModule.initialize();
            barcodeScannerModule.startBarcodeScanner(surfaceView);
        } else {
            barcodeScannerDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.MODULE_DOES_NOT_EXISTS));
        }
    }

    @Override
    public void stopScanBarcode() {
        // Depends on barcodeScannerModule and barcodeScannerDelegate being set by an earlier
        // scanBarcode that found a module; before any such call the field is null.
        if (barcodeScannerModule.isInitialized()) {
            barcodeScannerModule.stopBarcodeScanner();
        } else {
            barcodeScannerDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.STOPPING_BARCODE_SCANNER_FAILED));
        }
    }

    @Override
    public void printPaymentReceipt(PaymentReceipt paymentReceipt, PrinterStatusListener printerStatusListener, Context context) {
        // A null receipt, a null line list and an empty list are all reported as
        // PRINTING_RECEIPT_NULL_OR_EMPTY without touching the printer. Otherwise the receipt is
        // rendered to a bitmap and printed through printBitmap.
        if (paymentReceipt == null || paymentReceipt.formattedTextLines() == null || paymentReceipt.formattedTextLines().size() == 0) {
            printerStatusListener.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.PRINTING_RECEIPT_NULL_OR_EMPTY));
        } else {
            printBitmap(PaymentReceiptBitmapGenerator.generateReceiptBitmap(paymentReceipt, context), printerStatusListener, context);
        }
    }

    @Override
    public void printBitmap(Bitmap bitmap, PrinterStatusListener printerStatusListener, Context context) {
        this.moduleManager = new ModuleManager(context);
        if (moduleManager.existsModule(ModuleType.PRINTER)) {
            // Same cast requirement as for scanning. The printer is initialized before printing,
            // and the result is reported only through printerStatusListener.
            PaxPrinterModule printerModule = (PaxPrinterModule) moduleManager.module(ModuleType.PRINTER);
            printerModule.initialize();
            printerModule.printBitmap(bitmap, printerStatusListener);
        } else {
            printerStatusListener.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.MODULE_DOES_NOT_EXISTS));
        }
    }

    public void reboot(Context context) {
        PaxFactory paxFactory = new PaxFactory(context);
        // Uses a fresh PaxFactory. The reboot is skipped silently when the idal or its sys object
        // is null, and exceptions from it are only logged, never propagated.
        if (paxFactory.getIdal() != null && paxFactory.getIdal().getSys() != null) {
            try {
                paxFactory.getIdal().getSys().reboot();
            } catch (Exception e) {
                MPALogging.log("Error during reboot", e);
            }
        }
    }

}

package eu.elnerex.mapi.hardware.interfaces.barcodeScanner;

import android.view.SurfaceView;

/**
 * A barcode scanner: the hardware reader or the camera.
 */
public interface BarcodeScanner {
    void initialize();

    void startBarcodeScanner(int maxScanTime);

    void startBarcodeScanner(SurfaceView surfaceView);

    void stopBarcodeScanner();
}

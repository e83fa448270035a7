package eu.elnerex.mapi.hardware.interfaces.barcodeScanner;

import eu.elnerex.mapi.core.api.response.result.Error;

/**
 * Receives a scanned barcode or the error that stopped the scan.
 */
public interface BarcodeScannerDelegate {
    void onSuccess(String barcode);

    void onError(Error error);
}

// Stand-in for the TSE SDK com.dravozo.wormapi (a device SDK, not served): finds the TSE for an app,
// a USB TSE when one is attached (through WormStoreUsbCreator), else the stand-in's built-in unit
// under <filesDir>/tse, which plays the card that holds TSE_INFO.DAT.
package com.dravozo.wormapi;

import android.content.Context;

import com.dravozo.wormapi.usb.WormStoreUsbCreator;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class WormStoreAndroidCompat {
    private WormStoreAndroidCompat() {
    }

    public static WormStore createWormStore(Context context) {
        Future<WormStore> usb = WormStoreUsbCreator.getUSBWormStore(context.getApplicationContext());
        if (usb != null) {
            try {
                return usb.get();
            } catch (ExecutionException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new WormException(e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new WormException("Interrupted while opening the USB TSE");
            }
        }
        File card = new File(context.getFilesDir(), "tse");
        try {
            card.mkdirs();
            new File(card, "TSE_INFO.DAT").createNewFile();
        } catch (IOException e) {
            throw new WormCardNeedsRemountException(card.getPath());
        }
        return new WormStore(card.getPath());
    }
}

// Stand-in for the TSE SDK com.dravozo.wormapi (a device SDK, not served): a USB TSE is taken to be a
// mass-storage device whose product name says TSE.
package com.dravozo.wormapi.usb.internal;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

public final class TSEConstants {
    private TSEConstants() {
    }

    public static boolean isTSEDevice(UsbDevice usbDevice) {
        String product = usbDevice.getProductName();
        if (product == null || !product.contains("TSE")) {
            return false;
        }
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                return true;
            }
        }
        return false;
    }
}

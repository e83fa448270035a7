// Stand-in for the TSE SDK com.dravozo.wormapi (a device SDK, not served): opens a store on a USB TSE.
package com.dravozo.wormapi;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public interface WormStoreUsbFactory {
    WormStore createWormStoreUsb(UsbDevice usbDevice, UsbManager usbManager);
}

// Stand-in for the TSE SDK com.dravozo.wormapi (a device SDK, not served): opens the USB device and
// keeps the unit's state under its device name.
package com.dravozo.wormapi;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

public class DefaultWormStoreUsbFactory implements WormStoreUsbFactory {
    @Override
    public WormStore createWormStoreUsb(UsbDevice usbDevice, UsbManager usbManager) {
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            throw new WormException("Cant open USB TSE " + usbDevice.getDeviceName());
        }
        return new WormStore(TseUnit.at("usb:" + usbDevice.getDeviceName()));
    }
}

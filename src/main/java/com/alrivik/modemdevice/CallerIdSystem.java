/*
 * Creates one controller for each of two modem device types, sharing the given UsbManager and
 * context, and initialises each. Stop asks each to close the device path it has open.
 */
package com.alrivik.modemdevice;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.alrivik.modemdevice.artech.ArtechDeviceController;
import com.alrivik.modemdevice.usrobotics.USRoboticsController;

public class CallerIdSystem {

    static ArtechDeviceController artechDeviceController;
    static USRoboticsController usroboticsController;

    public static void setup(Context context, UsbManager usbManager) {
        usroboticsController = new USRoboticsController(usbManager, context);
        usroboticsController.init();
        artechDeviceController = new ArtechDeviceController(usbManager, context);
        artechDeviceController.init();
    }

    public static void stop() {
        // Each close has its own catch, so an exception from the first controller, including a
        // null one when setup never ran, does not keep the second from closing.
        try {
            usroboticsController.tryCloseDevice(usroboticsController.openingUsbDevicePath);
        } catch (Exception e) {}
        try {
            artechDeviceController.tryCloseDevice(artechDeviceController.openingUsbDevicePath);
        } catch (Exception e) {}
    }
}

/*
 * Turns each newly opened USB connection into a modem device and registers it under the device
 * name. Everything the device reads goes to the server as UTF-8 text under the send-data event.
 */
package com.alrivik.modemdevice.usrobotics;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.alrivik.modemdevice.base.BaseModemDeviceController;
import com.alrivik.utils.ServerManager;

import java.nio.charset.StandardCharsets;

public class USRoboticsController extends BaseModemDeviceController {

    public static final String EVENT_PREFIX = "usrobotics-";

    public USRoboticsController(UsbManager usbManager, Context context) {
        super(usbManager, context, EVENT_PREFIX);
    }

    @Override
    protected void onUsbDeviceOpened(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection) {
        String deviceName = usbDevice.getDeviceName();
        USRoboticsDevice device = new USRoboticsDevice(usbDevice, usbDeviceConnection);

        // Called before the put, while the map still holds any earlier device stored under this
        // name.
        tryCloseDevice(deviceName);
        modemDeviceMap.put(deviceName, device);

        // Must be set before open(), because the read thread calls this callback with no null
        // check.
        device.setUsbReadCallback(bytes -> ServerManager.sendMessage(EVENT_SEND_DATA, new String(bytes, StandardCharsets.UTF_8)));

        device.open();
    }
}

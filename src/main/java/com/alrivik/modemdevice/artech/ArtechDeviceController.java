/*
 * Watches for the USB device with vendor 50635 and product 2 and keeps one UsbController alive
 * while it is present. When the base class reports an opened device, this records it, checks
 * whether a matching device is already attached, registers for attach and detach broadcasts, and
 * creates the controller if none exists. An attach broadcast for the same IDs recreates a missing
 * controller. Detaching the recorded device stops the controller, clears the device and
 * unregisters the receiver. The handler passed to UsbController drops the controller when it
 * reports no device found.
 */
package com.alrivik.modemdevice.artech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.alrivik.modemdevice.base.BaseModemDeviceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArtechDeviceController extends BaseModemDeviceController {

    public static final String EVENT_PREFIX = "artech-";
    private UsbController usbController;
    private final List<DeviceID> deviceIds = new ArrayList<>();
    private UsbDevice currentDevice;
    private final Context context;

    public ArtechDeviceController(UsbManager usbManager, Context context) {
        super(usbManager, context, EVENT_PREFIX);
        this.context = context;
    }

    @Override
    protected void onUsbDeviceOpened(UsbDevice device, UsbDeviceConnection deviceConnection) {
        // Stored so tryCloseDevice acts only when the detached path matches this device.
        currentDevice = device;

        // check whether device is detected previously and register to receive usb event
        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // Several matches only repeat setDeviceConnect(true), which rebuilds the ID list but
        // creates a controller only when none exists.
        if (deviceList != null) {
            for (UsbDevice usbDevice : deviceList.values()) {
                if (usbDevice.getVendorId() == 50635 && usbDevice.getProductId() == 2) {
                    setDeviceConnect(true);
                }
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // On Android 14 and later, apps targeting API 34 must pass an export flag when registering
        // receivers at runtime; RECEIVER_EXPORTED lets system USB broadcasts arrive.
        if (Build.VERSION.SDK_INT >= 34 && this.context.getApplicationInfo().targetSdkVersion >= 34) {
            this.context.registerReceiver(usbEventReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.context.registerReceiver(usbEventReceiver, filter);
        }

        // The controller keeps this list instance, so it is cleared and refilled rather than
        // replaced.
        deviceIds.clear();
        deviceIds.add(new DeviceID(50635, 2));
        if (usbController == null) {
            usbController = new UsbController(context, mConnectionHandler, deviceIds);
        }
    }

    private final BroadcastReceiver usbEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) { // usb device attached
                UsbDevice connectedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (connectedDevice != null && connectedDevice.getVendorId() == 50635 && connectedDevice.getProductId() == 2) {
                    setDeviceConnect(true);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) { // usb device detached
                UsbDevice disconnectedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (disconnectedDevice != null) {
                    tryCloseDevice(disconnectedDevice.getDeviceName());
                }
            }
        }
    };

    @Override
    public void tryCloseDevice(String usbDevicePath) {
        // The path comes from a detach broadcast or from the caller; any other path is ignored.
        if (currentDevice != null && usbDevicePath.equals(currentDevice.getDeviceName())) {
            setDeviceConnect(false);
            currentDevice = null;
            try {
                // The receiver is registered again only on the next device open, so broadcasts
                // after this point are not seen until then. The catch covers unregistering a
                // receiver that is not registered.
                context.unregisterReceiver(usbEventReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True ensures a controller exists for the fixed IDs. False stops it and sets the field to
     * null, so the next connect builds a fresh one.
     */
    private void setDeviceConnect(boolean connect) {
        if (connect) {
            deviceIds.clear();
            deviceIds.add(new DeviceID(50635, 2));
            if (usbController == null) {
                usbController = new UsbController(context, mConnectionHandler, deviceIds);
            }
        } else {
            if (usbController != null) {
                usbController.stop();
                usbController = null;
            }
        }
    }

    private final IUsbConnectionHandler mConnectionHandler = new IUsbConnectionHandler() {
        @Override
        public void onUsbStopped() {
        }

        @Override
        public void onErrorLooperRunningAlready() {
        }

        @Override
        public void onDeviceNotFound() {
            // Clearing the reference lets a later attach broadcast or device open create a new
            // controller.
            if (usbController != null) {
                usbController.stop();
                usbController = null;
            }
        }
    };
}

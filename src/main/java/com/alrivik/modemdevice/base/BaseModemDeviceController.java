/*
 * Base for controllers that own USB modems. init() tries every device already attached, then
 * registers a receiver: attach events take the same open path, and detach events close by device
 * name. tryOpenDevice opens a connection only for devices the app has permission for and lets the
 * subclass's onUsbDeviceOpened take it. A RuntimeException from that method means the device is
 * rejected, and its connection is closed. Detach closes only devices that a subclass has put into
 * modemDeviceMap under their getDeviceName() path.
 */
package com.alrivik.modemdevice.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the attached USB modems, opens each one the app may use and hands it to the controller;
 * a modem attached later is opened the same way, and a detached one is closed. Data from a modem
 * goes to the page as the event {@code <prefix>send-data}.
 */
public abstract class BaseModemDeviceController {
    private static final String TAG = "ModemDeviceController";

    public final String EVENT_SEND_DATA;
    protected final UsbManager usbManager;
    /**
     * Keyed by UsbDevice.getDeviceName(). tryCloseDevice removes the entry and closes it.
     */
    protected final Map<String, BaseModemDevice> modemDeviceMap = new ConcurrentHashMap<>();
    /**
     * Set only after onUsbDeviceOpened returns normally; nothing in this class clears it, even on
     * detach.
     */
    public String openingUsbDevicePath;
    private final Context appContext;

    public BaseModemDeviceController(UsbManager usbManager, Context context, String prefix) {
        this.usbManager = usbManager;
        this.appContext = context;
        this.EVENT_SEND_DATA = prefix + "send-data";
    }

    public void init() {
        // Devices without permission are skipped silently. This class never requests permission,
        // so such a device is opened only if a later attach finds permission granted.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            tryOpenDevice(device);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 a runtime receiver is registered with an explicit export flag. Exported lets
        // the system's USB broadcasts reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(usbReceiver, filter);
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // A broadcast without the device extra is ignored.
            if (device == null) return;
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                tryOpenDevice(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                tryCloseDevice(device.getDeviceName());
            }
        }
    };

    /** Opens a device the app has permission for and hands it to the controller. */
    protected void tryOpenDevice(UsbDevice device) {
        if (!usbManager.hasPermission(device)) return;
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) return;
        try {
            onUsbDeviceOpened(device, connection);
            // Set only on success, so a device the subclass rejected never becomes the opening
            // path.
            openingUsbDevicePath = device.getDeviceName();
        } catch (RuntimeException e) {
            Log.d(TAG, "not a modem for this controller: " + device.getDeviceName() + " " + e);
            connection.close();
        }
    }

    protected abstract void onUsbDeviceOpened(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection);

    public void tryCloseDevice(String usbDevicePath) {
        // A null path and a path not in the map both do nothing, so detaching a device this
        // controller never took has no effect.
        if (usbDevicePath == null) return;
        BaseModemDevice device = modemDeviceMap.remove(usbDevicePath);
        if (device != null) device.close();
    }
}

/*
 * Connects to the first attached USB device that matches one of the given vendor and product id
 * pairs, and sends what it reads to the page. The constructor searches for and opens the device at
 * once. On success a dedicated thread claims interface 0, polls its IN endpoint and forwards each
 * read as UTF-8 text through ServerManager. If no device is found or it can't be opened, the
 * handler gets onDeviceNotFound. stop() sets a flag that the loop checks between reads, then waits
 * up to a second for the thread to release the interface and report onUsbStopped.
 */
package com.alrivik.modemdevice.artech;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.alrivik.utils.ServerManager;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Reads the Artech caller-ID box: finds the first attached device whose VID and PID are listed,
 * claims its interface and sends each chunk it reports to the page as the event
 * {@code artech-send-data}, until stop().
 */
public class UsbController {
    private static final String EVENT_SEND_DATA = ArtechDeviceController.EVENT_PREFIX + "send-data";

    private final UsbManager usbManager;
    private final IUsbConnectionHandler connectionHandler;
    private final List<DeviceID> deviceIds;
    /**
     * volatile because stop() writes it from a thread other than the read loop that reads it.
     */
    private volatile boolean stopped;
    private Thread readThread;

    public UsbController(Context context, IUsbConnectionHandler connectionHandler, List<DeviceID> deviceIds) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.connectionHandler = connectionHandler;
        this.deviceIds = deviceIds;
        start();
    }

    private void start() {
        if (readThread != null) {
            connectionHandler.onErrorLooperRunningAlready();
            return;
        }
        UsbDevice device = findDevice();
        // openDevice returns null when the device can't be opened, and that case takes the same
        // not-found path as a missing device.
        UsbDeviceConnection connection = device == null ? null : usbManager.openDevice(device);
        if (connection == null) {
            // Reported after the constructor returns, so the handler sees the controller it drops.
            new Handler(Looper.getMainLooper()).post(connectionHandler::onDeviceNotFound);
            return;
        }
        // The device and connection are passed to the thread rather than stored, so only the read
        // thread uses and closes the connection.
        readThread = new Thread(() -> readLoop(device, connection), "artech-usb");
        readThread.start();
    }

    private UsbDevice findDevice() {
        // The first match wins: devices in the order getDeviceList yields them, then ids in list
        // order. An empty deviceIds list always gives null.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (DeviceID id : deviceIds) {
                if (device.getVendorId() == id.VID && device.getProductId() == id.PID) return device;
            }
        }
        return null;
    }

    private void readLoop(UsbDevice device, UsbDeviceConnection connection) {
        UsbInterface usbInterface = device.getInterface(0);
        UsbEndpoint in = null;
        // Keeps the last IN endpoint found on interface 0. OUT endpoints are ignored because
        // nothing is written to the device.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) in = usbInterface.getEndpoint(i);
        }
        // Unlike the failure in start(), these failures are reported on the read thread, not
        // posted to the main looper.
        if (in == null || !connection.claimInterface(usbInterface, true)) {
            connection.close();
            connectionHandler.onDeviceNotFound();
            return;
        }
        // At most 64 bytes per read, so a longer burst from the device reaches the page as several
        // events.
        byte[] buffer = new byte[64];
        while (!stopped) {
            // The 100 ms timeout bounds how long the loop takes to notice stopped. A timeout or
            // error returns a count of zero or less, and nothing is sent.
            int n = connection.bulkTransfer(in, buffer, buffer.length, 100);
            if (n > 0) ServerManager.sendMessage(EVENT_SEND_DATA, new String(buffer, 0, n, StandardCharsets.UTF_8));
        }
        connection.releaseInterface(usbInterface);
        connection.close();
        connectionHandler.onUsbStopped();
    }

    public void stop() {
        stopped = true;
        Thread thread = readThread;
        // A stop() called on the read thread itself, for example from a handler callback, only
        // sets the flag; joining itself would stall for the whole second. The one-second wait is
        // longer than the 100 ms read timeout, so cleanup normally finishes before stop() returns.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

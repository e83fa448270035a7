/*
 * Shadows UsbDeviceConnection so that every connection reports its claims, releases, closes and
 * bulk transfers to UsbModemStandIn, keyed by the connected device's name. attach and detach
 * update the shadow UsbManager, set the modem's plugged state and broadcast the matching USB
 * action.
 */
package com.alrivik.modemdevice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import stubs.UsbModemStandIn;

/**
 * The seam to the stand-in modems (registered in robolectric.properties, so the tests and the start
 * get it): Robolectric's UsbDeviceConnection only writes bulk data into a pipe, so a connection to a
 * stand-in's device carries its bulk transfers both ways to the stand-in. attach/detach plug a
 * stand-in in and out as the system does: listed by UsbManager (with permission) and broadcast.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowModemConnection extends ShadowUsbDeviceConnection {
    /**
     * Robolectric injects the connection this shadow stands behind.
     */
    @RealObject private UsbDeviceConnection realConnection;

    private String deviceName() {
        // mDevice is read by reflection. A connection made without a device yields a null name,
        // which is passed on as it is.
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return device == null ? null : device.getDeviceName();
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // The claim is recorded first, and Robolectric's own result is still what gets returned. A
        // subclass that overrides claimInterface, like the refusing one in CallerIdSystemTest,
        // never reaches this method.
        UsbModemStandIn.claim(deviceName(), realConnection, true);
        return super.claimInterface(intf, force);
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        UsbModemStandIn.claim(deviceName(), realConnection, false);
        return super.releaseInterface(intf);
    }

    @Implementation
    protected void close() {
        // Closing also marks the modem unclaimed, without calling Robolectric's close, so a box
        // counts as released when the app only closes its connection.
        UsbModemStandIn.claim(deviceName(), realConnection, false);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // transfer returns NOT_A_STAND_IN for a device name it does not know, and only then does
        // Robolectric's pipe-based transfer run.
        int n = UsbModemStandIn.transfer(deviceName(), endpoint, buffer, offset, length, timeout);
        return n != UsbModemStandIn.NOT_A_STAND_IN ? n : super.bulkTransfer(endpoint, buffer, offset, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // The four-argument overload goes through the same path with an offset of 0.
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    public static void attach(Context context, UsbModemStandIn modem) {
        // The true argument grants permission, so the app can open the device without asking for
        // it.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(modem.device(), true);
        // The modem is plugged in before the broadcast, so it can already answer when the
        // receivers run.
        modem.plug(true);
        broadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, modem);
    }

    public static void detach(Context context, UsbModemStandIn modem) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(modem.device());
        modem.plug(false);
        broadcast(context, UsbManager.ACTION_USB_DEVICE_DETACHED, modem);
    }

    private static void broadcast(Context context, String action, UsbModemStandIn modem) {
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, modem.device()));
        // Only on the main thread does this idle the looper, so receivers have run before attach
        // or detach returns. From another thread the broadcast waits until the main looper is
        // idled elsewhere.
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle();
    }
}

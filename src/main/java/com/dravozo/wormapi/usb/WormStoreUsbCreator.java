/*
 * Finds a USB TSE device and asynchronously obtains a WormStore for it once Android grants USB
 * permission. The static entry point scans the attached devices and returns null when there is no
 * USB service or no TSE. Otherwise it builds a creator, which registers itself for the permission
 * broadcast and then requests permission. The broadcast fills in either wormStore or exception
 * while holding this object's monitor and wakes any waiting get calls. cancel ends the wait
 * instead, so completion means a result, an exception or cancellation.
 */
package com.dravozo.wormapi.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.dravozo.wormapi.DefaultWormStoreUsbFactory;
import com.dravozo.wormapi.WormException;
import com.dravozo.wormapi.WormStore;
import com.dravozo.wormapi.WormStoreUsbFactory;
import com.dravozo.wormapi.usb.internal.TSEConstants;

import java.util.HashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Receiver that handles device detection and retrieval of implementations of {@link WormStore}
 * backed by a TSE connected via USB.
 */
public class WormStoreUsbCreator extends BroadcastReceiver implements Future<WormStore>  {

    /**
     * Uses the default {@link WormStoreUsbFactory} to retrieve instances of {@link WormStore}
     * connecting to TSE devices via USB.
     * @param applicationContext android application context
     * @return asynchronously created {@link WormStore}, or null if no USB TSE is available
     */
    public static Future<WormStore> getUSBWormStore(Context applicationContext) {
        // Same lookup as the two-argument overload, with the default factory building the store.
        return getUSBWormStore(applicationContext,new DefaultWormStoreUsbFactory());
    }

    /**
     * Uses the given {@link WormStoreUsbFactory} to retrieve instances of {@link WormStore}
     * connecting to TSE devices via USB.
     * @param applicationContext android application context
     * @return asynchronously created {@link WormStore}, or null if no USB TSE is available
     */
    public static Future<WormStore> getUSBWormStore(Context applicationContext, WormStoreUsbFactory factory) {
        // A null result here, or no TSE found, yields null instead of a Future, so callers must
        // check for null before calling get.
        final UsbManager usbManager = (UsbManager) applicationContext.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return null;
        }

        final HashMap<String, UsbDevice> connectedUSBDevices = usbManager.getDeviceList();

        final UsbDevice tseDevice = findTSEDevice(connectedUSBDevices);
        if (tseDevice == null) {
            return null;
        }
        return new WormStoreUsbCreator(applicationContext,factory,usbManager,tseDevice);
    }

    private static UsbDevice findTSEDevice(HashMap<String, UsbDevice> connectedUSBDevices) {
        // Returns the first TSE in HashMap iteration order. With two TSEs attached, which one is
        // chosen does not depend on the order in which they were plugged in.
        for (UsbDevice usbDevice : connectedUSBDevices.values()) {
            if (TSEConstants.isTSEDevice(usbDevice)) {
               return usbDevice;
            }
        }
        return null;
    }

    final private Context context;
    final private WormStoreUsbFactory factory;
    private UsbManager usbManager;
    /**
     * Read by onReceive so it does not unregister a receiver that cancel has already unregistered.
     */
    private boolean cancelled = false;

    /**
     * On completion exactly one of wormStore or exception is set. Both are written and read under
     * this object's monitor.
     */
    private WormStore wormStore = null;
    private ExecutionException exception = null;

    /**
     * The same action string is used for the PendingIntent and the IntentFilter. If the two
     * differed, the permission reply would never reach onReceive.
     */
    final static public String USB_PERMISSION = "com.dravozo.wormapi.USB_PERMISSION";
    private WormStoreUsbCreator(Context applicationContext, WormStoreUsbFactory factory, UsbManager usbManager, UsbDevice usbDevice) {
        this.context = applicationContext;
        this.factory = factory;
        this.usbManager = usbManager;
        // Mutable so the system can add the device and permission extras to the broadcast.
        int flags = PendingIntent.FLAG_MUTABLE;
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(USB_PERMISSION), flags);


        // The receiver is registered before permission is requested so the reply cannot arrive
        // unheard. If the reply were missed, get() without a timeout would wait forever.
        context.registerReceiver(this, new IntentFilter(USB_PERMISSION));
        usbManager.requestPermission(usbDevice, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (USB_PERMISSION.equals(intent.getAction())) {
            synchronized (this) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Denial is checked first, so a denied broadcast gives a SecurityException even
                // when it carries the device. A grant without a device gives a WormException.
                if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    exception = new ExecutionException(new SecurityException("Access to USB TSE denied."));
                } else if (usbDevice == null) {
                    exception = new ExecutionException(new WormException("Cant access USB TSE."));
                } else {
                    createWormStore(usbDevice);
                }
                // Wakes threads blocked in either get after the result or exception has been
                // stored.
                notifyAll();
                if (!cancelled) {
                    this.context.unregisterReceiver(this);
                }
            }
        }
    }

    private void createWormStore(UsbDevice usbDevice) {
        try {
            wormStore = factory.createWormStoreUsb(usbDevice, usbManager);
        } catch (WormException e) {
            // The exception is wrapped so get can rethrow it as the ExecutionException that Future
            // requires.
            exception = new ExecutionException(e);
        }
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        // Once a store or an exception exists, the work is finished and cancel reports failure.
        // The receiver was already unregistered by onReceive.
        if (wormStore != null || exception != null) {
            return false;
        }
        context.unregisterReceiver(this);
        cancelled = true;
        // Waiting threads are always notified.
        notifyAll();
        return true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return wormStore != null || exception != null || cancelled;
    }

    @Override
    public WormStore get() throws ExecutionException, InterruptedException {
        synchronized (this) {
            // The loop re-checks after each wakeup, including spurious ones, and exits on any of
            // the three completion states.
            while (wormStore == null && exception == null && !cancelled) {
                wait();
            }
        }
        // Cancellation is checked first, so a cancelled future throws CancellationException before
        // any stored exception is considered.
        if (cancelled) {
            throw new CancellationException();
        }
        if (exception != null) {
            throw exception;
        }
        return wormStore;
    }

    @Override
    public WormStore get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
        synchronized (this) {
            synchronized (this) {
                long start = System.nanoTime();
                while (wormStore == null && exception == null && !cancelled) {
                    long elapsed = System.nanoTime() - start;
                    // The remaining time is recomputed on every wakeup. For example, a timeout of
                    // 2 SECONDS is 2,000,000,000 ns; after 500 ms have elapsed, the next wait is
                    // 1,500,000,000 ns.
                    long remain = unit.toNanos(timeout) - elapsed;
                    if (remain < 0) {
                        throw  new TimeoutException();
                    }
                    TimeUnit.NANOSECONDS.timedWait(this, remain);
                }
            }
            if (cancelled) {
                throw new CancellationException();
            }
            if (exception != null) {
                throw exception;
            }
        }
        return wormStore;
    }
}

/*
 * Drives a USB modem over one IN and one OUT endpoint using two background threads. The
 * constructor claims the first interface that offers such a pair. open() starts a read thread,
 * which polls the IN endpoint and hands each chunk to the read callback, and a write thread, which
 * drains a blocking FIFO onto the OUT endpoint. write() only queues bytes, so callers never wait
 * on a USB transfer. close() raises the shared stop flag, interrupts and joins both threads, then
 * closes the connection.
 */
package com.alrivik.modemdevice.usrobotics;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import com.alrivik.modemdevice.base.BaseModemDevice;
import com.alrivik.modemdevice.exception.InterfaceClaimException;
import com.alrivik.modemdevice.exception.InvalidDeviceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class USRoboticsDevice extends BaseModemDevice {
    private static final int USB_IN_ENDPOINT_DIRECTION = UsbConstants.USB_DIR_IN;
    private static final int USB_OUT_ENDPOINT_DIRECTION = UsbConstants.USB_DIR_OUT;
    private UsbDeviceConnection usbDeviceConnection;
    private final UsbWriteBuffer usbWriteBuffer = new UsbWriteBuffer();
    /**
     * Set once by open() and never cleared, so a second open() on the same object does nothing.
     */
    private boolean started = false;
    /**
     * Stop flag read by both loops on every pass; volatile so they see close() set it without
     * locking.
     */
    private volatile boolean mStop = false;
    private Thread mUsbReadThread;
    private Thread mUsbWriteThread;
    /**
     * After a successful constructor, this holds the chosen interface; the read thread releases it
     * on exit.
     */
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbReadRunnable mReadLoop;
    private UsbWriteRunnable mWriteLoop;
    public List<byte[]> m_ReadBuffList = new ArrayList<>();
    private UsbReadCallback usbReadCallback;

    public USRoboticsDevice(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection) {
        this.usbDeviceConnection = usbDeviceConnection;

        int countInterface = usbDevice.getInterfaceCount();
        for (int index = 0; index < countInterface; index++) {
            // Reset for each interface so endpoints from a rejected interface never carry over.
            inEndpoint = null;
            outEndpoint = null;
            usbInterface = usbDevice.getInterface(index);

            // force=true lets Android detach a kernel driver holding the interface. A refused
            // claim throws at once rather than trying the next interface.
            if (usbDeviceConnection.claimInterface(usbInterface, true)) {
                int countEndpoint = usbInterface.getEndpointCount();
                if (countEndpoint == 2) {
                    inEndpoint = findEndpoint(usbInterface, USB_IN_ENDPOINT_DIRECTION);
                    outEndpoint = findEndpoint(usbInterface, USB_OUT_ENDPOINT_DIRECTION);

                    // Example: interface 0 with one endpoint is skipped, and interface 1 with an
                    // IN and an OUT endpoint is kept. Two IN endpoints would leave outEndpoint
                    // null, and the search moves on.
                    if (inEndpoint != null && outEndpoint != null) return;
                }
            } else {
                throw new InterfaceClaimException();
            }
        }

        throw new InvalidDeviceException();
    }

    @Override
    public void open() {
        if (!started) {
            started = true;
            mReadLoop = null;
            mWriteLoop = null;

            mReadLoop = new UsbReadRunnable();
            mWriteLoop = new UsbWriteRunnable();

            mUsbReadThread = new Thread(mReadLoop);
            mUsbReadThread.setPriority(Thread.MAX_PRIORITY);
            mUsbReadThread.start();

            mUsbWriteThread = new Thread(mWriteLoop);
            mUsbWriteThread.setPriority(Thread.MAX_PRIORITY);
            mUsbWriteThread.start();

            Log.d("modem", "AT+VCID=1\n");
            write("AT+VCID=1\r");
        }
    }

    @Override
    public void close() {
        // The read loop notices this within one 100 ms transfer timeout.
        mStop = true;
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (mStop) {
            if (null != mUsbReadThread) {
                // The interrupt wakes the write thread if it waits on the empty queue;
                // getWriteBuffer then returns null and the loop exits on the raised flag.
                mUsbReadThread.interrupt();
            }
            if (null != mUsbWriteThread) {
                mUsbWriteThread.interrupt();
            }
            try {
                if (null != mUsbReadThread) {
                    mUsbReadThread.join();
                }
                if (null != mUsbWriteThread) {
                    mUsbWriteThread.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mReadLoop = null;
            mWriteLoop = null;

            mUsbReadThread = null;
            mUsbWriteThread = null;

            // Cleared only after both threads have ended, so neither loop can miss the stop.
            mStop = false;
        }

        if (usbDeviceConnection != null) {
            usbDeviceConnection.close();
            usbDeviceConnection = null;
        }
    }

    public void write(String message) {
        this.write(message.getBytes());
    }

    public void write(byte[] message) {
        // Null or empty arrays are dropped; the rest are sent in call order.
        usbWriteBuffer.addWriteBuffer(message);
    }

    public void setUsbReadCallback(UsbReadCallback usbReadCallback) {
        this.usbReadCallback = usbReadCallback;
    }

    /**
     * Returns the first endpoint with the matching direction, whatever its transfer type, or null
     * if there is none.
     */
    private UsbEndpoint findEndpoint(UsbInterface usbInterface, int direction) {
        int countEndpoint = usbInterface.getEndpointCount();
        for (int index = 0; index < countEndpoint; index++) {
            UsbEndpoint usbEndpoint = usbInterface.getEndpoint(index);
            if (usbEndpoint.getDirection() == direction) {
                return usbEndpoint;
            }
        }

        return null;
    }

    @SuppressWarnings("UnusedReturnValue")
    private class UsbReadRunnable implements Runnable {
        private UsbReadRunnable() {
        }

        @Override
        public void run() {
            try {
                while (!mStop && usbDeviceConnection != null) {
                    byte[] readBuff = new byte[64];

                    // Returns the byte count, or a negative value on timeout or error; the 100 ms
                    // timeout bounds how long the loop goes between checks of mStop.
                    int readCount = usbDeviceConnection.bulkTransfer(inEndpoint, readBuff, 64, 100);

                    if (readCount > 0) {
                        // Only the bytes actually read are passed on: a 5-byte reply gives a
                        // 5-element array, not 64.
                        byte[] readBytes = Arrays.copyOfRange(readBuff, 0, readCount);
                        // Runs on the read thread, so each callback delays the next transfer.
                        usbReadCallback.onDataReceived(readBytes);
                    }
                }

                // On leaving the loop, the read thread itself releases the interface and closes
                // the connection.
                usbDeviceConnection.releaseInterface(usbInterface);
                usbDeviceConnection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    private class UsbWriteRunnable implements Runnable {
        private UsbWriteRunnable() {
        }

        @Override
        public void run() {
            try {
                while (!mStop && usbDeviceConnection != null) {
                    // Blocks while the queue is empty. A null return means the thread was woken,
                    // and the loop rechecks mStop before asking again.
                    byte[] writeBytes = usbWriteBuffer.getWriteBuffer();

                    if (writeBytes != null && writeBytes.length > 0) {
                        usbDeviceConnection.bulkTransfer(outEndpoint, writeBytes, writeBytes.length, 1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    interface UsbReadCallback {
        void onDataReceived(byte[] dataRead);
    }

    /**
     * FIFO shared by callers of write() and the write thread, guarded by its own monitor.
     */
    private static class UsbWriteBuffer {
        private final List<byte[]> writeBufferList;

        public UsbWriteBuffer() {
            this.writeBufferList = new ArrayList<>();
        }

        synchronized void addWriteBuffer(byte[] writeBuffer) {
            if (writeBuffer != null && writeBuffer.length > 0) {
                writeBufferList.add(writeBuffer);
                notify();
            }
        }

        synchronized byte[] getWriteBuffer() {
            if (writeBufferList.isEmpty()) {
                try {
                    // After any wakeup, by notify or by interrupt, this returns null without
                    // rechecking the list; the caller's next call takes the new item.
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return null;
            } else {
                // Taking from the head keeps arrays in the order they were added.
                return writeBufferList.remove(0);
            }
        }
    }
}

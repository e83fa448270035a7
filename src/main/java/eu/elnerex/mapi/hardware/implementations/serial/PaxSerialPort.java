/*
 * Wraps a connected IComm channel as an ISerialPort. write and read set the channel's timeout
 * before each call and turn CommException into IOException. registerSerialCallback starts a
 * polling thread, and the poller field names the single live thread. Clearing or replacing that
 * field ends the old thread's loop. close stops polling before it disconnects.
 */
package eu.elnerex.mapi.hardware.implementations.serial;

import android.os.Handler;

import com.pax.dal.IComm;
import com.pax.dal.exceptions.CommException;

import eu.elnerex.mapi.hardware.interfaces.serial.ISerialPort;

import java.io.IOException;

/**
 * A serial port over a connected PAX UART channel. A registered callback is told on its handler
 * whenever data is waiting, from a thread that polls the channel.
 */
public class PaxSerialPort implements ISerialPort {
    /**
     * This is the pause between checks while no bytes are waiting.
     */
    private static final int POLL_MS = 20;

    private final IComm comm;
    /**
     * The field is volatile so that a polling thread sees at once that it is no longer the current
     * poller.
     */
    private volatile Thread poller;

    public PaxSerialPort(IComm comm) {
        this.comm = comm;
    }

    @Override
    public synchronized void registerSerialCallback(Handler handler, ISerialCallback callback) {
        // Stops any earlier poller first, so only one thread at a time delivers callbacks.
        stopPolling();
        Thread thread = new Thread(() -> {
            // The loop ends once stopPolling clears poller or a new registration replaces it.
            while (poller == Thread.currentThread()) {
                try {
                    if (comm.available() > 0) {
                        Object lock = new Object();
                        boolean[] keep = {true};
                        // The lock is held while the callback is posted, and wait() releases it.
                        // The handler's notify therefore cannot run before the wait starts.
                        synchronized (lock) {
                            handler.post(() -> {
                                keep[0] = callback.onDataAvailable(this);
                                synchronized (lock) {
                                    lock.notify();
                                }
                            });
                            // Waiting for the callback to finish means the next available() check
                            // sees what the callback has already read.
                            lock.wait();
                        }
                        // A callback that returns false stops this thread for good.
                        if (!keep[0]) {
                            return;
                        }
                    } else {
                        Thread.sleep(POLL_MS);
                    }
                } catch (CommException e) {
                    // A channel error is reported on the handler's thread, and then polling ends.
                    handler.post(() -> callback.onError(this, e.getErrCode()));
                    return;
                } catch (InterruptedException e) {
                    // stopPolling interrupts the sleep or the wait, which ends the thread.
                    return;
                }
            }
        }, "PaxSerialPort");
        // Assigned before start so that the loop condition holds on the thread's first check.
        poller = thread;
        thread.start();
    }

    @Override
    public void write(byte[] data, int timeoutMs) throws IOException {
        try {
            comm.setSendTimeout(timeoutMs);
            comm.send(data);
        } catch (CommException e) {
            throw new IOException(e);
        }
    }

    @Override
    public int read(byte[] buffer, int timeoutMs) throws IOException {
        try {
            comm.setRecvTimeout(timeoutMs);
            // Asks for at most buffer.length bytes and copies them to the start of buffer. The
            // returned count may be smaller than the buffer.
            byte[] data = comm.recv(buffer.length);
            System.arraycopy(data, 0, buffer, 0, data.length);
            return data.length;
        } catch (CommException e) {
            throw new IOException(e);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        stopPolling();
        try {
            comm.disconnect();
        } catch (CommException e) {
            throw new IOException(e);
        }
    }

    private void stopPolling() {
        Thread thread = poller;
        // poller is cleared before the interrupt, so the loop condition fails even if the
        // interrupt arrives while a callback is running.
        poller = null;
        if (thread != null) {
            thread.interrupt();
        }
    }
}

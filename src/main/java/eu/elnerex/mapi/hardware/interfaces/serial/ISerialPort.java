package eu.elnerex.mapi.hardware.interfaces.serial;

import android.os.Handler;
import java.io.IOException;

/**
 * An open serial port.
 */
public interface ISerialPort {
    /** Data arriving on the port is announced to callback on handler's thread. */
    void registerSerialCallback(Handler handler, ISerialCallback callback);

    void write(byte[] data, int timeoutMs) throws IOException;

    /** Reads what has arrived into buffer, waiting at most timeoutMs; returns the count read. */
    int read(byte[] buffer, int timeoutMs) throws IOException;

    void close() throws IOException;

    interface ISerialCallback {
        /** Returns false to stop being called. */
        boolean onDataAvailable(ISerialPort serialPort);

        void onError(ISerialPort serialPort, int error);
    }
}

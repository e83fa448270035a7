// Stand-in for Android-SerialPort-API (a device I/O library with a native part, not served): opens
// the port's device node and writes to it; from a terminal device (a character device) it also
// reads, handing what arrives to onDataReceived. The baud rate is the device's part.
package tp.xmaihh.serialport;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import tp.xmaihh.serialport.bean.ComBean;

public abstract class SerialHelper {
    private final String port;
    private final int baudRate;
    private OutputStream out;
    private InputStream in;
    private Thread reader;

    public SerialHelper(String port, int baudRate) {
        this.port = port;
        this.baudRate = baudRate;
    }

    public void open() throws IOException {
        out = new FileOutputStream(port, true);
        if (isCharacterDevice()) {
            in = new FileInputStream(port);
            reader = new Thread(this::readLoop, "serial-" + port);
            reader.setDaemon(true);
            reader.start();
        }
    }

    private boolean isCharacterDevice() {
        try {
            int mode = (Integer) Files.getAttribute(Paths.get(port), "unix:mode");
            return (mode & 0170000) == 0020000;
        } catch (Exception e) {
            return false;
        }
    }

    private void readLoop() {
        byte[] buffer = new byte[512];
        try {
            for (int n; (n = in.read(buffer)) >= 0; ) {
                if (n > 0) onDataReceived(new ComBean(port, buffer, n));
            }
        } catch (IOException ignored) {
            // closed
        }
    }

    public void send(byte[] data) throws IOException {
        if (out == null) throw new IOException("port " + port + " is not open");
        out.write(data);
        out.flush();
    }

    public void close() {
        try {
            if (out != null) out.close();
            if (in != null) in.close();
        } catch (IOException ignored) {
        }
        out = null;
        in = null;
    }

    protected abstract void onDataReceived(ComBean bean);
}

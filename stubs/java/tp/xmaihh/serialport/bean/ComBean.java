// Stand-in for Android-SerialPort-API (a device I/O library, not served): bytes read from a port.
package tp.xmaihh.serialport.bean;

public class ComBean {
    public final String sComPort;
    public final byte[] bRec;

    public ComBean(String port, byte[] buffer, int size) {
        sComPort = port;
        bRec = java.util.Arrays.copyOf(buffer, size);
    }
}

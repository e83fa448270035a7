// Stand-in for the USB caller-ID devices (devices, not rebuilt): a US Robotics-style voice modem (CDC:
// a control interface with one interrupt IN endpoint, a data interface with one bulk IN and one bulk
// OUT endpoint) that answers AT commands and, once AT+VCID=1 turned formatted caller ID on, reports a
// call as RING/DATE/TIME/NMBR; and an Artech caller-ID box (VID 50635, PID 2, one bulk IN endpoint)
// that reports each call's DATE/TIME/NMBR. A call reaches a device only while it is plugged in
// (ShadowModemConnection's attach/detach). Robolectric's ShadowUsbManager lists them; a
// UsbDeviceConnection's transfers reach them through transfer() (the test tree's
// ShadowModemConnection, registered in robolectric.properties).
package stubs;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UsbModemStandIn {
    /** What transfer() answers for a device that is no stand-in. */
    public static final int NOT_A_STAND_IN = Integer.MIN_VALUE;
    private static final Map<String, UsbModemStandIn> DEVICES = new ConcurrentHashMap<>();

    private final UsbDevice device;
    private final boolean artech;
    private final ArrayDeque<Byte> toHost = new ArrayDeque<>();
    private final StringBuilder line = new StringBuilder();
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private final Set<Object> claims = ConcurrentHashMap.newKeySet();
    private int vcid;
    private boolean plugged;

    private UsbModemStandIn(String name, int vid, int pid, boolean artech, UsbInterface... interfaces) {
        this.artech = artech;
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(interfaces);
        device = new UsbDevice.Builder(name, vid, pid, artech ? 0 : UsbConstants.USB_CLASS_COMM, 0, 0,
                artech ? "Artech" : "U.S. Robotics", artech ? "AD800" : "USB Modem", "1.00",
                new UsbConfiguration[]{configuration}, name, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return name;
                    }
                });
        DEVICES.put(name, this);
    }

    /** A US Robotics-style modem at /dev/bus/usb/001/<address>. */
    public static UsbModemStandIn usRobotics(int address) {
        UsbInterface control = usbInterface(0, UsbConstants.USB_CLASS_COMM,
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10));
        UsbInterface data = usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA,
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0));
        return new UsbModemStandIn(path(address), 0x0baf, 0x0303, false, control, data);
    }

    /** An Artech caller-ID box at /dev/bus/usb/001/<address>. */
    public static UsbModemStandIn artech(int address) {
        return new UsbModemStandIn(path(address), 50635, 2, true, usbInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC,
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)));
    }

    public UsbDevice device() {
        return device;
    }

    /** The AT commands the host sent, in order. */
    public List<String> commands() {
        return commands;
    }

    /** True while a connection holds one of its interfaces. */
    public boolean isClaimed() {
        return !claims.isEmpty();
    }

    /** Plugged in or out (ShadowModemConnection's attach/detach): unplugged, it loses what it had not sent. */
    public synchronized void plug(boolean in) {
        plugged = in;
        if (!in) toHost.clear();
    }

    /**
     * A call comes in: the modem rings and, with caller ID on, reports the caller; the box reports it.
     * Unplugged, it has no power and the call passes it by.
     */
    public synchronized void ring(LocalDateTime when, String number) {
        if (!plugged) return;
        String callerId = "DATE = " + when.format(DateTimeFormatter.ofPattern("MMdd")) + "\r\nTIME = "
                + when.format(DateTimeFormatter.ofPattern("HHmm")) + "\r\nNMBR = " + number + "\r\n";
        if (artech) send(callerId);
        else send("\r\nRING\r\n" + (vcid == 1 ? "\r\n" + callerId + "\r\n" : ""));
    }

    /** The connection's claim or release of an interface of the device named so. */
    public static void claim(String deviceName, Object connection, boolean claimed) {
        UsbModemStandIn modem = deviceName == null ? null : DEVICES.get(deviceName);
        if (modem == null) return;
        if (claimed) modem.claims.add(connection);
        else modem.claims.remove(connection);
    }

    /**
     * A bulk transfer on the device named so: OUT gives the device the bytes, IN waits up to timeout ms
     * (0: no limit) for bytes from it. Returns the count moved, -1 on timeout, or NOT_A_STAND_IN.
     */
    public static int transfer(String deviceName, UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbModemStandIn modem = deviceName == null ? null : DEVICES.get(deviceName);
        if (modem == null) return NOT_A_STAND_IN;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            modem.received(new String(buffer, offset, length, StandardCharsets.US_ASCII));
            return length;
        }
        return modem.read(buffer, offset, length, timeout);
    }

    private synchronized int read(byte[] buffer, int offset, int length, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        try {
            while (toHost.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (timeout != 0 && left <= 0) return -1;
                wait(timeout == 0 ? 0 : left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        int n = 0;
        while (n < length && !toHost.isEmpty()) buffer[offset + n++] = toHost.poll();
        return n;
    }

    private synchronized void received(String text) {
        if (artech) return;
        for (char c : text.toCharArray()) {
            if (c == '\r') {
                String command = line.toString().trim();
                line.setLength(0);
                if (!command.isEmpty()) answer(command);
            } else if (c != '\n') {
                line.append(c);
            }
        }
    }

    private void answer(String command) {
        commands.add(command);
        String at = command.toUpperCase(Locale.ROOT);
        String reply = "ERROR";
        if (at.equals("AT")) {
            reply = "OK";
        } else if (at.equals("ATZ")) {
            vcid = 0;
            reply = "OK";
        } else if (at.equals("AT+VCID?")) {
            reply = vcid + "\r\n\r\nOK";
        } else if (at.matches("AT\\+VCID=[01]")) {
            vcid = at.charAt(8) - '0';
            reply = "OK";
        }
        send("\r\n" + reply + "\r\n");
    }

    private synchronized void send(String text) {
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) toHost.add(b);
        notifyAll();
    }

    private static UsbInterface usbInterface(int id, int usbClass, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, null, usbClass, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    private static String path(int address) {
        return String.format(Locale.ROOT, "/dev/bus/usb/001/%03d", address);
    }
}

// Stand-in for Android-SerialPort-API (a device I/O library with a native part, not served): lists
// this machine's serial devices as the library does, from the tty drivers in /proc/tty/drivers.
package android_serialport_api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SerialPortFinder {
    /** Each serial driver's name and the device-node prefix of its ports. */
    private List<String[]> drivers() throws IOException {
        List<String[]> drivers = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] w = line.trim().split(" +");
                if (w.length >= 5 && w[w.length - 1].equals("serial")) drivers.add(new String[]{w[0], w[1]});
            }
        }
        return drivers;
    }

    private List<String[]> devices() throws IOException {
        List<String[]> devices = new ArrayList<>();
        File[] nodes = new File("/dev").listFiles();
        if (nodes == null) return devices;
        for (String[] driver : drivers()) {
            for (File node : nodes) {
                if (node.getAbsolutePath().startsWith(driver[1])) devices.add(new String[]{driver[0], node.getAbsolutePath()});
            }
        }
        return devices;
    }

    public String[] getAllDevices() {
        List<String> out = new ArrayList<>();
        try {
            for (String[] d : devices()) out.add(new File(d[1]).getName() + " (" + d[0] + ")");
        } catch (IOException ignored) {
        }
        return out.toArray(new String[0]);
    }

    public String[] getAllDevicesPath() {
        List<String> out = new ArrayList<>();
        try {
            for (String[] d : devices()) out.add(d[1]);
        } catch (IOException ignored) {
        }
        return out.toArray(new String[0]);
    }
}

// Stand-in for the platform's hidden USB service (IUsbManager, the device's part): the attached
// devices are those this machine's USB sysfs lists (directory $USB_SYSFS, default
// /sys/bus/usb/devices: an entry with busnum and devnum is /dev/bus/usb/BBB/DDD); a grant is kept
// in memory.
package android.hardware.usb;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class XUsbManager {
    private final Map<String, Integer> grants = new HashMap<>();

    public HashMap<String, UsbDevice> getDeviceList() throws Exception {
        String root = System.getenv("USB_SYSFS");
        File[] entries = new File(root != null ? root : "/sys/bus/usb/devices").listFiles();
        HashMap<String, UsbDevice> devices = new HashMap<>();
        if (entries == null) return devices;
        for (File entry : entries) {
            if (!new File(entry, "busnum").exists() || !new File(entry, "devnum").exists()) continue;
            String name = String.format("/dev/bus/usb/%03d/%03d", Integer.parseInt(read(entry, "busnum")), Integer.parseInt(read(entry, "devnum")));
            devices.put(name, new UsbDevice.Builder(name, hex(entry, "idVendor"), hex(entry, "idProduct"), 0, 0, 0,
                    null, null, new File(entry, "version").exists() ? read(entry, "version") : "1.00", new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default()));
        }
        return devices;
    }

    public void grantDevicePermission(UsbDevice device, int uid) {
        grants.put(device.getDeviceName(), uid);
    }

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath())).trim();
    }

    private static int hex(File dir, String name) throws Exception {
        return new File(dir, name).exists() ? Integer.parseInt(read(dir, name), 16) : 0;
    }
}

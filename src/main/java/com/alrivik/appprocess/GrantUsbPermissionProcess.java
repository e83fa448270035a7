/*
 * Runs as a separate process driven by AppProcess and answers JSON requests whose "action" is
 * "grantUsbPerm". It finds the USB device whose name equals "path" and grants the given "uid"
 * access through the XUsbManager obtained from SystemService. The service and manager are created
 * on the first such request and kept in statics for later ones. Requests without "action" are
 * ignored, and unknown actions are only logged, with no reply.
 */
package com.alrivik.appprocess;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.XUsbManager;
import android.util.Log;

import com.alrivik.systemservice.SystemService;
import com.google.gson.JsonObject;

import io.alrivik.appprocess.AppProcess;

public class GrantUsbPermissionProcess {
    private static final String TAG = "GUPP";
    public static final int PRINTER_PERMISSION_GRANTED = 1;
    public static final int PRINTER_PERMISSION_DENIED = 0;
    private static SystemService service;
    private static XUsbManager usbManager;

    public static void main(String[] args) {
        AppProcess.start((data, responder) -> {
            if (data.has("action")) {
                String action = data.get("action").getAsString();
                if (action.equals("grantUsbPerm")) {
                    // If the SystemService constructor throws, service stays null and the next
                    // request tries again.
                    if (service == null) {
                        try {
                            Log.d(TAG, "Initializing private service...");
                            service = new SystemService();
                            usbManager = service.getUsbManager();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d(TAG, "main: grant perm");
                    String path = data.get("path").getAsString();
                    int uid = data.get("uid").getAsInt();
                    JsonObject json = new JsonObject();
                    boolean success = false;
                    try {
                        Log.d(TAG, "main: find usb device from path: " + path);
                        UsbDevice device = findUsbDevice(path);
                        Log.d(TAG, "main: grant permission for path " + path + " with uid: " + uid);
                        usbManager.grantDevicePermission(device, uid);
                        success = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        json.addProperty("grantUsbPerm", success ? PRINTER_PERMISSION_GRANTED : PRINTER_PERMISSION_DENIED);
                        responder.json(json);
                    }
                } else {
                    Log.d(TAG, "main: No handler for action " + action);
                }
            }
        });
    }

    /**
     * Linear scan of the current device list by exact device name; returns null when no device
     * matches.
     */
    private static UsbDevice findUsbDevice(String path) throws Exception {
        for (final UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getDeviceName().equals(path)) {
                return device;
            }
        }
        return null;
    }
}

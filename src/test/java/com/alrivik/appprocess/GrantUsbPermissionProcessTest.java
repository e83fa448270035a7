/*
 * Checks the USB permission child process that building JsHarness starts. A sysfs-style folder
 * under USB_SYSFS describes one attached device. Grant requests go to APHMgr.grantUSBPerm as JSON
 * messages, and the reply's grantUsbPerm field is 1 for a granted path and 0 for a refused one.
 */
package com.alrivik.appprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alrivik.posRn.JsHarness;
import com.google.gson.JsonObject;

import io.alrivik.appprocess.AppProcessHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GrantUsbPermissionProcessTest {

    /** The USB permission child grants for a device that is attached and refuses an unknown path. */
    @Test
    public void grantsForAttachedDeviceOnly() throws Exception {
        // The folder's busnum 1 and devnum 2 map to /dev/bus/usb/001/002, the path granted below.
        File device = new File(System.getenv("USB_SYSFS"), "1-1");
        device.mkdirs();
        Files.writeString(new File(device, "busnum").toPath(), "1\n");
        Files.writeString(new File(device, "devnum").toPath(), "2\n");
        Files.writeString(new File(device, "idVendor").toPath(), "0483\n");
        // Building the harness runs the app's start, which launches the child. The instance itself
        // is not used.
        new JsHarness();
        AppProcessHost host = APHMgr.grantUSBPerm;
        try {
            assertTrue(host.process.isAlive());
            assertEquals(1, grant(host, "/dev/bus/usb/001/002"));
            // Device 9 on bus 1 has no folder, so it is refused.
            assertEquals(0, grant(host, "/dev/bus/usb/001/009"));
        } finally {
            // The child is terminated even when an assertion fails, so it does not outlive the
            // test.
            host.terminate();
        }
    }

    private static int grant(AppProcessHost host, String path) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("action", "grantUsbPerm");
        request.addProperty("path", path);
        request.addProperty("uid", 10123);
        CompletableFuture<JsonObject> reply = new CompletableFuture<>();
        // The reply callback completes the future. get waits up to 60 seconds for the reply.
        host.send(request, reply::complete);
        return reply.get(60, TimeUnit.SECONDS).get("grantUsbPerm").getAsInt();
    }
}

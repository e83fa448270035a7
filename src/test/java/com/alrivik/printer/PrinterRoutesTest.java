/*
 * Drives the printer HTTP routes that the app boot starts. The Sunmi routes init, print and open
 * the cash drawer, and their effects are read back from the files SunmiDevice exposes. The
 * serial-port routes list ports, refuse printing before a connect, refuse a path that can't be
 * opened, and then write to a temp file used as the port.
 */
package com.alrivik.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;
import com.alrivik.posRn.Http;
import com.alrivik.posRn.JsHarness;
import com.sunmi.printerx.SunmiDevice;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrinterRoutesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Wraps bytes as the JSON body the print routes take: the byte array {1} becomes
     * {"data":"AQ=="}. NO_WRAP keeps the Base64 on one line, with no newline inside the JSON
     * string.
     */
    private static String data(byte[] bytes) {
        return "{\"data\":\"" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\"}";
    }

    @Test
    public void sunmiPrinterPrintsAndKicksTheDrawer() throws Exception {
        new JsHarness();
        // The leading ESC @ puts a control byte into the receipt, so the byte-for-byte compare
        // below covers more than plain text.
        byte[] receipt = "\u001b@Kassenbon 12,34 EUR\n".getBytes(StandardCharsets.UTF_8);
        assertEquals("{}", Http.post("/init-sunmi-printer", null).body);
        assertEquals("{}", Http.post("/print-to-sunmi", data(receipt)).body);
        assertArrayEquals(receipt, Files.readAllBytes(SunmiDevice.printedFile(app).toPath()));
        assertEquals("{}", Http.post("/open-cash-drawer-sunmi", null).body);
        assertTrue(Files.readString(SunmiDevice.cashDrawerFile(app).toPath()).startsWith("open "));
        assertEquals("a body that is not JSON is answered, not left hanging", 400, Http.post("/print-to-sunmi", "{}").code);
    }

    @Test
    public void serialPortPrinterWritesToThePortItConnected() throws Exception {
        new JsHarness();
        assertEquals(200, Http.get("/get-serial-ports-paths").code);
        new JSONArray(Http.get("/get-serial-ports").body);
        // Printing before any connect is answered 400.
        assertEquals(400, Http.post("/print-to-serial-port", data(new byte[]{1})).code);
        // A path inside a directory that doesn't exist can't be opened, so connect answers 400.
        assertEquals(400, Http.post("/connect-serial-port-printer", "{\"path\":\"/no/such/dir/tty\",\"baudrate\":9600}").code);
        // A plain temp file takes the port's place, so what the route writes can be read back
        // afterwards.
        File port = File.createTempFile("ttyS", ".out");
        assertEquals("{}", Http.post("/connect-serial-port-printer", "{\"path\":\"" + port + "\",\"baudrate\":9600}").body);
        assertEquals("{}", Http.post("/print-to-serial-port", data("Bon 1\n".getBytes(StandardCharsets.UTF_8))).body);
        assertEquals("Bon 1\n", Files.readString(port.toPath()));
    }
}

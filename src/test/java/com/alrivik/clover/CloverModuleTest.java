/*
 * Drives CloverModule.sendCloverRequest through the JS console and checks what it resolves or
 * rejects with, against CloverDeviceServer and against a port with no listener. send turns the
 * console's answer line into either the resolved body or the raw reject line.
 */
package com.alrivik.clover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alrivik.posRn.JsHarness;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

import stubs.CloverDeviceServer;

@RunWith(RobolectricTestRunner.class)
public class CloverModuleTest {
    private final JsHarness js = new JsHarness();

    @Before
    public void setUp() {
        // Each test starts only after initClover has answered "done", so no request goes out
        // before the module is set up.
        js.call("CloverModule.initClover 1 30", "done");
    }

    @Test
    public void requestsByEachMethodResolveWithTheDevicesAnswer() throws Exception {
        String payments = "https://127.0.0.1:" + CloverDeviceServer.PORT + "/v1/payments";
        // The created payment's id is appended to the payments path, and the later GET, PUT and
        // DELETE all address that one payment.
        JSONObject created = new JSONObject(send(payments, "{\"amount\":1250,\"externalPaymentId\":\"order-7\"}", "POST"));
        assertEquals(1250, created.getInt("amount"));
        assertEquals("order-7", created.getString("externalPaymentId"));
        assertEquals("SUCCESS", created.getString("result"));
        String one = payments + "/" + created.getString("id");

        assertEquals(1250, new JSONObject(send(one, "null", "GET")).getInt("amount"));
        JSONObject updated = new JSONObject(send(one, "{\"tipAmount\":100}", "PUT"));
        assertEquals(100, updated.getInt("tipAmount"));
        assertEquals(1250, updated.getInt("amount"));
        assertTrue(new JSONObject(send(one, "{}", "DELETE")).getBoolean("deleted"));
        // After the delete the list is empty, so the server held no other payment during this
        // test.
        assertEquals(0, new JSONObject(send(payments, "null", "GET")).getJSONArray("elements").length());
    }

    @Test
    public void aUrlNothingServesRejectsWithPaymentError() throws Exception {
        int closedPort;
        // Port 0 makes the system pick a free port. Closing the socket at once leaves that port
        // with no listener, so the request is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertTrue(send("https://127.0.0.1:" + closedPort + "/v1/payments", "{}", "POST")
                .startsWith("reject Payment Error "));
    }

    /** Calls sendCloverRequest on the console: the resolved body, or "reject <code> <message>". */
    private String send(String url, String body, String method) {
        // The url and method are quoted, but the body goes in as raw JSON (null, {} or an object).
        // The prefix "re" matches both "resolve" and "reject" lines.
        String line = js.call("CloverModule.sendCloverRequest \"" + url + "\" " + body + " {\"X-POS-ID\":\"pos-1\"} \"" + method + "\"", "re");
        // After the 8-character "resolve " prefix comes a JSON string; parsing it as one unescapes
        // the body. Any other line is returned as it is.
        return line.startsWith("resolve ") ? JsonParser.parseString(line.substring(8)).getAsString() : line;
    }
}

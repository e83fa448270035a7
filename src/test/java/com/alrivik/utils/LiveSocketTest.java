package com.alrivik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import com.alrivik.appprocess.APHMgr;
import com.alrivik.appprocess.RNBridgeAppProcess;
import com.alrivik.posRn.JsHarness;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveSocketTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Thread-safe list, since the WebSocket client calls onMessage on its own thread while the
     * test reads.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    private SharedPreferences feature() {
        // Mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences("feature", 0);
    }

    private WebSocketClient connect() throws Exception {
        // Only onMessage does anything; a connect that fails shows up as connectBlocking returning
        // false.
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:5005/live")) {
            @Override public void onOpen(ServerHandshake handshake) {}
            @Override public void onMessage(String message) { received.add(message); }
            @Override public void onClose(int code, String reason, boolean remote) {}
            @Override public void onError(Exception ex) {}
        };
        assertTrue(client.connectBlocking());
        return client;
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about 5 s, then returns the condition's last value for
        // the assert.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(25);
        return condition.getAsBoolean();
    }

    @Test
    public void pageMessagesReachTheirHandlerAndServerMessagesReachThePage() throws Exception {
        new JsHarness();
        WebSocketClient page = connect();
        page.send("{\"event\":\"android:disable-tse\"}");
        // Waits for the key to exist first, so the false read next is the stored value and not the
        // default true.
        assertTrue(waitFor(() -> feature().contains(RNBridgeAppProcess.ENABLE_TSE)));
        assertFalse(feature().getBoolean(RNBridgeAppProcess.ENABLE_TSE, true));

        page.send("{\"event\":\"android:enable-tse\"}");
        assertTrue(waitFor(() -> feature().getBoolean(RNBridgeAppProcess.ENABLE_TSE, false)));
        assertTrue("the TSE started in process", waitFor(() -> APHMgr.tseReady));

        ServerManager.sendMessage("usrobotics-send-data", "RING");
        assertTrue(waitFor(() -> !received.isEmpty()));
        // A pushed message arrives wrapped as JSON with event and data.
        assertEquals("{\"event\":\"usrobotics-send-data\",\"data\":\"RING\"}", received.get(0));
        page.closeBlocking();
    }

    @Test
    public void preflightRequestsGetTheCorsHeaders() throws Exception {
        new JsHarness();
        // A browser's preflight, as curl -X OPTIONS sends it (Origin can't be set on HttpURLConnection):
        // the app's page gets its origin back, another site only "*".
        for (String[] origin : new String[][] {{"http://localhost:8888", "http://localhost:8888"}, {"https://elsewhere.example", "*"}}) {
            try (Socket socket = new Socket("127.0.0.1", 5005)) {
                // Connection: close asks the server to end the connection after answering, which
                // readAllBytes needs in order to return.
                socket.getOutputStream().write(("OPTIONS /print-to-sunmi HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                        + "Origin: " + origin[0] + "\r\nAccess-Control-Request-Method: POST\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
                assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
                assertTrue(answer, answer.contains("Access-Control-Allow-Origin: " + origin[1] + "\r\n"));
                assertTrue(answer, answer.contains("Access-Control-Allow-Methods: POST"));
                assertTrue(answer, answer.contains("Access-Control-Allow-Credentials: true"));
            }
        }
    }

    @Test
    public void rootIsAnsweredAndEachCookieIsSetBackUnchanged() throws Exception {
        new JsHarness();
        try (Socket socket = new Socket("127.0.0.1", 5005)) {
            // A 5 s read timeout makes a reply that never ends throw instead of hanging the test.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nCookie: a=1; b=2\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
            assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
            // Two cookies in one Cookie header come back as two separate Set-Cookie headers with
            // the same values.
            assertTrue(answer, answer.contains("Set-Cookie: a=1\r\n") && answer.contains("Set-Cookie: b=2\r\n"));
        }
    }

    @Test
    public void textThatIsNotAnEventChangesNothing() {
        // Built on a bare Activity, without booting the app through JsHarness.
        RNBridgeAppProcess handler = new RNBridgeAppProcess(Robolectric.buildActivity(android.app.Activity.class).get());
        // Not JSON, no event, an event that is an object, and an unknown event name: none of these
        // should write the flag.
        handler.triggerEvent("not json {");
        handler.triggerEvent("{\"payload\":{}}");
        handler.triggerEvent("{\"event\":{\"nested\":true}}");
        handler.triggerEvent("{\"event\":\"android:unknown\"}");
        assertFalse(feature().contains(RNBridgeAppProcess.ENABLE_TSE));
    }
}

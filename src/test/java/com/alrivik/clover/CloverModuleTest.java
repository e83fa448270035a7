package com.alrivik.clover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.CloverDeviceServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloverModuleTest {
    private CloverDeviceServer device;
    private CloverModule module;

    @Before
    public void setUp() throws Exception {
        device = CloverDeviceServer.start(0);
        module = new CloverModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        module.initClover(1, 30);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void requestsByEachMethodResolveWithTheDevicesAnswer() throws Exception {
        String payments = "https://127.0.0.1:" + device.port() + "/v1/payments";
        JavaOnlyMap payment = new JavaOnlyMap();
        payment.putDouble("amount", 1250);
        payment.putString("externalPaymentId", "order-7");

        JSONObject created = new JSONObject(send(payments, payment, "POST"));
        assertEquals(1250, created.getInt("amount"));
        assertEquals("order-7", created.getString("externalPaymentId"));
        assertEquals("SUCCESS", created.getString("result"));
        String one = payments + "/" + created.getString("id");

        assertEquals(1250, new JSONObject(send(one, null, "GET")).getInt("amount"));
        JavaOnlyMap tip = new JavaOnlyMap();
        tip.putDouble("tipAmount", 100);
        JSONObject updated = new JSONObject(send(one, tip, "PUT"));
        assertEquals(100, updated.getInt("tipAmount"));
        assertEquals(1250, updated.getInt("amount"));
        assertTrue(new JSONObject(send(one, new JavaOnlyMap(), "DELETE")).getBoolean("deleted"));
        assertEquals(0, new JSONObject(send(payments, null, "GET")).getJSONArray("elements").length());
    }

    @Test
    public void aUrlNothingServesRejectsWithPaymentError() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertTrue(send("https://127.0.0.1:" + closedPort + "/v1/payments", new JavaOnlyMap(), "POST")
                .startsWith("reject Payment Error "));
    }

    private String send(String url, ReadableMap body, String method) throws InterruptedException {
        JavaOnlyMap headers = new JavaOnlyMap();
        headers.putString("X-POS-ID", "pos-1");
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        module.sendCloverRequest(url, body, headers, method, new Promise() {
            @Override public void resolve(Object value) { answers.add(String.valueOf(value)); }
            @Override public void reject(String code, String message) { answers.add("reject " + code + " " + message); }
            @Override public void reject(String code, Throwable t) { reject(code, String.valueOf(t)); }
            @Override public void reject(String code, String message, Throwable t) { reject(code, message); }
            @Override public void reject(Throwable t) { reject("error", String.valueOf(t)); }
            @Override public void reject(String message) { reject(message, message); }
        });
        return answers.poll(30, TimeUnit.SECONDS);
    }
}

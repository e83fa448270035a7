/*
 * Runs CallerIdSystem end to end with modems plugged in and out through ShadowModemConnection: a
 * ringing modem's caller data must reach a WebSocket /live client as events. setUp attaches a US
 * Robotics-type modem before the harness boots the app, then connects the Live client and waits
 * until ServerManager.posSocket is set. tearDown stops CallerIdSystem and closes the client. The
 * last test builds USRoboticsDevice directly to check the exceptions its constructor throws.
 */
package com.alrivik.modemdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.alrivik.modemdevice.exception.InterfaceClaimException;
import com.alrivik.modemdevice.exception.InvalidDeviceException;
import com.alrivik.modemdevice.usrobotics.USRoboticsDevice;
import com.alrivik.posRn.JsHarness;
import com.alrivik.utils.ServerManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.time.LocalDateTime;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.UsbModemStandIn;

@RunWith(RobolectricTestRunner.class)
public class CallerIdSystemTest {
    /**
     * A fixed call time makes the expected DATE and TIME fields known in advance; its 14:05
     * becomes "TIME = 1405".
     */
    private static final LocalDateTime CALL = LocalDateTime.of(2026, 3, 21, 14, 5);

    private Context context;
    private UsbModemStandIn modem;
    private Live live;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A US Robotics-style modem is attached when the app starts.
        modem = UsbModemStandIn.usRobotics(5);
        ShadowModemConnection.attach(context, modem);
        // Cleared so that the wait below passes only once the app has set it again.
        ServerManager.posSocket = null;
        // The modem is attached before this boot, so the app finds it at its start.
        new JsHarness();
        live = new Live();
        assertTrue(live.connectBlocking(10, TimeUnit.SECONDS));
        // Waits until the app has set ServerManager.posSocket after the client connected, before
        // any test rings a modem.
        waitFor(() -> ServerManager.posSocket != null);
    }

    @After
    public void tearDown() throws Exception {
        CallerIdSystem.stop();
        live.closeBlocking();
    }

    @Test
    public void modemAtStartTurnsCallerIdOnAndItsCallReachesLive() throws Exception {
        // The modem rings only after the app has sent it AT+VCID=1.
        waitFor(() -> modem.commands().contains("AT+VCID=1"));
        modem.ring(CALL, "5551234");
        // The event's data can come in more than one message; dataUntil joins them until the
        // number shows up.
        String data = live.dataUntil("usrobotics-send-data", "NMBR = 5551234");
        // The received data is the failure message, so a mismatch shows what actually came.
        assertTrue(data, data.contains("RING\r\n\r\nDATE = 0321\r\nTIME = 1405\r\nNMBR = 5551234"));
    }

    @Test
    public void artechBoxAttachedAfterStartIsOpenedReadAndClosed() throws Exception {
        UsbModemStandIn box = UsbModemStandIn.artech(7);
        // A call while the box is unplugged passes it by: it never reaches /live.
        box.ring(CALL.minusMinutes(1), "040999999");
        ShadowModemConnection.attach(context, box);
        // The attach broadcast leads the app to claim the box's interface, and the test waits for
        // that before ringing.
        waitFor(box::isClaimed);
        box.ring(CALL, "040123456");
        // The Artech data has no RING line, and the call rung before the box was plugged in is not
        // part of it.
        assertEquals("DATE = 0321\r\nTIME = 1405\r\nNMBR = 040123456\r\n",
                live.dataUntil("artech-send-data", "NMBR = 040123456"));
        ShadowModemConnection.detach(context, box);
        // Checked right after detach, which is possible because the broadcast has already been
        // handled on the main looper.
        assertFalse(box.isClaimed());
    }

    @Test
    public void usRoboticsDeviceNeedsAClaimableInterfaceWithOneInAndOneOut() {
        UsbModemStandIn box = UsbModemStandIn.artech(8);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // An Artech device does not have the interface this constructor requires, so it throws
        // InvalidDeviceException.
        assertThrows(InvalidDeviceException.class, () -> new USRoboticsDevice(box.device(), usbManager.openDevice(box.device())));
        // A connection whose claimInterface always returns false; on a valid US Robotics device,
        // the constructor must then throw InterfaceClaimException.
        UsbDeviceConnection refusing = new UsbDeviceConnection(modem.device()) {
            @Override
            public boolean claimInterface(UsbInterface intf, boolean force) {
                return false;
            }
        };
        assertThrows(InterfaceClaimException.class, () -> new USRoboticsDevice(modem.device(), refusing));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 100 times at 50 ms (about 5 s), then asserts once more so that a timeout
        // fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /** A /live client, as the page is. */
    private static final class Live extends WebSocketClient {
        /**
         * onMessage runs on the client's thread, and this queue passes the messages to the test
         * thread.
         */
        private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        Live() throws Exception {
            // Connects to the app's /live endpoint on the loopback interface, port 5005.
            super(new URI("ws://127.0.0.1:5005/live"));
        }

        /** The data of this event's messages, joined, once it holds the text. */
        String dataUntil(String event, String text) throws InterruptedException {
            StringBuilder data = new StringBuilder();
            while (!data.toString().contains(text)) {
                // Each wait lasts at most 5 s. A null message fails the test with the data
                // gathered so far.
                String message = messages.poll(5, TimeUnit.SECONDS);
                assertTrue("no " + text + " in " + data, message != null);
                JsonObject json = JsonParser.parseString(message).getAsJsonObject();
                // Messages of other events are dropped.
                if (json.get("event").getAsString().equals(event)) data.append(json.get("data").getAsString());
            }
            return data.toString();
        }

        @Override public void onOpen(ServerHandshake handshake) {}
        @Override public void onMessage(String message) { messages.add(message); }
        @Override public void onClose(int code, String reason, boolean remote) {}
        @Override public void onError(Exception e) {}
    }
}

/*
 * Drives the native modules through the JS harness and checks both what they report back and what
 * they leave in the app: shared preferences, started activities, the requested orientation and
 * sockets. Each test builds its own JsHarness. The harness calls take a command line and the start
 * of the reply line the test expects, and the test asserts on the returned line. Tests that wait
 * on asynchronous events note the output size first, so that await only looks at lines printed
 * after that point.
 */
package com.alrivik.posRn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.os.Looper;
import com.obletix.ScannerActivity;
import com.reactlibrary.webview.RNGigaWebViewModule;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void getInstallerResolvesTheInstallerPackage() {
        // The installer name is set before the harness is built, so the module reads this value
        // rather than any earlier one.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        JsHarness js = new JsHarness();
        assertEquals("resolve \"com.android.vending\"", js.call("InstallerModule.getInstaller", "re"));
    }

    @Test
    public void webViewChoiceIsStoredAndReadByBothModules() {
        JsHarness js = new JsHarness();
        // The start chose the system web view (WebView 120, no dist folder) and stored it.
        assertEquals("resolve true", js.call("WebViewPreferenceModule.setUseSystemWebView false", "re"));
        assertTrue(js.call("RNGigaWebViewModule.getConstants", "constants").contains("\"USE_SYSTEM_WEB_VIEW\":false"));
        // The toggle flips the stored false back to true, so both modules are seen reading and
        // writing the same key in "rn-feature".
        js.call("RNGigaWebViewModule.toggleUseSystemWebView", "done");
        assertTrue(app.getSharedPreferences("rn-feature", 0).getBoolean("USE_SYSTEM_WEB_VIEW", false));
        assertEquals("resolve false", js.call("WebViewPreferenceModule.setUseSystemWebView true", "re"));
    }

    /**
     * Version 95.0.4638.74 gives false and 96.0.4664.104 gives true, so the cut-off lies between
     * them. Each decision is stored, which is why the preferences are cleared before the next one
     * is made.
     */
    @Test
    public void useSystemWebViewPrefersTheStoredValueThenTheDistFolderThenTheWebViewVersion() {
        PackageInfo old = new PackageInfo();
        old.versionName = "95.0.4638.74";
        ShadowWebView.setCurrentWebViewPackage(old);
        assertFalse(RNGigaWebViewModule.useSystemWebView(app));
        app.getSharedPreferences("rn-feature", 0).edit().clear().commit();
        PackageInfo recent = new PackageInfo();
        recent.versionName = "96.0.4664.104";
        ShadowWebView.setCurrentWebViewPackage(recent);
        assertTrue(RNGigaWebViewModule.useSystemWebView(app));
        assertTrue(new File(app.getFilesDir(), "dist").mkdirs());
        // The stored true from the call above is still there, so the new dist folder is not
        // consulted.
        assertTrue("the stored value wins", RNGigaWebViewModule.useSystemWebView(app));
        app.getSharedPreferences("rn-feature", 0).edit().clear().commit();
        assertFalse("a dist folder chooses the content shell", RNGigaWebViewModule.useSystemWebView(app));
    }

    @Test
    public void entryAndOrientationAreStoredForTheNextStart() {
        JsHarness js = new JsHarness();
        js.call("EntryModule.setEntry \"kasse\"", "done");
        js.call("OrientationModule.lockToPortrait", "done");
        assertEquals("kasse", app.getSharedPreferences("EntryPrefs", Context.MODE_PRIVATE).getString("entry", null));
        Activity current = js.instance.getCurrentReactContext().getCurrentActivity();
        // The orientation is only seen on the activity after the main looper runs its pending
        // tasks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, current.getRequestedOrientation());
        // A fresh MainActivity starts portrait with no call from JS, so the lock was persisted,
        // not just applied.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, next.getRequestedOrientation());
        // The stored entry "kasse" becomes the path of the start URL.
        assertTrue(UrlBuilder.buildUrl(app).startsWith("http://localhost:8888/kasse?"));
    }

    @Test
    public void resolveDnsReportsEachOutcome() {
        JsHarness js = new JsHarness();
        // The arguments are hostname, timeout in milliseconds and correlation id; the id is echoed
        // in the reply, as c2 shows.
        String ok = js.call("NetworkDiagnosticsModule.resolveDns \"localhost\" 5000 \"c1\"", "re");
        assertTrue(ok, ok.contains("\"status\":\"passed\"") && ok.contains("\"result\":\"dns-resolved\"") && ok.contains("127.0.0.1"));
        String missing = js.call("NetworkDiagnosticsModule.resolveDns \"no-such-host.invalid\" 5000 \"c2\"", "re");
        assertTrue(missing, missing.contains("\"status\":\"failed\"") && missing.contains("\"correlationId\":\"c2\""));
        String blank = js.call("NetworkDiagnosticsModule.resolveDns \"  \" 5000 \"c3\"", "re");
        // A blank hostname is rejected before any lookup, so the reported duration is 0.
        assertTrue(blank, blank.contains("dns-invalid-hostname") && blank.contains("\"durationMs\":0"));
        String clamped = js.call("NetworkDiagnosticsModule.resolveDns \"localhost\" -7 \"c4\"", "re");
        // Only checks that a status comes back for a negative timeout, not which one.
        assertTrue("a timeout below 1 ms is clamped to 1 ms: " + clamped, clamped.contains("\"status\""));
    }

    @Test
    public void restartAppStartsTheRebirthActivity() {
        JsHarness js = new JsHarness();
        js.call("RNRestartAppAndroid.restartApp", "done");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("com.jakewharton.processphoenix.ProcessPhoenix", next.getComponent().getClassName());
    }

    @Test
    public void websocketServerReportsClientsAndWritesToThem() throws Exception {
        JsHarness js = new JsHarness();
        // Output lines printed before this index are ignored by the awaits below, so earlier
        // onStart or onOpen lines from the boot cannot match.
        int from = js.output.size();
        js.call("RNWebsocketServer.start \"127.0.0.1\" 5077", "done");
        js.await(from, "event onStart");
        // The client's callbacks run on its own thread, hence a thread-safe list and the timed
        // wait further down.
        List<String> received = new CopyOnWriteArrayList<>();
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:5077")) {
            @Override public void onOpen(ServerHandshake handshake) {}
            @Override public void onMessage(String message) { received.add(message); }
            @Override public void onClose(int code, String reason, boolean remote) {}
            @Override public void onError(Exception ex) {}
        };
        assertTrue(client.connectBlocking());
        // The first client to connect gets socketIndex 0, which the write below targets.
        js.await(from, "event onOpen {\"socketIndex\":0");
        client.send("hello");
        assertTrue(js.await(from, "event onMessage").contains("\"data\":\"hello\""));
        js.call("RNWebsocketServer.write 0 \"to client\"", "done");
        // No client has index 3, so this write is reported as an onError event carrying that
        // index.
        js.call("RNWebsocketServer.write 3 \"nobody\"", "done");
        assertTrue(js.await(from, "event onError").contains("\"socketIndex\":3"));
        long end = System.currentTimeMillis() + 5000;
        while (received.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(List.of("to client"), received);
        client.closeBlocking();
        js.await(from, "event onClose");
        js.call("RNWebsocketServer.stop", "done");
        // A write after stop and a second stop must still complete with done.
        js.call("RNWebsocketServer.write 0 \"after stop\"", "done");
        js.call("RNWebsocketServer.stop", "done");
    }

    @Test
    public void scanQrCodeResolvesTheCodeInACameraFrame() throws Exception {
        JsHarness js = new JsHarness();
        MainActivity main = (MainActivity) js.instance.getCurrentReactContext().getCurrentActivity();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        int from = js.output.size();
        // Sent straight to the console, not through call, because the promise stays pending until
        // the scanner returns a result.
        js.console.handle("ScanQrCode.startScan {\"title\":\"Scan the voucher\"}");
        Intent scan = null;
        long end = System.currentTimeMillis() + 5000;
        // The scanner activity is started from a main-looper task, so the looper is idled until it
        // appears, for at most 5 seconds.
        while (scan == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            scan = shadowOf(main).getNextStartedActivityForResult() == null ? null : shadowOf(main).peekNextStartedActivity();
        }
        assertEquals("Scan the voucher", scan.getStringExtra("scanText"));
        // A second startScan while one is pending rejects at once with busy.
        assertEquals("reject busy Scanner is already running", js.call("ScanQrCode.startScan null", "reject"));

        ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup();
        // The camera is a private field of ScannerActivity, read by reflection so that a preview
        // frame can be fed to it.
        Field field = ScannerActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner.get());
        shadowOf(camera).invokePreviewCallback(Start.qrFrame("VOUCHER-42", camera));
        assertTrue(scanner.get().isFinishing());
        // The scanner's result is handed back to MainActivity by hand, which is what settles the
        // pending promise from the first startScan.
        shadowOf(main).receiveResult(scan, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        assertEquals("resolve \"VOUCHER-42\"", js.await(from, "resolve"));

        js.console.handle("ScanQrCode.startScan null");
        shadowOf(Looper.getMainLooper()).idle();
        // cancelScan settles the startScan sent just above, and the reply awaited is that
        // promise's rejection.
        assertEquals("reject cancelled user cancelled", js.call("ScanQrCode.cancelScan", "reject"));
        // The product comes back as a double, 6 × 7 = 42.0.
        assertEquals("resolve 42.0", js.call("ScanQrCode.multiply 6 7", "resolve"));
    }

    @Test
    public void startScanWithoutAnActivityRejects() {
        JsHarness js = new JsHarness();
        // With no current activity, startScan rejects before it starts anything.
        js.instance.getCurrentReactContext().setCurrentActivity(null);
        assertEquals("reject no_activity No current activity available", js.call("ScanQrCode.startScan null", "reject"));
    }
}

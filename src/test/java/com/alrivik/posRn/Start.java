package com.alrivik.posRn;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import com.facebook.react.JsConsole;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWebView;
import stubs.StandIns;

/**
 * The program's start (not a test; it lives here because Robolectric needs its runner): starts the
 * stand-in servers, boots MainApplication and MainActivity, then keeps the main looper running and
 * feeds standard input to the JS console until the input closes. Run it with ./start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String EOF = "\u0000eof";

    /** Boots the app as the start does and returns its React Native instance. */
    public static ReactInstanceManager boot() {
        StandIns.startAll(RuntimeEnvironment.getApplication());
        // The device's part: its installed WebView package and its camera.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        PackageInfo neptune = new PackageInfo();
        neptune.packageName = "com.pax.ipp.neptune";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(neptune);
        RuntimeEnvironment.getApplication().getPackageManager()
                .setInstallerPackageName(RuntimeEnvironment.getApplication().getPackageName(), "com.android.vending");
        Robolectric.buildActivity(MainActivity.class).setup();
        ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
        return app.getReactNativeHost().getReactInstanceManager();
    }

    @Test
    public void start() throws Exception {
        ReactContext.jsOutput = line -> {
            synchronized (System.out) {
                System.out.println(line);
                System.out.flush();
            }
        };
        ReactInstanceManager instance = boot();
        JsConsole console = new JsConsole(instance);
        console.handle("modules");
        ReactContext.jsOutput.accept("ready");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add(EOF);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        long last = System.nanoTime();
        while (true) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (EOF.equals(line)) break;
            if (line != null) console.handle(line);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
        // Let calls still running finish and print before the program ends.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(Long.getLong("start.drainSeconds", 3));
        while (System.nanoTime() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        console.shutdown();
    }
}

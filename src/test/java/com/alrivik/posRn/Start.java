package com.alrivik.posRn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import com.facebook.react.JsConsole;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.alrivik.modemdevice.ShadowModemConnection;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.obletix.ScannerActivity;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWebView;
import stubs.StandIns;
import stubs.UsbModemStandIn;

/**
 * The program's start (not a test; it lives here because Robolectric needs its runner): starts the
 * stand-in servers, boots MainApplication and MainActivity, then keeps the main looper running and
 * feeds standard input to the JS console until the input closes. Run it with ./start. The app's
 * data dir is the kept folder that ./start names (KeptAppData).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeptAppData.class)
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
        mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
        return app.getReactNativeHost().getReactInstanceManager();
    }

    private final UsbModemStandIn usRobotics = UsbModemStandIn.usRobotics(5);
    private final UsbModemStandIn artech = UsbModemStandIn.artech(6);
    private ActivityController<ScannerActivity> scanner;
    private Intent scanIntent;

    /**
     * What a person does to the device, not the JS side: {@code device ring <number>}, {@code device
     * attach|detach artech}, {@code device qr <text>} (the camera sees a QR code),
     * {@code device package-replaced}.
     */
    private void device(String[] words) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        switch (words[0]) {
            case "ring":
                usRobotics.ring(LocalDateTime.now(), words[1]);
                artech.ring(LocalDateTime.now(), words[1]);
                break;
            case "attach":
                ShadowModemConnection.attach(app, artech);
                break;
            case "detach":
                ShadowModemConnection.detach(app, artech);
                break;
            case "qr":
                if (scanner == null) throw new IllegalStateException("no scanner is open");
                Field field = ScannerActivity.class.getDeclaredField("camera");
                field.setAccessible(true);
                Camera camera = (Camera) field.get(scanner.get());
                shadowOf(camera).invokePreviewCallback(qrFrame(words[1], camera));
                break;
            case "package-replaced":
                app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
                break;
            default:
                throw new IllegalArgumentException("no device action " + words[0]);
        }
        ReactContext.jsOutput.accept("device done");
    }

    /** Runs the activities the app starts for a result (the scanner) and hands their results back. */
    private void runStartedActivities() {
        Activity main = mainActivity;
        if (scanner == null) {
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            if (started == null) return;
            if (started.intent.getComponent() != null
                    && ScannerActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
                scanIntent = started.intent;
                scanner = Robolectric.buildActivity(ScannerActivity.class, scanIntent).setup();
                ReactContext.jsOutput.accept("activity ScannerActivity " + scanIntent.getStringExtra("scanText"));
            }
        } else if (scanner.get().isFinishing()) {
            shadowOf(main).receiveResult(scanIntent, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
            scanner.destroy();
            scanner = null;
        }
    }

    /** A preview frame (NV21: the luminance plane first) that shows the QR code of the text. */
    static byte[] qrFrame(String text, Camera camera) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (x < qr.getWidth() && qr.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    private static Activity mainActivity;

    /** The exit status that tells ./start to start the app again. */
    private static final int RESTART = 75;

    /** Whether the app asked ProcessPhoenix for a new process (the activity it starts for that). */
    private static boolean rebirthRequested() {
        boolean rebirth = false;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            rebirth |= i.getComponent() != null && ProcessPhoenix.class.getName().equals(i.getComponent().getClassName());
        }
        return rebirth;
    }

    /** One line of the input, read a byte at a time so that nothing after it is taken; null at the end. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) return line.size() > 0 ? line.toString(StandardCharsets.UTF_8) : null;
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void start() throws Exception {
        ReactContext.jsOutput = line -> {
            synchronized (System.out) {
                System.out.println(line);
                System.out.flush();
            }
        };
        // The device's part: a US Robotics caller-ID modem is plugged in when the app starts.
        ShadowModemConnection.attach(RuntimeEnvironment.getApplication(), usRobotics);
        // The person at the till allowed the camera when the app asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ReactInstanceManager instance = boot();
        JsConsole console = new JsConsole(instance);
        console.handle("modules");
        ReactContext.jsOutput.accept("activity MainActivity orientation "
                + ActivityInfo.screenOrientationToString(mainActivity.getRequestedOrientation()));
        ReactContext.jsOutput.accept("ready");

        // Standard input is read a line at a time, unbuffered, and only once the line before has been
        // handled: when a line restarts the app, the rest of the input is left to the next start.
        BlockingQueue<String> lines = new ArrayBlockingQueue<>(1);
        Semaphore next = new Semaphore(1);
        Thread reader = new Thread(() -> {
            InputStream in = new FileInputStream(FileDescriptor.in);
            try {
                for (String line = ""; line != null; ) {
                    next.acquire();
                    line = readLine(in);
                    lines.put(line == null ? EOF : line);
                }
            } catch (Exception e) {
                lines.add(EOF);
            }
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        long last = System.nanoTime();
        Future<?> call = null;
        while (true) {
            if (call == null) {
                String line = lines.poll(10, TimeUnit.MILLISECONDS);
                if (EOF.equals(line)) break;
                if (line != null && line.startsWith("device ")) {
                    try {
                        device(line.substring(7).trim().split("\\s+", 2));
                    } catch (Exception e) {
                        ReactContext.jsOutput.accept("error " + e);
                    }
                    call = CompletableFuture.completedFuture(null);
                }
                else if (line != null) call = console.handle(line);
            }
            runStartedActivities();
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (call != null && call.isDone()) {
                if (rebirthRequested()) {
                    // ProcessPhoenix's part, done by the system: the app's process ends and ./start
                    // starts the app again on the same data and the same input.
                    ReactContext.jsOutput.accept("restart");
                    System.exit(RESTART);
                }
                call = null;
                next.release();
            }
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

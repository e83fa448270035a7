package com.alrivik.posRn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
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
        // Its image decoder: bytes that are no image decode to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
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
    private final Map<String, UsbModemStandIn> devices = Map.of("usrobotics", usRobotics, "artech", artech);
    private Dialog shownDialog;
    private ActivityController<ScannerActivity> scanner;
    private Intent scanIntent;

    /**
     * What a person does to the device, not the JS side: {@code device ring <number>} (a call reaches
     * the devices plugged in), {@code device attach|detach usrobotics|artech}, {@code device qr <text>}
     * (the camera sees a QR code), {@code device dialog <button>} (presses a button of the dialog
     * showing), {@code device package-replaced}.
     */
    private void device(String[] words) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        switch (words[0]) {
            case "ring":
                usRobotics.ring(LocalDateTime.now(), words[1]);
                artech.ring(LocalDateTime.now(), words[1]);
                break;
            case "attach":
                UsbModemStandIn plugged = usbDevice(words);
                ShadowModemConnection.attach(app, plugged);
                startActivities(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, plugged.device()));
                break;
            case "detach":
                ShadowModemConnection.detach(app, usbDevice(words));
                break;
            case "dialog":
                press(words.length < 2 ? "" : words[1]);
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

    private UsbModemStandIn usbDevice(String[] words) {
        UsbModemStandIn device = words.length < 2 ? null : devices.get(words[1]);
        if (device == null) throw new IllegalArgumentException("name a USB device: usrobotics or artech");
        return device;
    }

    /**
     * The system's part of an implicit start (as for a USB device plugged in): each activity whose
     * intent filter matches is created, and one that finishes in onCreate is destroyed at once.
     */
    private static void startActivities(Intent intent) throws Exception {
        for (ResolveInfo found : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0)) {
            Class<? extends Activity> type = Class.forName(found.activityInfo.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> activity = Robolectric.buildActivity(type, intent).create();
            ReactContext.jsOutput.accept("activity " + type.getSimpleName());
            if (activity.get().isFinishing()) {
                activity.destroy();
                ReactContext.jsOutput.accept("activity " + type.getSimpleName() + " finished");
            } else {
                activity.start().postCreate(null).resume().visible();
            }
        }
    }

    /** The buttons an alert dialog shows. */
    private static List<Button> buttons(Dialog dialog) {
        List<Button> buttons = new ArrayList<>();
        if (!(dialog instanceof AlertDialog)) return buttons;
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = ((AlertDialog) dialog).getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) buttons.add(button);
        }
        return buttons;
    }

    /** The person at the till presses the button of that text (Yes, No, Ok…) on the dialog showing. */
    private static void press(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            for (Button button : buttons(dialog)) {
                if (button.getText().toString().equalsIgnoreCase(text)) {
                    button.performClick();
                    return;
                }
            }
        }
        throw new IllegalStateException("no dialog showing with a button " + text);
    }

    /** Prints a dialog the app shows, once: {@code dialog <title>: <message> [<button>]…}. */
    private void printShownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || dialog == shownDialog || !dialog.isShowing()) return;
        shownDialog = dialog;
        StringBuilder line = new StringBuilder("dialog ").append(dialog.getWindow().getAttributes().getTitle());
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) line.append(": ").append(message.getText());
        for (Button button : buttons(dialog)) line.append(" [").append(button.getText()).append(']');
        ReactContext.jsOutput.accept(line.toString());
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
            printShownDialog();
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

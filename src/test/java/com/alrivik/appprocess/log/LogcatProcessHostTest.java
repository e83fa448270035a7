/*
 * Robolectric checks on the logcat child process that APHMgr starts with the app and LogcatModule
 * controls from JS. Lines are appended to the file named by LOGCAT_BUFFER, and tests wait until
 * .log files appear in the app's logs folder. Other tests upload those files gzipped to the
 * S3Server folder under a store and device path, clean old files by their timestamped names, and
 * see a failed upload reported. A nanoTime nonce keeps each run's store folder and line text
 * apart, and tearDown terminates both children after every test.
 */
package com.alrivik.appprocess.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alrivik.appprocess.APHMgr;
import com.alrivik.posRn.JsHarness;
import com.google.gson.JsonObject;

import io.alrivik.appprocess.AppProcessHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import stubs.S3Server;

/** The logcat child as the start's APHMgr.start builds it and LogcatModule drives it. */
@RunWith(RobolectricTestRunner.class)
public class LogcatProcessHostTest {
    private Application app;
    private File logs;
    private JsHarness js;
    /**
     * The nonce is unique per test instance, so files and lines from earlier runs are not mistaken
     * for this one's.
     */
    private final String nonce = Long.toString(System.nanoTime());

    @Before
    public void setUp() {
        js = new JsHarness();
        app = RuntimeEnvironment.getApplication();
        // This is the logs folder in the app's data dir, where captured lines are expected as .log
        // files.
        logs = new File(app.getApplicationInfo().dataDir, "logs");
    }

    @After
    public void tearDown() {
        APHMgr.grantUSBPerm.terminate();
        // The logcat host may be null if it never started, hence the check before terminating it.
        if (APHMgr.logcat.host != null) APHMgr.logcat.host.terminate();
    }

    private void startLogcat(String store, String device) {
        // The bucket and the last two arguments decide where uploads land:
        // pos-logs/logs/<store>/<device> under the S3 server's root.
        assertEquals("resolve \"ok\"", js.call("LogcatModule.startLogcat \"pos-logs\" \"eu-central-1\" \"AKID\" \"secret\" \""
                + store + "\" \"" + device + "\"", "resolve"));
    }

    /** The start's APHMgr.start starts both children, and each answers its first message. */
    @Test
    public void bothChildrenRunAndAnswer() throws Exception {
        AppProcessHost grant = APHMgr.grantUSBPerm;
        LogcatProcessHost logcat = APHMgr.logcat;
        assertTrue(grant.process.isAlive());
        assertTrue(logcat.host.process.isAlive());
        JsonObject request = new JsonObject();
        request.addProperty("action", "grantUsbPerm");
        // No device folder is set up for this path in this test, and the child answers 0.
        request.addProperty("path", "/dev/bus/usb/009/099");
        request.addProperty("uid", 10001);
        CompletableFuture<JsonObject> granted = new CompletableFuture<>();
        grant.send(request, granted::complete);
        assertEquals(0, granted.get(60, TimeUnit.SECONDS).get("grantUsbPerm").getAsInt());
        JsonObject init = new JsonObject();
        init.addProperty("action", "initLog");
        init.addProperty("logDirPath", logs.getPath());
        init.addProperty("processId", 1);
        init.addProperty("packageName", app.getPackageName());
        CompletableFuture<JsonObject> initialized = new CompletableFuture<>();
        logcat.host.send(init, initialized::complete);
        // Only an answer within 60 seconds is required; its content is not checked.
        initialized.get(60, TimeUnit.SECONDS);
    }

    /** startLogcat, then the status is running, lines reach the logs folder; stopLogcat, then stopped. */
    @Test
    public void startCapturesUntilStopped() throws Exception {
        startLogcat("store", "device");
        assertEquals("resolve \"running\"", js.call("LogcatModule.getLogcatStatus", "resolve"));
        // Lines keep being written until a .log file appears, since the child may not be reading
        // when the first line is written.
        assertTrue(logUntil(() -> logFiles().length > 0));
        assertEquals("resolve \"ok\"", js.call("LogcatModule.stopLogcat", "resolve"));
        assertEquals("resolve \"stopped\"", js.call("LogcatModule.getLogcatStatus", "resolve"));
    }

    /** uploadLogcatNow puts the captured lines, gzipped, into the S3 stand-in under logs/<storeId>/<deviceId>/. */
    @Test
    public void uploadPutsGzipsIntoS3() throws Exception {
        String store = "store-" + nonce;
        startLogcat(store, "device-1");
        assertTrue(logUntil(() -> logFiles().length > 0));
        File folder = new File(S3Server.root(), "pos-logs/logs/" + store + "/device-1");
        assertEquals("resolve \"ok\"", js.call("LogcatModule.uploadLogcatNow", "resolve"));
        // Arrival is checked on disk rather than through the call's result, so the folder is
        // polled.
        assertTrue(waitFor(() -> folder.list() != null && folder.list().length > 0));
        String uploaded = "";
        for (File gz : folder.listFiles()) {
            assertTrue(gz.getName().endsWith(".log.gz"));
            try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(gz))) {
                // Every file is decompressed and the texts are joined, so the line may sit in any
                // of them.
                uploaded += new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertTrue(uploaded.contains("ReactNativeJS: line "));
    }

    /** cleanOldLogs removes the log files past their age and keeps the recent ones. */
    @Test
    public void cleanOldLogsRemovesOldFiles() throws Exception {
        logs.mkdirs();
        // This name uses the same yyyy-MM-dd HH-mm-ss pattern as the recent file. Both files are
        // created now, so only the names can make this one old.
        File old = new File(logs, "2020-01-01 10-00-00.log");
        File recent = new File(logs, new java.text.SimpleDateFormat("yyyy-MM-dd HH-mm-ss", java.util.Locale.US).format(new java.util.Date()) + ".log");
        assertTrue(old.createNewFile() && recent.createNewFile());
        assertEquals("resolve \"ok\"", js.call("LogcatModule.cleanOldLogs", "resolve"));
        // The file may be deleted after the call resolves, so its removal is polled.
        assertTrue(waitFor(() -> !old.exists()));
        assertTrue(recent.exists());
    }

    /** A failed upload (S3 not configured) reaches the caller's onFailed. */
    @Test
    public void failedUploadIsReported() throws Exception {
        CompletableFuture<String> outcome = new CompletableFuture<>();
        // onCompleted and onFailed complete the same future, so whichever is called first decides
        // the outcome.
        APHMgr.logcat.uploadLogs("s1", new ILogFileUploadProgress() {
            @Override public void onFilUploaded() {}
            @Override public void onCompleted() { outcome.complete("completed"); }
            @Override public void onFailed() { outcome.complete("failed"); }
        });
        assertEquals("failed", outcome.get(60, TimeUnit.SECONDS));
    }

    private File[] logFiles() {
        File[] files = logs.listFiles((dir, name) -> name.endsWith(".log"));
        // listFiles returns null while the folder does not exist, which is treated as no files.
        return files == null ? new File[0] : files;
    }

    /** Logs a line through the logcat stand-in's buffer until the condition holds. */
    private boolean logUntil(BooleanSupplier condition) throws Exception {
        // Each poll appends one more line before checking, so the buffer grows until the condition
        // holds.
        return waitFor(() -> {
            try (FileWriter out = new FileWriter(System.getenv("LOGCAT_BUFFER"), true)) {
                out.write("I/ReactNativeJS: line " + nonce + "\n");
            } catch (Exception e) {
                // The write is wrapped because a BooleanSupplier cannot throw a checked exception.
                throw new IllegalStateException(e);
            }
            return condition.getAsBoolean();
        });
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // There are up to 120 checks, 500 ms apart, giving about a minute.
        for (int i = 0; i < 120; i++) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(500);
        }
        return false;
    }
}

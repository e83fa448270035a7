/*
 * Tests LoganModule through the JS console: logging at each level, flushing to files, reading the
 * files back by decrypting them, and uploading them to LoganUploadServer, to a closed port or to a
 * server that never answers. Every record read back is a JSON object with text, type and time.
 * setUp flushes what the app's start wrote and then sets the static started time. readLog leaves
 * out records older than that time unless asked, so each test sees only its own records.
 */
package com.alrivik.logan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alrivik.posRn.JsHarness;
import com.alrivik.posRn.MainApplication;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.LoganUploadServer;

@RunWith(RobolectricTestRunner.class)
public class LoganModuleTest {
    /**
     * Used as both the AES key and the IV when readLog decrypts.
     */
    private static final byte[] KEY = "0123456789012345".getBytes(StandardCharsets.UTF_8);
    /**
     * The appTag of the start's boot record, found inside the JSON held in that record's text.
     */
    private static final String BOOT = "native:boot";
    /** When the start's own records (the boot record, MainActivity's start) had been written. */
    private static long started;

    /**
     * Creating the harness boots the app, and that start writes the boot record.
     */
    private final JsHarness js = new JsHarness();
    private File logDir;

    @Before
    public void setUp() {
        // the app's ANR watchdog would log into the tests' logs once the main looper is idle
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ANRWatchDog) thread.interrupt();
        }
        Application app = RuntimeEnvironment.getApplication();
        // The same directory the app logs into, as MainApplication picks it from the external
        // files directory and the files directory.
        logDir = MainApplication.loganLogDir(app.getExternalFilesDir(null), app.getFilesDir());
        js.call("LoganModule.flush", "done");
        // The flush has written everything from the start. started is set one millisecond ahead
        // and the loop spins until the clock reaches it, so start records have times below started
        // and later records times at or above it. Example: if the flush ends at 1000 ms, started
        // is 1001 and the loop returns at 1001.
        started = System.currentTimeMillis() + 1;
        while (System.currentTimeMillis() < started) Thread.yield();
    }

    @Test
    public void theAppsStartWritesTheBootRecordEncrypted() throws Exception {
        File[] files = logDir.listFiles();
        // After the start's flush there is a single log file.
        assertEquals(1, files.length);
        // ISO-8859-1 maps every byte to one character, so the text would contain BOOT only if the
        // record had been stored unencrypted.
        assertFalse(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.ISO_8859_1).contains(BOOT));
        JSONObject boot = readLog(logDir, true).get(0);
        assertEquals(BOOT, new JSONObject(boot.getString("text")).getString("appTag"));
        // Type 1 is the same value that info records carry in the next test.
        assertEquals(1, boot.getInt("type"));
        assertTrue(Math.abs(System.currentTimeMillis() - boot.getLong("time")) < 60_000);
    }

    @Test
    public void levelsAreReadBackWithTheirTypesAfterFlush() throws Exception {
        // The level names map to types debug 0, info 1, warn 2 and error 3, and a custom type "2"
        // is stored as 2. The call with "warn" as its type leaves no record, as the expected list
        // shows.
        js.call("LoganModule.log \"custom\" \"2\"", "done");
        js.call("LoganModule.debug \"d\"", "done");
        js.call("LoganModule.info \"i\"", "done");
        js.call("LoganModule.warn \"w\"", "done");
        js.call("LoganModule.error \"e\"", "done");
        js.call("LoganModule.log \"not logged\" \"warn\"", "done");
        // Nothing logged since started is on disk until the flush.
        assertTrue(readLog().isEmpty());

        js.call("LoganModule.flush", "done");
        List<String> got = new ArrayList<>();
        for (JSONObject entry : readLog()) got.add(entry.getString("text") + ":" + entry.getInt("type"));
        assertEquals(Arrays.asList("custom:2", "d:0", "i:1", "w:2", "e:3"), got);
    }

    @Test
    public void uploadDeletesWhatTheServerTookAndKeepsWhatItRefused() throws Exception {
        log("to upload");
        File logged = logDir.listFiles()[0];
        byte[] bytes = Files.readAllBytes(logged.toPath());
        // An empty file with a numeric name, since readLog parses names as longs. The server
        // answers it with 400.
        File empty = new File(logDir, "1");
        assertTrue(empty.createNewFile());

        JSONObject report = upload("http://127.0.0.1:" + LoganUploadServer.PORT + "/logan/upload");

        // Two files are sent: the logged one is taken with 200 and deleted, while the empty one
        // gets 400 and stays.
        assertEquals(2, report.getInt("files"));
        assertEquals(1, report.getInt("sent"));
        assertEquals(1, report.getInt("failed"));
        assertEquals(1, report.getJSONObject("codes").getInt("200"));
        assertEquals(1, report.getJSONObject("codes").getInt("400"));
        assertFalse(logged.exists());
        assertTrue(empty.exists());
        // LoganUploadServer keeps what it received under logan-upload in the temporary directory,
        // named as the sent file. Comparing bytes shows the file went out unchanged.
        File received = new File(new File(System.getProperty("java.io.tmpdir"), "logan-upload"), logged.getName());
        assertArrayEquals(bytes, Files.readAllBytes(received.toPath()));
        // writes after the upload go to a new file
        log("after");
        // The upload deleted the old file, so "after" is read back from a new file.
        assertEquals("after", readLog().get(0).getString("text"));
    }

    @Test
    public void uploadToAStoppedServerCountsFailures() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        log("kept");

        JSONObject report = upload("http://127.0.0.1:" + closedPort + "/logan/upload");

        assertEquals(0, report.getInt("sent"));
        assertEquals(1, report.getInt("failed"));
        // The refused connection gives no HTTP status, and the failure is counted under code "0".
        assertEquals(1, report.getJSONObject("codes").getInt("0"));
        // A failed upload leaves the file and its record in place.
        assertEquals("kept", readLog().get(0).getString("text"));
    }

    @Test
    public void uploadAnswersAfterTheTimeoutWhenNoCallbackComes() throws Exception {
        log("hanging");
        // accepts connections in its backlog but never answers
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // Marks where this call's output starts, so only its lines are searched.
            int from = js.output.size();
            // handle is used instead of js.call so the test can first check that no answer has
            // come yet.
            js.console.handle("LoganModule.uploadLogs \"http://127.0.0.1:" + silent.getLocalPort() + "/\" \"key\"");
            Thread.sleep(1000);
            assertTrue(js.output.subList(from, js.output.size()).stream().noneMatch(line -> line.startsWith("re")));

            // Moves the main looper's clock 45 s ahead, which runs a timeout posted there. The
            // report then says timedOut, with the one file pending and none sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));

            JSONObject report = report(js.await(from, "re"));
            assertTrue(report.getBoolean("timedOut"));
            assertEquals(1, report.getInt("pending"));
            assertEquals(0, report.getInt("sent"));
        }
    }

    private void log(String text) {
        js.call("LoganModule.info \"" + text + "\"", "done");
        js.call("LoganModule.flush", "done");
    }

    private JSONObject upload(String url) throws Exception {
        return report(js.call("LoganModule.uploadLogs \"" + url + "\" \"access-key\"", "re"));
    }

    private static JSONObject report(String line) throws Exception {
        // Same unwrapping as in CloverModuleTest: the JSON string after "resolve " holds the
        // report's JSON.
        return new JSONObject(JsonParser.parseString(line.substring("resolve ".length())).getAsString());
    }

    private List<JSONObject> readLog() throws Exception {
        return readLog(logDir, false);
    }

    /** Decrypts every file of the log directory, newest file first; the start's own records only if asked. */
    private static List<JSONObject> readLog(File logDir, boolean withStart) throws Exception {
        List<JSONObject> entries = new ArrayList<>();
        File[] files = logDir.listFiles();
        if (files == null) return entries;
        // Names are parsed as longs and sorted in descending order, so the newest file comes
        // first. A name that is not a number would throw here.
        Arrays.sort(files, (a, b) -> Long.compare(Long.parseLong(b.getName()), Long.parseLong(a.getName())));
        for (File file : files) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                while (true) {
                    int length;
                    try {
                        // Each file is a run of frames: a 4-byte big-endian length, then that many
                        // bytes of ciphertext. End of file where a length should start ends the
                        // file.
                        length = in.readInt();
                    } catch (EOFException end) {
                        break;
                    }
                    byte[] chunk = new byte[length];
                    in.readFully(chunk);
                    // Each frame is its own AES/CBC message with PKCS5 padding. Its plaintext is
                    // newline-separated JSON records.
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(KEY));
                    for (String line : new String(cipher.doFinal(chunk), StandardCharsets.UTF_8).split("\n")) {
                        JSONObject entry = new JSONObject(line);
                        // Records older than started were written by the start and are skipped
                        // unless withStart is set.
                        if (withStart || entry.getLong("time") >= started) entries.add(entry);
                    }
                }
            }
        }
        return entries;
    }
}

package com.alrivik.logan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alrivik.posRn.MainApplication;
import com.dianping.logan.LoganConfig;
import com.github.anrwatchdog.ANRWatchDog;
import com.dianping.logan.LoganGiga;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.LoganUploadServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoganModuleTest {
    private static final byte[] KEY = "0123456789012345".getBytes(StandardCharsets.UTF_8);

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File logDir;
    private LoganModule module;

    @Before
    public void initLoganAsMainApplicationDoes() throws Exception {
        logDir = new File(tmp.getRoot(), "logan_v1");
        LoganGiga.init(new LoganConfig.Builder()
                .setCachePath(tmp.getRoot().getPath())
                .setPath(logDir.getPath())
                .setEncryptKey16(KEY)
                .setEncryptIV16(KEY)
                .build());
        module = new LoganModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
    }

    @Test
    @Config(application = MainApplication.class)
    public void theAppsStartWritesTheBootRecordEncrypted() throws Exception {
        // the app's ANR watchdog would log into the other tests' logs once the main looper is idle
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ANRWatchDog) thread.interrupt();
        }
        Application app = RuntimeEnvironment.getApplication();
        File bootDir = MainApplication.loganLogDir(app.getExternalFilesDir(null), app.getFilesDir());
        File[] files = bootDir.listFiles();
        assertEquals(1, files.length);
        assertFalse(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.ISO_8859_1).contains("native:boot"));
        JSONObject boot = readLog(bootDir).get(0);
        assertEquals("native:boot", new JSONObject(boot.getString("text")).getString("appTag"));
        assertEquals(1, boot.getInt("type"));
        assertTrue(Math.abs(System.currentTimeMillis() - boot.getLong("time")) < 60_000);
    }

    @Test
    public void levelsAreReadBackWithTheirTypesAfterFlush() throws Exception {
        module.log("custom", "2");
        module.debug("d");
        module.info("i");
        module.warn("w");
        module.error("e");
        module.log("not logged", "warn");
        assertTrue(readLog().isEmpty());

        module.flush();
        List<String> got = new ArrayList<>();
        for (JSONObject entry : readLog()) got.add(entry.getString("text") + ":" + entry.getInt("type"));
        assertEquals(Arrays.asList("custom:2", "d:0", "i:1", "w:2", "e:3"), got);
    }

    @Test
    public void uploadDeletesWhatTheServerTookAndKeepsWhatItRefused() throws Exception {
        LoganUploadServer server = LoganUploadServer.start(tmp.newFolder("server"), 0);
        try {
            module.info("to upload");
            module.flush();
            File logged = logDir.listFiles()[0];
            byte[] bytes = Files.readAllBytes(logged.toPath());
            File empty = new File(logDir, "1");
            assertTrue(empty.createNewFile());

            JSONObject report = upload("http://127.0.0.1:" + server.port() + "/logan/upload");

            assertEquals(2, report.getInt("files"));
            assertEquals(1, report.getInt("sent"));
            assertEquals(1, report.getInt("failed"));
            assertEquals(1, report.getJSONObject("codes").getInt("200"));
            assertEquals(1, report.getJSONObject("codes").getInt("400"));
            assertFalse(logged.exists());
            assertTrue(empty.exists());
            assertArrayEquals(bytes, Files.readAllBytes(new File(server.folder(), logged.getName()).toPath()));
            // writes after the upload go to a new file
            module.info("after");
            module.flush();
            assertEquals("after", readLog().get(0).getString("text"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void uploadToAStoppedServerCountsFailures() throws Exception {
        LoganUploadServer server = LoganUploadServer.start(tmp.newFolder("server"), 0);
        server.stop();
        module.info("kept");
        module.flush();

        JSONObject report = upload("http://127.0.0.1:" + server.port() + "/logan/upload");

        assertEquals(0, report.getInt("sent"));
        assertEquals(1, report.getInt("failed"));
        assertEquals(1, report.getJSONObject("codes").getInt("0"));
        assertEquals("kept", readLog().get(0).getString("text"));
    }

    @Test
    public void uploadAnswersAfterTheTimeoutWhenNoCallbackComes() throws Exception {
        module.info("hanging");
        module.flush();
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        // accepts connections in its backlog but never answers
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            module.uploadLogs("http://127.0.0.1:" + silent.getLocalPort() + "/", "key", promise(answers));
            assertNull(answers.poll(1, TimeUnit.SECONDS));

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));

            JSONObject report = new JSONObject((String) answers.poll(1, TimeUnit.SECONDS));
            assertTrue(report.getBoolean("timedOut"));
            assertEquals(1, report.getInt("pending"));
            assertEquals(0, report.getInt("sent"));
        }
    }

    private JSONObject upload(String url) throws Exception {
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        module.uploadLogs(url, "access-key", promise(answers));
        return new JSONObject((String) answers.poll(30, TimeUnit.SECONDS));
    }

    /** Decrypts every file of the log directory, newest file first. */
    private List<JSONObject> readLog() throws Exception {
        return readLog(logDir);
    }

    private static List<JSONObject> readLog(File logDir) throws Exception {
        List<JSONObject> entries = new ArrayList<>();
        File[] files = logDir.listFiles();
        if (files == null) return entries;
        Arrays.sort(files, (a, b) -> Long.compare(Long.parseLong(b.getName()), Long.parseLong(a.getName())));
        for (File file : files) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                while (true) {
                    int length;
                    try {
                        length = in.readInt();
                    } catch (EOFException end) {
                        break;
                    }
                    byte[] chunk = new byte[length];
                    in.readFully(chunk);
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(KEY));
                    for (String line : new String(cipher.doFinal(chunk), StandardCharsets.UTF_8).split("\n")) {
                        entries.add(new JSONObject(line));
                    }
                }
            }
        }
        return entries;
    }

    private static Promise promise(BlockingQueue<Object> answers) {
        return new Promise() {
            @Override public void resolve(Object value) { answers.add(value); }
            @Override public void reject(String code, String message) { answers.add("reject " + code + " " + message); }
            @Override public void reject(String code, Throwable t) { reject(code, String.valueOf(t)); }
            @Override public void reject(String code, String message, Throwable t) { reject(code, message); }
            @Override public void reject(Throwable t) { reject("error", String.valueOf(t)); }
            @Override public void reject(String message) { reject(message, message); }
        };
    }
}

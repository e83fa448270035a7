package com.dianping.logan;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The fork's log writer. Entries are kept in memory until a flush (or until the buffer is full);
 * a flush appends them as one chunk to the current file under the config's path.
 *
 * <p>A file is named by its creation time in milliseconds and holds one day: the first flush on a
 * later day starts a new file. A file is a sequence of chunks, each a 4-byte big-endian length
 * followed by that many bytes of AES/CBC/PKCS5Padding cipher text made with the config's key and
 * IV; a chunk's plain text holds one JSON object a line, {"text", "type", "time"}.</p>
 */
class LoganControlCenterGiga {
    private static final String TAG = "LoganGiga";

    /** Buffered characters after which a write flushes by itself. */
    private static final int MAX_BUFFERED_CHARS = 16 * 1024;

    private static LoganControlCenterGiga sInstance;

    private final LoganConfig config;
    private final File dir;
    private final StringBuilder buffer = new StringBuilder();
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private String fileName;
    private int bufferedEntries;
    private long entriesWritten;
    private int writeErrors;
    private String lastWriteError;

    private LoganControlCenterGiga(LoganConfig config) {
        this.config = config;
        this.dir = new File(config.path);
    }

    static synchronized LoganControlCenterGiga instance(LoganConfig config) {
        if (sInstance == null || sInstance.config != config) {
            sInstance = new LoganControlCenterGiga(config);
        }
        return sInstance;
    }

    /** Ends the current file: what is buffered goes to it, later entries to fileName. */
    synchronized void create(String fileName) {
        flush();
        this.fileName = fileName;
    }

    synchronized void write(String log, int type) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("text", log);
            entry.put("type", type);
            entry.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            // never happens for string and number values
        }
        buffer.append(entry).append('\n');
        bufferedEntries++;
        if (buffer.length() >= MAX_BUFFERED_CHARS) {
            flush();
        }
    }

    synchronized void flush() {
        if (bufferedEntries == 0) return;
        String chunk = buffer.toString();
        int entries = bufferedEntries;
        buffer.setLength(0);
        bufferedEntries = 0;

        long now = System.currentTimeMillis();
        if (fileName == null || isEarlierDay(fileName, now)) {
            fileName = String.valueOf(now);
        }
        File file = new File(dir, fileName);
        try {
            byte[] cipherText = encrypt(chunk.getBytes(StandardCharsets.UTF_8));
            dir.mkdirs();
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file, true))) {
                out.writeInt(cipherText.length);
                out.write(cipherText);
            }
            entriesWritten += entries;
            if (Logan.sDebug) Log.d(TAG, "flushed " + entries + " entries to " + file);
        } catch (IOException | GeneralSecurityException e) {
            writeErrors++;
            lastWriteError = String.valueOf(e);
            Log.e(TAG, "Failed to write " + entries + " entries to " + file, e);
            LoganGiga.onListenerLogWriteStatus("flush", -1);
        }
    }

    /**
     * Runs the runnable on the sending thread once for each named file of the log directory,
     * after the buffered entries are flushed.
     */
    void send(String[] fileNames, SendLogRunnable runnable) {
        flush();
        sender.execute(() -> {
            for (String name : fileNames) {
                runnable.setLogFile(new File(dir, name));
                runnable.run();
            }
        });
    }

    synchronized Map<String, Object> writeDiagnostics() {
        Map<String, Object> diagnostics = new HashMap<>();
        diagnostics.put("logFile", fileName);
        diagnostics.put("entriesWritten", entriesWritten);
        diagnostics.put("bufferedEntries", bufferedEntries);
        diagnostics.put("writeErrors", writeErrors);
        if (lastWriteError != null) diagnostics.put("lastWriteError", lastWriteError);
        return diagnostics;
    }

    File getDir() {
        return dir;
    }

    private byte[] encrypt(byte[] plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(config.encryptKey16, "AES"),
                new IvParameterSpec(config.encryptIv16));
        return cipher.doFinal(plain);
    }

    /** Whether a file named by its creation time was created on a day before now. */
    private static boolean isEarlierDay(String fileName, long now) {
        try {
            return !Util.getDateStr(Long.parseLong(fileName)).equals(Util.getDateStr(now));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

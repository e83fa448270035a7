/*
 * Starts a child process with app_process and a given main class, loaded from the APK, and
 * exchanges JSON lines with it over the child's standard streams. Two daemon threads serve the
 * child: read dispatches its output lines and readErrors copies its standard error to the log.
 * send gives each message a rising id, keeps its callback and send time in pending, and writes one
 * line to the child. read marks readyAt when the ready line comes, hands log lines to the
 * listeners, and passes replies to their callbacks unless they have expired. send also removes
 * expired entries each time it runs.
 */
package io.alrivik.appprocess;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Runs a class's main in a new process of the app's own code (app_process with the APK as its
 * class path) and talks to it in JSON lines over the process's standard streams (see AppProcess).
 * A reply goes to the callback given with its message, unless it comes later than timeout ms
 * after the message was sent, counted from the child's ready line. The child's standard error goes to
 * the log, so that the child never blocks on a full pipe.
 */
public class AppProcessHost {
    private static final String TAG = "AppProcessHost";

    public Process process;

    private final int timeout;
    private final Writer writer;
    /**
     * Changed only inside the synchronized send, so ids are unique and start at 1.
     */
    private long nextId = 1;
    /**
     * Before the ready line, max(sent, Long.MAX_VALUE) makes now minus it negative, so nothing
     * expires. For example, with a timeout of 5000, a send at 1000 and ready at 3000, a reply at
     * 7500 gives 4500 and is delivered, while one at 8100 gives 5100 and is dropped.
     */
    private volatile long readyAt = Long.MAX_VALUE;
    /**
     * A concurrent map, because send and the reader thread add and remove entries at the same
     * time.
     */
    private final Map<Long, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so registerLog may add listeners while the reader thread is iterating.
     */
    private final List<Consumer<String>> logListeners = new CopyOnWriteArrayList<>();

    private static class Pending {
        final Consumer<JsonObject> callback;
        final long sent;

        Pending(Consumer<JsonObject> callback, long sent) {
            this.callback = callback;
            this.sent = sent;
        }
    }

    private AppProcessHost(Process process, int timeout) {
        this.process = process;
        this.timeout = timeout;
        this.writer = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        // Daemon threads do not keep the VM alive; each is named with the child's pid.
        Thread reader = new Thread(this::read, TAG + "-" + process.pid());
        reader.setDaemon(true);
        reader.start();
        Thread errors = new Thread(this::readErrors, TAG + "-err-" + process.pid());
        errors.setDaemon(true);
        errors.start();
    }

    public static AppProcessHost create(Class<?> mainClass, String apkPath, int timeout) throws IOException {
        ProcessBuilder builder = new ProcessBuilder("app_process", "/system/bin", mainClass.getName());
        // CLASSPATH tells app_process where to find mainClass, here the APK.
        builder.environment().put("CLASSPATH", apkPath);
        Log.d(TAG, "create: " + mainClass.getName());
        return new AppProcessHost(builder.start(), timeout);
    }

    public void send(JsonObject data) {
        send(data, null);
    }

    /**
     * Synchronized so that ids stay unique and each message line is written whole, not mixed with
     * another send.
     */
    public synchronized void send(JsonObject data, Consumer<JsonObject> callback) {
        long now = System.currentTimeMillis();
        for (Iterator<Pending> it = pending.values().iterator(); it.hasNext(); ) {
            if (expired(it.next(), now)) it.remove();
        }
        long id = nextId++;
        // A message sent without a callback still gets an id, but no entry is kept, so its reply
        // finds nothing and is ignored.
        if (callback != null) pending.put(id, new Pending(callback, now));
        JsonObject message = new JsonObject();
        message.addProperty("id", id);
        message.add("data", data);
        try {
            writer.write(message + "\n");
            writer.flush();
        } catch (IOException e) {
            // The entry is removed so a failed write leaves nothing waiting, and the IOException
            // reaches the caller unchecked.
            pending.remove(id);
            throw new UncheckedIOException(e);
        }
    }

    public void registerLog(Consumer<String> listener) {
        logListeners.add(listener);
    }

    public void terminate() {
        process.destroy();
    }

    private boolean expired(Pending p, long now) {
        return now - Math.max(p.sent, readyAt) > timeout;
    }

    private void readErrors() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) Log.d(TAG, "child stderr: " + line);
        } catch (IOException e) {
            Log.d(TAG, "readErrors: " + e.getMessage());
        }
    }

    private void read() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                JsonObject message;
                try {
                    message = JsonParser.parseString(line).getAsJsonObject();
                } catch (RuntimeException e) {
                    Log.d(TAG, "child: " + line);
                    continue;
                }
                try {
                    if (message.has("ready")) {
                        readyAt = System.currentTimeMillis();
                    } else if (message.has("log")) {
                        for (Consumer<String> listener : logListeners) listener.accept(message.get("log").getAsString());
                    } else if (message.has("id")) {
                        // Removing the entry first means each reply is handled at most once; a
                        // late reply still removes its entry, but its callback is not called.
                        Pending p = pending.remove(message.get("id").getAsLong());
                        if (p != null && !expired(p, System.currentTimeMillis())) p.callback.accept(message.getAsJsonObject("json"));
                    }
                } catch (Exception e) {
                    // A failing listener or callback is logged, and reading goes on with the next
                    // line.
                    Log.e(TAG, "read: ", e);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "read: " + e.getMessage());
        }
    }
}

package com.alrivik.logan;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dianping.logan.LoganGiga;
import com.dianping.logan.SendLogCallback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

@ReactModule(name = LoganModule.NAME)
public class LoganModule extends ReactContextBaseJavaModule {
    public static final String NAME = "LoganModule";
    private static final String TAG = "LoganModule";

    /**
     * Version of the JSON report that uploadLogs() resolves with.
     */
    private static final int REPORT_VERSION = 2;

    /**
     * How long to wait for the per-file callbacks before the promise is answered anyway.
     */
    private static final long UPLOAD_REPORT_TIMEOUT_MS = 45_000;

    private ReactContext context;

    public LoganModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void log(String msg, String type) {
        try {
            int typeInt = Integer.parseInt(type);
            LoganGiga.w(msg, typeInt);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid log type: " + type, e);
        }
    }

    @ReactMethod
    public void debug(String msg) {
        this.log(msg, "0");
    }

    @ReactMethod
    public void info(String msg) {
        this.log(msg, "1");
    }

    @ReactMethod
    public void warn(String msg) {
        this.log(msg, "2");
    }

    @ReactMethod
    public void error(String msg) {
        this.log(msg, "3");
    }

    /**
     * Send the log files to the server
     *
     * @param url       upload URL
     * @param accessKey key passed on with every file upload
     * @param promise   resolves with a JSON report of the upload
     */
    @ReactMethod
    public void uploadLogs(String url, String accessKey, Promise promise) {
        uploadLogs(logFolder(), url, accessKey, promise);
    }

    /**
     * The directory Logan writes logs to, or "logan_v1" under the external files directory
     * when Logan does not report one.
     *
     * @return the log directory, or null when there is none
     */
    private File logFolder() {
        try {
            File dir = LoganGiga.getDir();
            if (dir != null) return dir;

            File externalPath = context.getApplicationContext().getExternalFilesDir(null);
            return externalPath == null ? null : new File(externalPath, "logan_v1");
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Uploads a snapshot of the files in logsDir, deleting each file the server accepted, and
     * answers the promise once: when the last callback came back or when the timeout ran out.
     */
    static void uploadLogs(File logsDir, String url, String accessKey, Promise promise) {

        // Always resolve, also when something throws.
        AtomicBoolean answered = new AtomicBoolean();
        JSONObject report = new JSONObject();
        // HTTP code ("200", "0", …) → number of files
        Map<String, Integer> codes = new HashMap<>();
        try {
            report.put("v", REPORT_VERSION);
            report.put("build", "1.32.23");

            // Writer diagnostics go into every report.
            for (Map.Entry<String, Object> diagnostic : LoganGiga.getWriteDiagnostics().entrySet()) {
                report.put(diagnostic.getKey(), diagnostic.getValue());
            }

            if (logsDir == null) {
                report.put("dir", "<getExternalFilesDir returned null>");
                report.put("dirExists", false);
                report.put("files", 0);
                answer(promise, answered, report, codes);
                return;
            }

            report.put("dir", logsDir.getAbsolutePath());
            report.put("dirExists", logsDir.isDirectory());
            Log.d(TAG, "Sending logs from " + logsDir + " to " + url);

            File[] disk = logsDir.isDirectory() ? logsDir.listFiles() : null;
            List<File> snapshot = new ArrayList<>();
            long bytes = 0;
            if (disk != null) {
                for (File file : disk) {
                    if (file.isFile()) {
                        snapshot.add(file);
                        bytes += file.length();
                    }
                }
            }
            report.put("files", snapshot.size());
            report.put("bytes", bytes);

            if (snapshot.isEmpty()) {
                answer(promise, answered, report, codes);
                return;
            }

            LoganGiga.c("" + System.currentTimeMillis());

            AtomicInteger sent = new AtomicInteger();
            AtomicInteger failed = new AtomicInteger();
            AtomicInteger pending = new AtomicInteger(snapshot.size());

            // Answer anyway after the timeout if some callbacks never come back; such a report
            // carries "timedOut" and the counts so far.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (answered.get()) return;
                    try {
                        report.put("sent", sent.get());
                        report.put("failed", failed.get());
                        report.put("pending", pending.get());
                        report.put("timedOut", true);
                    } catch (JSONException ignored) {
                        // never happens for int/bool values
                    }
                    answer(promise, answered, report, codes);
                }
            }, UPLOAD_REPORT_TIMEOUT_MS);

            for (final File file : snapshot) {
                LoganGiga.s(url, file.getName(), "pos-android", "unionId", accessKey, "1.32.23", "1.32.23", new SendLogCallback() {

                    @Override
                    public void onLogSendCompleted(int tracking, byte[] results) {
                        Log.d(TAG, "upload result, httpCode: " + tracking + ", details: " + (results != null ? new String(results) : ""));

                        // Delete the file only on a 2xx response; keep it for a retry otherwise
                        if (tracking >= 200 && tracking < 300) {
                            file.delete();
                            sent.incrementAndGet();
                        } else {
                            failed.incrementAndGet();
                            Log.w(TAG, "upload failed, keeping " + file.getName() + " for retry (httpCode: " + tracking + ")");
                        }
                        synchronized (codes) {
                            String key = String.valueOf(tracking);
                            Integer count = codes.get(key);
                            codes.put(key, count == null ? 1 : count + 1);
                        }
                        // The last callback answers.
                        if (pending.decrementAndGet() > 0) return;

                        try {
                            report.put("sent", sent.get());
                            report.put("failed", failed.get());
                        } catch (JSONException ignored) {
                            // never happens for int/bool values
                        }
                        answer(promise, answered, report, codes);
                    }
                });
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error uploading logs", t);

            try {
                report.put("error", String.valueOf(t));
            } catch (JSONException ignored) {
                // never happens: the message is stringified before it is put
            }
            answer(promise, answered, report, codes);
        }
    }

    /**
     * Resolve with the report, exactly once. The per-file callbacks and the watchdog race to this
     * point; whoever arrives second has nothing left to say.
     */
    private static void answer(Promise promise, AtomicBoolean answered, JSONObject report, Map<String, Integer> codes) {
        if (!answered.compareAndSet(false, true)) return;

        try {
            synchronized (codes) {
                if (!codes.isEmpty()) report.put("codes", new JSONObject(codes));
            }
        } catch (JSONException ignored) {
            // never happens for String keys and int values
        }
        promise.resolve(report.toString());
    }

    /**
     * Force flush the log files
     */
    @ReactMethod
    public void flush() {
        LoganGiga.f();
    }
}

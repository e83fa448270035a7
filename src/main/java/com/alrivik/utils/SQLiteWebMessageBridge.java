/*
 * Exposes the SQLite bridge to pages at the two local origins through a WebView message listener.
 * Each incoming message goes to the dispatcher, and the response is posted back through that
 * message's reply proxy on the main thread. The last reply proxy seen is also the target of a
 * heartbeat that a single-thread scheduler posts once a second. Slow, large or failed responses
 * are logged, and both failed responses and failed posts add to one error counter. shutdown stops
 * the heartbeat and the dispatcher.
 */
package com.alrivik.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SQLiteWebMessageBridge {
    public static final String WEB_MESSAGE_OBJECT_NAME = "SQLiteWebMessage";
    private static final String TAG = "SQLiteWebMessageBridge";
    /**
     * Package-visible so that ServerManager can use the same list when it decides which origin to
     * echo in its CORS headers.
     */
    static final Set<String> ALLOWED_ORIGINS = new HashSet<>(Arrays.asList(
            "http://localhost:8888",
            "http://127.0.0.1:8888"
    ));

    /**
     * Used as both the initial delay and the period, so the first heartbeat fires one second after
     * construction.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 1000L;

    private final Handler mainHandler;
    private final SQLiteBridgeDispatcher dispatcher;
    /**
     * One counter covers failed responses and failed postMessage calls, so the "total" in either
     * log line counts both kinds.
     */
    private final AtomicInteger totalWebMessageErrors;
    /**
     * Set once in the constructor; false when the WebView lacks message listener support, in which
     * case no heartbeat is scheduled.
     */
    private final boolean registered;
    /**
     * Created when the object is built, even if registration fails; shutdown is the only path here
     * that stops it.
     */
    private final ScheduledExecutorService heartbeatExecutor = Executors.newSingleThreadScheduledExecutor(r ->
            new Thread(r, "sqlite-webmessage-heartbeat")
    );
    // Written from the WebView callbacks and the main thread, read by the heartbeat executor thread.
    private volatile JavaScriptReplyProxy heartbeatProxy;
    /**
     * Read and written only inside the main-thread post, and reset after any successful heartbeat
     * so the next failure is logged again.
     */
    private volatile boolean heartbeatFailureLogged;

    /**
     * The dispatcher and handler are assigned before register, so both exist by the time the
     * listener delivers a message.
     */
    public SQLiteWebMessageBridge(WebView webView, SQLiteJavascriptInterface dbConnections) {
        this.dispatcher = new SQLiteBridgeDispatcher(dbConnections);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.totalWebMessageErrors = new AtomicInteger(0);
        this.registered = register(webView);

        if (this.registered) {
            startHeartbeat();
        }
    }

    public boolean isRegistered() {
        return registered;
    }

    /**
     * shutdownNow interrupts a heartbeat in progress; the web message listener is not removed
     * here.
     */
    public void shutdown() {
        heartbeatExecutor.shutdownNow();
        dispatcher.shutdown();
    }

    private void startHeartbeat() {
        // An exception escaping a scheduleAtFixedRate task cancels all later runs, so catching
        // Throwable keeps the heartbeat alive.
        heartbeatExecutor.scheduleAtFixedRate(() -> {
            try {
                postHeartbeat();
            } catch (Throwable ignored) {
            }
        }, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void postHeartbeat() {
        // The volatile field is read once, so the null check and the post use the same proxy even
        // if handleMessage replaces it meanwhile.
        JavaScriptReplyProxy proxy = heartbeatProxy;
        if (proxy == null) {
            return;
        }

        // Post to the main thread because WebView APIs must run on the main thread.
        String payload = SQLiteConnectionRegistry.heartbeatPayload();
        mainHandler.post(() -> {
            try {
                proxy.postMessage(payload);
                heartbeatFailureLogged = false;
            } catch (Exception e) {
                // Heartbeat errors can be noisy; log only the first failure until a post succeeds again.
                if (!heartbeatFailureLogged) {
                    heartbeatFailureLogged = true;
                    String message = "[SQLite:webmessage] heartbeat post failed error=" + e.getMessage();
                    Log.w(TAG, message);
                    SQLiteLog.write(message, 2);
                }
            }
        });
    }

    private boolean register(WebView webView) {
        // Without WEB_MESSAGE_LISTENER support, no listener is added and the constructor skips the
        // heartbeat.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            String message = "[SQLite:webmessage] WEB_MESSAGE_LISTENER is not supported";
            Log.w(TAG, message);
            SQLiteLog.write(message, 2);
            return false;
        }

        // Only pages whose origin is in ALLOWED_ORIGINS get the injected object; sourceOrigin and
        // isMainFrame are not checked again.
        WebViewCompat.addWebMessageListener(
                webView,
                WEB_MESSAGE_OBJECT_NAME,
                ALLOWED_ORIGINS,
                new WebViewCompat.WebMessageListener() {
                    @Override
                    public void onPostMessage(WebView view,
                                              WebMessageCompat message,
                                              Uri sourceOrigin,
                                              boolean isMainFrame,
                                              JavaScriptReplyProxy replyProxy) {
                        handleMessage(message.getData(), replyProxy);
                    }
                }
        );
        return true;
    }

    private void handleMessage(String data, JavaScriptReplyProxy replyProxy) {
        // Each message replaces the heartbeat target, so heartbeats go to whichever sender spoke
        // last, and none are sent before the first message.
        this.heartbeatProxy = replyProxy;

        // The callback is passed to the dispatcher; postResponse then moves the actual post onto
        // the main thread.
        dispatcher.dispatchAsync(data, (response, durationMs, requestLog) ->
                postResponse(replyProxy, response, durationMs, requestLog));
    }

    /**
     * Fills the request log with three empty strings, so log lines from this path show blank
     * method, db and sql.
     */
    private void postResponse(JavaScriptReplyProxy replyProxy,
                              SQLiteBridgeDispatcher.Response response,
                              long durationMs) {
        postResponse(replyProxy, response, durationMs, new SQLiteBridgeDispatcher.RequestLog("", "", ""));
    }

    private void postResponse(JavaScriptReplyProxy replyProxy,
                              SQLiteBridgeDispatcher.Response response,
                              long durationMs,
                              SQLiteBridgeDispatcher.RequestLog requestLog) {
        // response.data must not be null, because logResponse and the failure message both call
        // json.length().
        String json = response.data;

        // Record only slow, large or failed responses to avoid creating too much log noise.
        logResponse(response, json, durationMs, requestLog);

        // Logging happens before the post, so a failed response whose post also fails increments
        // the error counter twice.
        mainHandler.post(() -> {
            try {
                replyProxy.postMessage(json);
            } catch (Exception e) {
                int total = totalWebMessageErrors.incrementAndGet();
                String message = "[SQLite:webmessage] postMessage failed id=" + response.id
                        + " total=" + total
                        + " method=" + requestLog.method
                        + " db=" + requestLog.dbName
                        + " elapsed=" + durationMs + "ms"
                        + " size=" + json.length()
                        + " sql=" + truncateSql(requestLog.sql)
                        + " error=" + e.getMessage();
                Log.e(TAG, message, e);
                SQLiteLog.write(message, 2);
            }
        });
    }

    private void logResponse(SQLiteBridgeDispatcher.Response response,
                             String json,
                             long durationMs,
                             SQLiteBridgeDispatcher.RequestLog requestLog) {
        // The thresholds are strictly more than 1000 ms, or more than 524288 characters (512 *
        // 1024, counted in chars rather than bytes).
        boolean slow = durationMs > 1000L;
        boolean large = json.length() > 512 * 1024;
        boolean failed = !response.ok;

        if (slow || large || failed) {
            String message = "[SQLite:webmessage] response id=" + response.id
                    + " method=" + requestLog.method
                    + " db=" + requestLog.dbName
                    + " ok=" + response.ok
                    + " elapsed=" + durationMs + "ms"
                    + " size=" + json.length();
            if (failed) {
                // Only failed responses add the error text and the shortened SQL; slow or large
                // successful ones log at warning level without them.
                int total = totalWebMessageErrors.incrementAndGet();
                String failureMessage = message
                        + " total=" + total
                        + " error=" + response.error
                        + " sql=" + truncateSql(requestLog.sql);
                Log.e(TAG, failureMessage);
                SQLiteLog.write(failureMessage, 2);
            } else {
                Log.w(TAG, message);
                SQLiteLog.write(message, 2);
            }
        }
    }

    /**
     * A null statement gives "". Otherwise the text is flattened and trimmed, then cut to 200
     * characters; for example, a 250-character statement keeps its first 200. Tabs are left as
     * they are.
     */
    private String truncateSql(String sql) {
        if (sql == null) {
            return "";
        }

        // Replace line breaks with spaces to keep the log to a single line.
        String flattened = sql.replace('\n', ' ')
                .replace('\r', ' ')
                .trim();
        if (flattened.length() <= 200) {
            return flattened;
        }
        return flattened.substring(0, 200);
    }
}

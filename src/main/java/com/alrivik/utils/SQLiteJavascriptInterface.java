package com.alrivik.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript interface for SQLite operations.
 *
 * To use with WebView:
 * webView.addJavascriptInterface(new SQLiteJavascriptInterface(context), "SQLite");
 */
public class SQLiteJavascriptInterface {
    private static final String TAG = "SQLiteJSInterface";
    private static final String BRIDGE_SCRIPT =
            "if(!window.__sqliteCallbacks){window.__sqliteCallbacks={};}"
            + "if(!window.__sqliteMetrics){window.__sqliteMetrics={pending:0,received:0,timedOut:0,duplicates:0};}";
    private static final long MIGRATE_TABLE_LANE_TIMEOUT_MS = 1800000L;

    private Context context;

    public SQLiteJavascriptInterface(Context context) {
        this.context = context;
    }

    public interface SQLiteOperation<T> {
        T run() throws Exception;
    }

    public <T> T invokeFromWebMessage(SQLiteOperation<T> operation) throws Exception {
        return invokeFromWebMessage(null, operation);
    }

    public <T> T invokeFromWebMessage(String pageSession, SQLiteOperation<T> operation) throws Exception {
        webMessageDispatch.set(true);
        if (pageSession != null) {
            requestPageSession.set(pageSession);
        }
        try {
            return operation.run();
        } finally {
            webMessageDispatch.remove();
            requestPageSession.remove();
        }
    }

    /**
     * JS reports its pageSession token; a changed token is logged.
     */
    @JavascriptInterface
    public String setPageSession(String jsPageSession) {
        String previousPageSession = this.jsPageSession;
        this.jsPageSession = jsPageSession;
        if (jsPageSession != null && !jsPageSession.equals(previousPageSession)) {
            Log.i(TAG, "[SQLite:pageSession] " + previousPageSession + " -> " + jsPageSession);
        }
        return "success";
    }

    @JavascriptInterface
    public String setStoreId(String storeId) {
        // Publishes the store identity to the connection registry.
        SQLiteConnectionRegistry.setStoreId(storeId);
        return "success";
    }

    /**
     * The identity a call executes on: a per-thread pin (set for WebMessage
     * calls, which carry their session in the envelope) wins over the JS-
     * reported session (jsInterface calls).
     */
    private String currentPageSession() {
        String pinned = requestPageSession.get();
        return (pinned != null) ? pinned : jsPageSession;
    }

    /**
     * Run a database operation on its lane with a 30s timeout. Callers map
     * LaneBusyException to "error: sqlite busy" in their own catch blocks;
     * every other failure keeps the caller-specific error format.
     */
    private <T> T onLane(String databaseName, SQLiteConnectionRegistry.LaneOp<T> op) throws Exception {
        return onLane(databaseName, currentPageSession(), op);
    }

    private <T> T onLane(String databaseName, String pageSession, SQLiteConnectionRegistry.LaneOp<T> op) throws Exception {
        return SQLiteConnectionRegistry.runOnLane(databaseName, 30_000L, pageSession, op);
    }

    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();

    // Marks dispatch from the WebMessage command loop so backend logging
    // reflects the actual adapter instead of always reporting javascript-interface.
    private final ThreadLocal<Boolean> webMessageDispatch = ThreadLocal.withInitial(() -> false);

    // The identity of the page whose WebMessage is dispatching on this thread.
    private final ThreadLocal<String> requestPageSession = new ThreadLocal<>();

    // JS-reported pageSession (jsInterface path).
    private volatile String jsPageSession;

    // Read pool for concurrent operations
    private final ExecutorService readExecutor = Executors.newFixedThreadPool(4);
    private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

    // Pending async results for polling mechanism
    private final ConcurrentHashMap<String, String> asyncResults = new ConcurrentHashMap<>();

    // Pending callbacks tracking for acknowledgment and retry
    private final ConcurrentHashMap<String, PendingCallback> pendingCallbacks = new ConcurrentHashMap<>();
    private final ScheduledExecutorService retryExecutor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> retrySweepFuture;
    private static final long RETRY_TIMEOUT_MS = 3000L;  // 3s timeout before retry
    private static final long SWEEP_INTERVAL_MS = 2000L;  // Check every 2s for stale callbacks
    private static final int MAX_RETRY_ATTEMPTS = 3;

    // Metrics for callback delivery
    private final AtomicInteger totalCallbacksSent = new AtomicInteger(0);
    private final AtomicInteger totalRetries = new AtomicInteger(0);
    private final AtomicInteger totalFailures = new AtomicInteger(0);
    private final AtomicInteger totalSqlErrors = new AtomicInteger(0);

    private static class PendingCallback {
        final String callbackId;
        final String base64Result;
        final long createdAt;
        volatile int attemptCount;

        PendingCallback(String callbackId, String base64Result) {
            this.callbackId = callbackId;
            this.base64Result = base64Result;
            this.createdAt = System.currentTimeMillis();
            this.attemptCount = 1;
        }
    }

    // Interface to send JS callbacks to the main WebView
    public interface JsCallback {
        void evaluateJs(String script);
    }

    // Interface to trigger WebMessage-backed bridge creation.
    public interface ContentShellBridgeController {
        boolean isSupported();

        void requestBridge();
    }

    private volatile JsCallback jsCallback;
    private volatile ContentShellBridgeController contentShellBridgeController;

    public void setJsCallback(JsCallback callback) {
        this.jsCallback = callback;
        startRetrySweep();
    }

    public void setContentShellBridgeController(ContentShellBridgeController controller) {
        this.contentShellBridgeController = controller;
    }

    @JavascriptInterface
    public boolean isContentShellWebMessageSupported() {
        ContentShellBridgeController controller = contentShellBridgeController;
        return controller != null && controller.isSupported();
    }

    @JavascriptInterface
    public void requestContentShellWebMessageBridge() {
        ContentShellBridgeController controller = contentShellBridgeController;
        if (controller != null) {
            controller.requestBridge();
        }
    }

    public static void injectBridgeScript(WebView webView) {
        webView.evaluateJavascript(BRIDGE_SCRIPT, null);
    }

    public void injectBridgeScriptViaCallback() {
        if (jsCallback != null) {
            jsCallback.evaluateJs(BRIDGE_SCRIPT);
        }
    }

    public static String getBridgeScript() {
        return BRIDGE_SCRIPT;
    }

    private void sendCallback(String callbackId, String result) {
        if (jsCallback == null) {
            Log.w(TAG, "[SQLite:callback] jsCallback is null, cannot deliver callbackId=" + callbackId);
            return;
        }

        String base64 = Base64.encodeToString(result.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        // Track pending callback for acknowledgment
        pendingCallbacks.put(callbackId, new PendingCallback(callbackId, base64));
        totalCallbacksSent.incrementAndGet();

        deliverCallback(callbackId, base64);
    }

    private void deliverCallback(String callbackId, String base64Result) {
        if (jsCallback == null) {
            String msg = "[SQLite:callback] jsCallback is null during delivery, callbackId=" + callbackId;
            Log.w(TAG, msg);
            SQLiteLog.write(msg, 2);
            return;
        }

        // Validate callbackId to prevent XSS
        if (!isValidCallbackId(callbackId)) {
            String msg = "[SQLite:callback] Invalid callbackId: " + callbackId;
            Log.e(TAG, msg);
            SQLiteLog.write(msg, 2);
            pendingCallbacks.remove(callbackId);
            return;
        }

        try {
            jsCallback.evaluateJs("(function(){"
                    + "if(!window.__sqliteCallbacks)return;"
                    + "var cb=window.__sqliteCallbacks['" + callbackId + "'];"
                    + "if(!cb){if(window.SQLite&&window.SQLite.ackCallback)window.SQLite.ackCallback('" + callbackId + "');return;}"
                    + "delete window.__sqliteCallbacks['" + callbackId + "'];"
                    + "try{cb(decodeURIComponent(Array.prototype.map.call(atob('" + base64Result + "'),"
                    + "function(c){return '%'+('00'+c.charCodeAt(0).toString(16)).slice(-2)}).join('')));}"
                    + "catch(e){}"
                    + "if(window.SQLite&&window.SQLite.ackCallback)window.SQLite.ackCallback('" + callbackId + "');"
                    + "})()");
        } catch (Exception e) {
            String msg = "[SQLite:callback] evaluateJs failed for callbackId=" + callbackId;
            Log.e(TAG, msg, e);
            SQLiteLog.write(msg + " error=" + e.getMessage(), 2);
        }
    }

    private static boolean isValidCallbackId(String callbackId) {
        return callbackId != null && callbackId.matches("^cb_[a-z0-9]+_\\d+$");
    }

    /**
     * Called by JS after a callback successfully delivers.
     * Removes from pending tracking to prevent retry.
     */
    @JavascriptInterface
    public void ackCallback(String callbackId) {
        if (!isValidCallbackId(callbackId)) {
            return;
        }
        pendingCallbacks.remove(callbackId);
    }

    /**
     * Start a periodic sweep that finds stale pending callbacks and retries delivery.
     * This handles cases where evaluateJs succeeded but the JS callback wasn't consumed.
     */
    private void startRetrySweep() {
        if (retrySweepFuture != null) {
            retrySweepFuture.cancel(false);
        }
        retrySweepFuture = retryExecutor.scheduleAtFixedRate(() -> {
            try {
                long now = System.currentTimeMillis();
                for (Map.Entry<String, PendingCallback> entry : pendingCallbacks.entrySet()) {
                    PendingCallback pending = entry.getValue();
                    long timeSinceCreated = now - pending.createdAt;
                    // Estimate last attempt time based on attempt count
                    long lastAttemptAge = timeSinceCreated - (pending.attemptCount - 1) * RETRY_TIMEOUT_MS;

                    if (lastAttemptAge > RETRY_TIMEOUT_MS) {
                        if (pending.attemptCount >= MAX_RETRY_ATTEMPTS) {
                            // Give up
                            pendingCallbacks.remove(pending.callbackId);
                            totalFailures.incrementAndGet();
                            String msg = "[SQLite:callback] FAILED after " + MAX_RETRY_ATTEMPTS
                                    + " attempts, callbackId=" + pending.callbackId
                                    + " totalAge=" + timeSinceCreated + "ms";
                            SQLiteLog.write(msg, 2);
                            Log.e(TAG, msg);
                        } else {
                            // Retry
                            pending.attemptCount++;
                            totalRetries.incrementAndGet();
                            String msg = "[SQLite:callback] Retry #" + pending.attemptCount
                                    + " for callbackId=" + pending.callbackId
                                    + " age=" + timeSinceCreated + "ms";
                            Log.w(TAG, msg);
                            SQLiteLog.write(msg, 2);
                            deliverCallback(pending.callbackId, pending.base64Result);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "[SQLite:callback] Error in retry sweep", e);
            }
        }, SWEEP_INTERVAL_MS, SWEEP_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns callback delivery metrics as JSON for debugging.
     */
    @JavascriptInterface
    public String getCallbackMetrics() {
        try {
            JSONObject metrics = new JSONObject();
            metrics.put("totalSent", totalCallbacksSent.get());
            metrics.put("totalRetries", totalRetries.get());
            metrics.put("totalFailures", totalFailures.get());
            metrics.put("currentPending", pendingCallbacks.size());
            return metrics.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public void shutdown() {
        if (retrySweepFuture != null) {
            retrySweepFuture.cancel(false);
        }
        retryExecutor.shutdown();
        dbExecutor.shutdown();
        readExecutor.shutdown();
        writeExecutor.shutdown();
        pendingCallbacks.clear();
        asyncResults.clear();
    }

    /**
     * Clears pending callbacks and polled async results when the WebView goes away.
     * A destroyed WebView can never call ackCallback or getAsyncResult for these IDs,
     * so without this cleanup the retry sweep would keep calling evaluateJs for them.
     */
    public void clearPendingCallbacks() {
        int callbacksCleared = pendingCallbacks.size();
        int resultsCleared = asyncResults.size();
        pendingCallbacks.clear();
        asyncResults.clear();
        if (callbacksCleared > 0 || resultsCleared > 0) {
            Log.w(TAG, "[SQLite:callback] Cleared " + callbacksCleared
                    + " pending callbacks, " + resultsCleared
                    + " poll results (WebView lifecycle)");
        }
    }

    /**
     * Open or create a database
     * @param databaseName Database name
     * @return Success or error message
     */
    @JavascriptInterface
    public String openDatabase(String databaseName) {
        logOpenDatabase(databaseName);
        try {
            onLane(databaseName, db -> SQLiteConnectionRegistry.getOrOpen(context, databaseName));
            return "success";
        } catch (SQLiteConnectionRegistry.LaneBusyException busy) {
            return "error: sqlite busy";
        } catch (Exception e) {
            Log.e(TAG, "Error opening database", e);
            return "error: " + e.getMessage();
        }
    }

    /**
     * Close a database using the pooled connection
     * @param databaseName Database name
     * @return Success or error message
     */
    @JavascriptInterface
    public String closeDatabase(String databaseName) {
        Log.d(TAG, "Closing database: " + databaseName);
        if (SQLiteConnectionRegistry.isOpen(databaseName)) {
            try {
                return SQLiteConnectionRegistry.close(databaseName);
            } catch (Exception e) {
                Log.e(TAG, "Error closing database", e);
                return "error: " + e.getMessage();
            }
        }
        return "error: database not open";
    }

    /**
     * Quiesce the database lane for the current page session.
     */
    @JavascriptInterface
    public String quiesce(String databaseName) {
        return SQLiteConnectionRegistry.quiesce(databaseName, currentPageSession());
    }

    /**
     * Verified variant of quiesce.
     */
    @JavascriptInterface
    public String quiesceVerified(String databaseName) {
        return SQLiteConnectionRegistry.quiesceVerified(databaseName, currentPageSession());
    }

    /**
     * Debug-only fault injection: opens a transaction on the lane and leaves
     * it open, then reports the lane state.
     */
    @JavascriptInterface
    public String debugStrandTransaction(String databaseName) {
        String pageSession = currentPageSession();
        try {
            onLane(databaseName, pageSession, db -> {
                if (db == null) {
                    throw new IllegalStateException("database not open");
                }
                db.execSQL("BEGIN");
                SQLiteConnectionRegistry.afterStatement(databaseName, "BEGIN", pageSession);
                return null;
            });
            return "success: " + SQLiteConnectionRegistry.state(databaseName);
        } catch (Exception e) {
            return "error: " + e.getMessage();
        }
    }

    /**
     * Lane state diagnostic. Goes through the lane with a 2s cap when the lane
     * is free, so the report is authoritative; degrades to the state mirror
     * instead of hanging JS when the lane is busy.
     */
    @JavascriptInterface
    public String laneState(String databaseName) {
        try {
            return SQLiteConnectionRegistry.runOnLane(databaseName, 2_000L,
                    currentPageSession(),
                    db -> SQLiteConnectionRegistry.state(databaseName)).toString();
        } catch (Exception e) {
            // Broad catch is intentional: the degraded mirror beats any failure.
            return SQLiteConnectionRegistry.state(databaseName) + " (lane busy, mirror only)";
        }
    }

    /**
     * Execute PRAGMA statement on a database after it's opened
     *
     * @param databaseName Database name
     * @param pragmaName PRAGMA name (without the PRAGMA keyword, e.g., "key", "cipher_profile")
     * @param pragmaValue PRAGMA value
     * @return Success message or error
     */
    @JavascriptInterface
    public String setPragma(String databaseName, String pragmaName, String pragmaValue) {
        // The value is left out of the log since it may be an encryption key.
        Log.d(TAG, "Setting PRAGMA for " + databaseName + ": " + pragmaName);

        try {
            return onLane(databaseName, db -> {
                if (db == null) {
                    return "error: database not open";
                }

                // Build and execute the PRAGMA statement using rawQuery
                // Format: PRAGMA pragmaName = pragmaValue
                String sql = "PRAGMA " + pragmaName + " = " + pragmaValue;

                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, new Object[0]);

                    // Try to get the result of the pragma (if it returns one)
                    String result = "success";
                    if (cursor.moveToFirst() && cursor.getColumnCount() > 0) {
                        result = cursor.getString(0);
                    }

                    return result;
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            });
        } catch (SQLiteConnectionRegistry.LaneBusyException busy) {
            return "error: sqlite busy";
        } catch (Exception e) {
            Log.e(TAG, "Error setting PRAGMA", e);
            return "error: " + e.getMessage();
        }
    }

    /**
     * Execute SQL statement (INSERT, UPDATE, DELETE, etc.)
     * @param paramsJson JSON array of parameters
     * @return Success message or error
     */
    @JavascriptInterface
    public String executeSQL(String databaseName, String sql, String paramsJson) {
        return executeSQL(databaseName, sql, paramsJson, currentPageSession());
    }

    private String executeSQL(String databaseName, String sql, String paramsJson, String pageSession) {
        long startTime = System.currentTimeMillis();
        try {
            return onLane(databaseName, pageSession, db -> {
                if (db == null) {
                    logSqlFailure("executeSQL", databaseName, sql, "database not open");
                    return "error: database not open";
                }

                JSONArray params = new JSONArray(paramsJson);
                Object[] bindArgs = bindArgsOf(params);
                if (SQLiteConnectionRegistry.hasSuccessfulBoundaryOutcome(databaseName, sql,
                        pageSession)) {
                    return "success";
                }
                SQLiteConnectionRegistry.beforeStatement(databaseName, sql, pageSession);
                db.execSQL(sql, bindArgs);
                SQLiteConnectionRegistry.afterStatement(databaseName, sql, pageSession);
                CheckpointScheduler.onWriteStatement(databaseName, sql);
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed > 1000) {
                    SQLiteLog.write("[SQLite:slow] executeSQL " + elapsed + "ms db=" + databaseName
                            + " sql=" + sql.substring(0, Math.min(sql.length(), 200)),
                            2);
                }
                return "success";
            });
        } catch (SQLiteConnectionRegistry.LaneBusyException busy) {
            logSqlFailure("executeSQL", databaseName, sql, "sqlite busy");
            return "error: sqlite busy";
        } catch (Exception e) {
            Log.e(TAG, "Error executing SQL", e);
            // Report the statement as failed to the registry
            SQLiteConnectionRegistry.afterStatementFailed(databaseName, sql, pageSession);
            logSqlFailure("executeSQL", databaseName, sql, e.getMessage());
            return "error: " + e.getMessage();
        }
    }

    /**
     * Execute SELECT query
     * @param paramsJson JSON array of parameters
     * @return JSON array of results
     */
    @JavascriptInterface
    public String executeQuery(String databaseName, String sql, String paramsJson) {
        return executeQuery(databaseName, sql, paramsJson, currentPageSession());
    }

    private String executeQuery(String databaseName, String sql, String paramsJson, String pageSession) {
        try {
            StringBuilder buffer = new StringBuilder();
            String errorResult = executeQueryInto(databaseName, sql, paramsJson, pageSession, buffer);
            if (errorResult != null) {
                return errorResult;
            }
            return buffer.toString();
        } catch (OutOfMemoryError oom) {
            Log.e(TAG, "OutOfMemoryError executing query - data too large", oom);
            logSqlFailure("executeQuery", databaseName, sql, "OutOfMemoryError: Data too large to process");
            return "{\"error\": \"OutOfMemoryError: Data too large to process\"}";
        }
    }

    /**
     * Execute SELECT query and append the JSON array result directly into a
     * caller-owned StringBuilder. Returns null on success, or an error JSON string.
     */
    String executeQueryInto(String databaseName, String sql, String paramsJson, StringBuilder buffer) {
        return executeQueryInto(databaseName, sql, paramsJson, currentPageSession(), buffer);
    }

    private String executeQueryInto(String databaseName, String sql, String paramsJson, String pageSession, StringBuilder buffer) {
        try {
            return onLane(databaseName, pageSession, db -> {
                if (db == null) {
                    logSqlFailure("executeQuery", databaseName, sql, "database not open");
                    return "{\"error\": \"database not open\"}";
                }

                if (SQLiteConnectionRegistry.hasSuccessfulBoundaryOutcome(databaseName, sql,
                        pageSession)) {
                    // the statement is not run again; the result is the empty array
                    buffer.append("[]");
                    return null;
                }
                SQLiteConnectionRegistry.beforeStatement(databaseName, sql, pageSession);
                String errorResult = executeQueryOnLane(db, databaseName, sql, paramsJson, buffer);
                if (errorResult == null) {
                    SQLiteConnectionRegistry.afterStatement(databaseName, sql, pageSession);
                    CheckpointScheduler.onQueryStatement(databaseName, sql);
                }
                return errorResult;
            });
        } catch (SQLiteConnectionRegistry.LaneBusyException busy) {
            logSqlFailure("executeQuery", databaseName, sql, "sqlite busy");
            return "{\"error\": \"sqlite busy\"}";
        } catch (Exception e) {
            Log.e(TAG, "Error executing query", e);
            logSqlFailure("executeQuery", databaseName, sql, e.getMessage());
            // Ensure error message is properly escaped for JSON
            String errorMsg = String.valueOf(e.getMessage())
                    .replace("\"", "\\\"");
            return "{\"error\": \"" + errorMsg + "\"}";
        }
    }

    /**
     * Runs the query on the lane and appends the rows to the buffer as a JSON
     * array of objects; null means success. BLOB columns are reported as the
     * string "BLOB".
     */
    private String executeQueryOnLane(SqliteConnection db, String databaseName, String sql, String paramsJson, StringBuilder buffer) {
        Cursor cursor = null;
        try {
            long queryStartTime = System.currentTimeMillis();
            JSONArray params = new JSONArray(paramsJson);

            // Build args array more efficiently
            Object[] args = new Object[params.length()];
            for (int i = 0; i < params.length(); i++) {
                Object param = params.get(i);
                if (param == JSONObject.NULL) {
                    args[i] = null;
                } else if (param instanceof Integer || param instanceof Long) {
                    args[i] = params.getLong(i);
                } else if (param instanceof Double || param instanceof Float) {
                    args[i] = params.getDouble(i);
                } else if (param instanceof Boolean) {
                    args[i] = params.getBoolean(i) ? 1 : 0;
                } else if (param instanceof JSONObject) {
                    // Store JSONObject as JSON string
                    args[i] = param.toString();
                } else if (param instanceof JSONArray) {
                    // Store JSONArray as JSON string
                    args[i] = param.toString();
                } else {
                    // Default: convert to string
                    args[i] = params.getString(i);
                }
            }

            cursor = db.rawQuery(sql, args);
            try {
                int rowCount = 0;
                int bufferStart = buffer.length();

                buffer.append('[');

                if (cursor.moveToFirst()) {
                    do {
                        JSONObject row = new JSONObject();

                        // Process columns
                        boolean hasError = false;
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String columnName = cursor.getColumnName(i);
                            int fieldType = cursor.getType(i);

                            // A NULL column is reported as JSON null
                            if (fieldType == Cursor.FIELD_TYPE_NULL) {
                                row.put(columnName, JSONObject.NULL);
                                continue;
                            }

                            try {
                                switch (fieldType) {
                                    case Cursor.FIELD_TYPE_INTEGER:
                                        // Handle 64-bit integers
                                        row.put(columnName, cursor.getLong(i));
                                        break;

                                    case Cursor.FIELD_TYPE_FLOAT:
                                        // Handle floating point
                                        row.put(columnName, cursor.getDouble(i));
                                        break;

                                    case Cursor.FIELD_TYPE_STRING:
                                        row.put(columnName, cursor.getString(i));
                                        break;

                                    case Cursor.FIELD_TYPE_BLOB:
                                        row.put(columnName, "BLOB");
                                        break;

                                    default:
                                        Log.w(TAG, "Unknown field type " + fieldType + " for column '" + columnName + "'");
                                        // Try as string as fallback
                                        row.put(columnName, cursor.getString(i));
                                }
                            } catch (Exception fieldException) {
                                Log.e(TAG, "Error processing column '" + columnName + "' at row 0", fieldException);
                                hasError = true;
                            }
                        }

                        // Only add row if it was processed successfully
                        if (!hasError) {
                            rowCount++;
                            if (rowCount > 1) {
                                buffer.append(',');
                            }
                            // JSONObject.toString escapes quotes/backslashes in user strings.
                            String escapedRow = row.toString();
                            buffer.append(escapedRow);
                        }
                    } while (cursor.moveToNext());
                }

                buffer.append(']');
                long queryElapsed = System.currentTimeMillis() - queryStartTime;
                if (queryElapsed > 1000) {
                    SQLiteLog.write("[SQLite:slow] executeQuery " + queryElapsed + "ms db=" + databaseName
                            + " rows=" + rowCount + " resultSize=" + (buffer.length() - bufferStart)
                            + " sql=" + sql.substring(0, Math.min(sql.length(), 200)),
                            2);
                }

                return null;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (OutOfMemoryError oom) {
            Log.e(TAG, "OutOfMemoryError executing query - data too large", oom);
            logSqlFailure("executeQuery", databaseName, sql, "OutOfMemoryError: Data too large to process");
            return "{\"error\": \"OutOfMemoryError: Data too large to process\"}";
        } catch (Exception e) {
            Log.e(TAG, "Error executing query", e);
            e.printStackTrace();
            logSqlFailure("executeQuery", databaseName, sql, e.getMessage());
            // Ensure error message is properly escaped for JSON
            String errorMsg = e.getMessage().replace("\"", "\\\"");
            return "{\"error\": \"" + errorMsg + "\"}";
        }
    }

    /**
     * Get SQLite library version
     * @return SQLite version string
     */
    @JavascriptInterface
    public String getSQLiteVersion() {
        SqliteConnection db = null;
        Cursor cursor = null;
        try {
            db = SQLiteConnectionRegistry.engine().openInMemory();
            cursor = db.rawQuery("SELECT sqlite_version()", new Object[0]);
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return "error: SQLite version query returned no rows";
        } catch (Exception e) {
            Log.e(TAG, "Error reading SQLite version", e);
            return "error: " + e.getMessage();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Debug method to simulate a long-running query (for testing timeout functionality)
     * This method sleeps for 10 seconds.
     * @return Debug result message
     */
    @JavascriptInterface
    public String debugLongQuery() {
        try {
            long startTime = System.currentTimeMillis();
            Thread.sleep(10000); // Sleep for 10 seconds to trigger timeout
            long endTime = System.currentTimeMillis();

            JSONObject result = new JSONObject();
            result.put("adapter", "javascript-interface");
            result.put("elapsedMs", endTime - startTime);
            JSONArray resultArray = new JSONArray();
            resultArray.put(result);
            return resultArray.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error running debug long query", e);
            String errorMsg = e.getMessage().replace("\"", "\\\"");
            return "{\"error\": \"" + errorMsg + "\"}";
        }
    }

    /**
     * Generic async method that executes a task and sends the result to JS
     * via evaluateJavascript using the callback-based approach.
     */
    private void executeAsyncWithCallback(String callbackId, Supplier<String> operation) {
        dbExecutor.execute(() -> {
            try {
                String result = operation.get();
                sendCallback(callbackId, result);
            } catch (Exception e) {
                Log.e(TAG, "[SQLite:callback] Async operation failed for callbackId=" + callbackId, e);
                sendCallback(callbackId, "error: " + e.getMessage());
            }
        });
    }

    /**
     * Open database asynchronously
     * @param databaseName Database name
     * @param callbackId Callback ID for async operation
     */
    @JavascriptInterface
    public void openDatabaseAsync(String databaseName, String callbackId) {
        executeAsyncWithCallback(callbackId, () -> openDatabase(databaseName));
    }

    /**
     * Close database asynchronously
     * @param databaseName Database name
     * @param callbackId Callback ID for async operation
     */
    @JavascriptInterface
    public void closeDatabaseAsync(String databaseName, String callbackId) {
        executeAsyncWithCallback(callbackId, () -> closeDatabase(databaseName));
    }

    /**
     * Set PRAGMA asynchronously
     * @param databaseName Database name
     * @param pragmaName PRAGMA key
     * @param pragmaValue PRAGMA value
     * @param callbackId Callback ID for async operation
     */
    @JavascriptInterface
    public void setPragmaAsync(String databaseName, String pragmaName, String pragmaValue, String callbackId) {
        executeAsyncWithCallback(callbackId, () -> setPragma(databaseName, pragmaName, pragmaValue));
    }

    /**
     * Execute SQL statement asynchronously
     * @param databaseName Database name
     * @param sql SQL statement
     * @param paramsJson JSON array of parameters
     * @param callbackId Callback ID for async operation
     */
    @JavascriptInterface
    public void executeSQLAsync(String databaseName, String sql, String paramsJson, String callbackId) {
        String pageSession = currentPageSession();
        executeAsyncWithCallback(callbackId, () -> executeSQL(databaseName, sql, paramsJson, pageSession));
    }

    /**
     * Execute SELECT query asynchronously
     * @param databaseName Database name
     * @param sql SQL query
     * @param paramsJson JSON array of parameters
     * @param callbackId Callback ID for async operation
     */
    @JavascriptInterface
    public void executeQueryAsync(String databaseName, String sql, String paramsJson, String callbackId) {
        String pageSession = currentPageSession();
        executeAsyncWithCallback(callbackId, () -> executeQuery(databaseName, sql, paramsJson, pageSession));
    }

    /**
     * Generic async method that executes a task and stores the result for polling.
     * JS polls getAsyncResult(callbackId).
     */
    private void executeAsyncWithPolling(String callbackId, boolean isRead, Supplier<String> operation) {
        ExecutorService executor = isRead ? readExecutor : writeExecutor;
        executor.execute(() -> {
            try {
                String result = operation.get();
                // Store Base64-encoded result to prevent XSS and escape issues
                String base64 = Base64.encodeToString(result.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                asyncResults.put(callbackId, base64);
            } catch (Exception e) {
                Log.e(TAG, "[SQLite:poll] Async operation failed for callbackId=" + callbackId, e);
                String errorResult = "error: " + e.getMessage();
                String base64 = Base64.encodeToString(errorResult.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                asyncResults.put(callbackId, base64);
            }
        });
    }

    /**
     * Get async result by callbackId (polling mechanism)
     * @param callbackId Callback ID
     * @return Base64-encoded result or empty string if not ready
     */
    @JavascriptInterface
    public String getAsyncResult(String callbackId) {
        String result = asyncResults.remove(callbackId);
        return result != null ? result : "";
    }

    /**
     * Get multiple async results by callbackIds (batch polling).
     * @param callbackIdsJson JSON array string of callback IDs, e.g. '["cb_xxx_1", "cb_xxx_2"]'
     * @return JSON object string mapping callbackId to base64 result, e.g. '{"cb_xxx_1":"base64...", ...}'
     */
    @JavascriptInterface
    public String getAsyncResults(String callbackIdsJson) {
        try {
            JSONArray ids = new JSONArray(callbackIdsJson);
            JSONObject results = new JSONObject();
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.getString(i);
                String result = asyncResults.remove(id);
                if (result != null) {
                    results.put(id, result);
                }
            }
            return results.toString();
        } catch (JSONException e) {
            Log.e(TAG, "[SQLite:poll] Error parsing callback IDs", e);
            return "{}";
        }
    }

    /**
     * Execute SELECT query asynchronously with polling (read pool)
     * @param databaseName Database name
     * @param sql SQL query
     * @param paramsJson JSON array of parameters
     * @param callbackId Callback ID for polling
     */
    @JavascriptInterface
    public void executeQueryAsyncPoll(String databaseName, String sql, String paramsJson, String callbackId) {
        String pageSession = currentPageSession();
        executeAsyncWithPolling(callbackId, true, () -> executeQuery(databaseName, sql, paramsJson, pageSession));
    }

    /**
     * Execute SQL statement asynchronously with polling (write executor)
     * @param databaseName Database name
     * @param sql SQL statement
     * @param paramsJson JSON array of parameters
     * @param callbackId Callback ID for polling
     */
    @JavascriptInterface
    public void executeSQLAsyncPoll(String databaseName, String sql, String paramsJson, String callbackId) {
        String pageSession = currentPageSession();
        executeAsyncWithPolling(callbackId, false, () -> executeSQL(databaseName, sql, paramsJson, pageSession));
    }

    /**
     * Open database asynchronously with polling (write executor)
     * @param databaseName Database name
     * @param callbackId Callback ID for polling
     */
    @JavascriptInterface
    public void openDatabaseAsyncPoll(String databaseName, String callbackId) {
        executeAsyncWithPolling(callbackId, false, () -> openDatabase(databaseName));
    }

    /**
     * Close database asynchronously with polling (write executor)
     * @param databaseName Database name
     * @param callbackId Callback ID for polling
     */
    @JavascriptInterface
    public void closeDatabaseAsyncPoll(String databaseName, String callbackId) {
        executeAsyncWithPolling(callbackId, false, () -> closeDatabase(databaseName));
    }

    /**
     * Set PRAGMA asynchronously with polling (write executor)
     * @param databaseName Database name
     * @param pragmaName PRAGMA key
     * @param pragmaValue PRAGMA value
     * @param callbackId Callback ID for polling
     */
    @JavascriptInterface
    public void setPragmaAsyncPoll(String databaseName, String pragmaName, String pragmaValue, String callbackId) {
        executeAsyncWithPolling(callbackId, false, () -> setPragma(databaseName, pragmaName, pragmaValue));
    }

    /**
     * Execute multiple statements in a transaction
     * All statements run in a single SQLite transaction — if any fails, the whole
     * transaction is rolled back. Returns change counts per statement.
     * @param databaseName Database name
     * @param transactionJson JSON array of {sql, params} objects
     * @return JSON array of {changes: N} per statement, or error string
     */
    @JavascriptInterface
    public String executeTransaction(String databaseName, String transactionJson) {
        String pageSession = currentPageSession();
        try {
            JSONArray statements = new JSONArray(transactionJson);
            return SQLiteConnectionRegistry.runOnLane(databaseName, 30_000L, pageSession, db -> {
                if (db == null) {
                    return "error: database not open";
                }
                return runTransactionOnLane(db, databaseName, pageSession, statements);
            });
        } catch (SQLiteConnectionRegistry.LaneBusyException busy) {
            logSqlFailure("executeTransaction", databaseName, transactionJson, "sqlite busy");
            return "error: sqlite busy";
        } catch (Exception e) {
            Log.e(TAG, "Error executing transaction", e);
            logSqlFailure("executeTransaction", databaseName, transactionJson, e.getMessage());
            return "error: " + e.getMessage();
        }
    }

    private String runTransactionOnLane(SqliteConnection db, String databaseName, String pageSession,
                                        JSONArray statements) throws Exception {
        SQLiteConnectionRegistry.beforeAtomicTransaction(databaseName, pageSession);
        // BEGIN;, COMMIT; and ROLLBACK; are reported to the registry and the
        // checkpoint scheduler like any other statement.
        db.execSQL("BEGIN;");
        SQLiteConnectionRegistry.afterStatement(databaseName, "BEGIN;", pageSession);
        CheckpointScheduler.onWriteStatement(databaseName, "BEGIN;");
        JSONArray results = new JSONArray();
        try {
            for (int i = 0; i < statements.length(); i++) {
                JSONObject stmt = statements.getJSONObject(i);
                String sql = stmt.getString("sql");
                JSONArray params = stmt.optJSONArray("params");
                Object[] bindArgs = bindArgsOf(params);
                int affected;
                if (isRowCounting(sql)) {
                    // Only INSERT/UPDATE/DELETE/REPLACE report a change count;
                    // other statements run through execSQL.
                    affected = db.executeUpdateDelete(sql, bindArgs);
                } else {
                    db.execSQL(sql, bindArgs);
                    affected = 0;
                }
                CheckpointScheduler.onWriteStatement(databaseName, sql);
                results.put(new JSONObject().put("changes", affected));
            }
        } catch (Throwable e) {
            // Roll back and report the failure as an error string.
            try {
                db.execSQL("ROLLBACK;");
                SQLiteConnectionRegistry.afterStatement(databaseName, "ROLLBACK;", pageSession);
                CheckpointScheduler.onWriteStatement(databaseName, "ROLLBACK;");
            } catch (Throwable rollbackError) {
                Log.e(TAG, "[SQLite:executeTransaction] rollback failed db=" + databaseName, rollbackError);
                // a failed ROLLBACK may leave the transaction open
                SQLiteConnectionRegistry.afterStatementFailed(databaseName, "ROLLBACK;", pageSession);
            }
            return "error: " + e.getMessage();
        }
        try {
            db.execSQL("COMMIT;");
        } catch (Throwable e) {
            // Report the failed COMMIT to the registry.
            SQLiteConnectionRegistry.afterStatementFailed(databaseName, "COMMIT;", pageSession);
            return "error: " + e.getMessage();
        }
        SQLiteConnectionRegistry.afterStatement(databaseName, "COMMIT;", pageSession);
        CheckpointScheduler.onWriteStatement(databaseName, "COMMIT;");
        return results.toString();
    }

    private static boolean isRowCounting(String sql) {
        String trimmed = sql.trim();
        int end = 0;
        while (end < trimmed.length() && Character.isLetter(trimmed.charAt(end))) {
            end++;
        }
        String keyword = trimmed.substring(0, end).toUpperCase(Locale.US);
        return "INSERT".equals(keyword)
                || "UPDATE".equals(keyword)
                || "DELETE".equals(keyword)
                || "REPLACE".equals(keyword);
    }

    private static Object[] bindArgsOf(JSONArray params) throws JSONException {
        if (params == null) {
            return new Object[0];
        }
        Object[] bindArgs = new Object[params.length()];
        for (int i = 0; i < params.length(); i++) {
            bindArgs[i] = params.isNull(i) ? null : params.get(i);
        }
        return bindArgs;
    }

    /**
     * Atomic table migration: copies rows from sourceTable to targetTable using
     * ID + lastWriteTime comparison (higher lastWriteTime wins), creates the target
     * table if missing, and drops sourceTable — all inside a single SQLite transaction
     * via db.beginTransaction()/setTransactionSuccessful()/endTransaction().
     *
     * @param dbName      Target database identifier
     * @param sourceTable Source table to migrate and drop
     * @param targetTable Destination table
     * @return JSON {"copied": N} on success, or "error: <message>" on failure
     */
    public String migrateTable(String dbName, String sourceTable, String targetTable) {
        String pageSession = currentPageSession();
        long startTime = System.currentTimeMillis();
        String startMsg = "[SQLite:migrateTable] start db=" + dbName
                + " from=" + sourceTable + " to=" + targetTable;
        Log.i(TAG, startMsg);
        SQLiteLog.write(startMsg, 1);
        try {
            if (sourceTable.contains("\"") || targetTable.contains("\"")) {
                throw new IllegalArgumentException("unsafe table name");
            }

            String result = SQLiteConnectionRegistry.runOnLane(dbName,
                    MIGRATE_TABLE_LANE_TIMEOUT_MS, pageSession, db -> {
                if (db == null) {
                    logSqlFailure("migrateTable", dbName,
                            sourceTable + " -> " + targetTable, "database not open");
                    return "error: database not open";
                }

                SQLiteConnectionRegistry.beforeStatement(dbName, "BEGIN", pageSession);
                db.beginTransaction();
                SQLiteConnectionRegistry.afterStatement(dbName, "BEGIN", pageSession);
                try {
                    long copied = migrateTableInTransaction(db, sourceTable, targetTable);
                    db.setTransactionSuccessful();
                    return "{\"copied\":" + copied + "}";
                } finally {
                    db.endTransaction();
                    SQLiteConnectionRegistry.afterStatement(dbName, "COMMIT", pageSession);
                }
            });
            if (result.startsWith("error:")) {
                return result;
            }
            // Settle and truncate the WAL after the migration.
            SQLiteConnectionRegistry.checkpoint(dbName, "TRUNCATE");
            String doneMsg = "[SQLite:migrateTable] done db=" + dbName
                    + " from=" + sourceTable + " to=" + targetTable
                    + " result=" + result
                    + " elapsedMs=" + (System.currentTimeMillis() - startTime);
            Log.i(TAG, doneMsg);
            SQLiteLog.write(doneMsg, 1);
            return result;
        } catch (SQLiteConnectionRegistry.LaneBusyException busy) {
            logSqlFailure("migrateTable", dbName,
                    sourceTable + " -> " + targetTable, "sqlite busy");
            return "error: sqlite busy";
        } catch (Exception e) {
            // Broad catch is intentional: any failure (IO, SQL, JSON) must surface
            // as a single "error: ..." return.
            Log.e(TAG, "Error migrating table", e);
            SQLiteLog.write("[SQLite:migrateTable] failed db=" + dbName
                    + " from=" + sourceTable + " to=" + targetTable
                    + " elapsedMs=" + (System.currentTimeMillis() - startTime)
                    + " error=" + e.getMessage(), 2);
            return "error: " + e.getMessage();
        }
    }

    /**
     * Runs inside migrateTable's transaction.
     */
    private long migrateTableInTransaction(SqliteConnection db, String sourceTable,
                                           String targetTable) {
        db.execSQL("CREATE TABLE IF NOT EXISTS \"" + targetTable + "\"(\n"
                + "    id TEXT NOT NULL PRIMARY KEY,\n"
                + "    revision TEXT,\n"
                + "    deleted BOOLEAN NOT NULL CHECK (deleted IN (0, 1)),\n"
                + "    lastWriteTime INTEGER NOT NULL,\n"
                + "    data json\n"
                + ") WITHOUT ROWID");

        if (!tableExists(db, sourceTable)) {
            return 0L;
        }

        // Remove target rows that the source has a newer version of, so they get replaced
        db.execSQL("DELETE FROM \"" + targetTable + "\" WHERE id IN (\n"
                + "  SELECT o.id FROM \"" + sourceTable + "\" o JOIN \"" + targetTable
                + "\" n ON n.id = o.id\n"
                + "  WHERE n.lastWriteTime < o.lastWriteTime\n"
                + ")");

        long beforeCount = countRows(db, targetTable);

        // Insert rows from source that don't already exist in target
        db.execSQL("INSERT INTO \"" + targetTable + "\" "
                + "(id, revision, deleted, lastWriteTime, data)\n"
                + "SELECT o.id, o.revision, o.deleted, o.lastWriteTime, o.data\n"
                + "FROM \"" + sourceTable + "\" o WHERE o.id NOT IN (SELECT id FROM \""
                + targetTable + "\")");

        long afterCount = countRows(db, targetTable);

        db.execSQL("DROP TABLE \"" + sourceTable + "\"");

        return afterCount - beforeCount;
    }

    private boolean tableExists(SqliteConnection db, String tableName) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new Object[] { tableName });
            return cursor.moveToFirst();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private long countRows(SqliteConnection db, String tableName) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(1) FROM \"" + tableName + "\"",
                    new Object[0]);
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Migrate table asynchronously with polling. Result is
     * "{"copied":N}" or "error: ...", Base64-wrapped by the
     * executeAsyncWithPolling helper.
     */
    @JavascriptInterface
    public void migrateTableAsync(String dbName, String sourceTable, String targetTable, String callbackId) {
        executeAsyncWithPolling(callbackId, false,
                () -> migrateTable(dbName, sourceTable, targetTable));
    }

    @JavascriptInterface
    public boolean isAsyncPollSupported() {
        return true;
    }

    /**
     * Marker method for JS feature detection.
     * @return true to indicate async database operations are supported
     */
    @JavascriptInterface
    public boolean isAsyncSupported() {
        return true;
    }

    private void logOpenDatabase(String databaseName) {
        if (Boolean.TRUE.equals(webMessageDispatch.get())) {
            return;
        }
        String msg = "[SQLite:adapter] openDatabase adapter=javascript-interface db=" + databaseName;
        Log.i(TAG, msg);
        SQLiteLog.write(msg, 1);
    }

    private void logSqlFailure(String operation, String databaseName, String sql, String error) {
        int total = totalSqlErrors.incrementAndGet();
        String msg = "[SQLite:error] " + operation
                + " total=" + total
                + " db=" + databaseName
                + " error=" + ((error == null || error.isEmpty()) ? "Unknown error" : error)
                + " sql=" + truncateSql(sql);
        SQLiteLog.write(msg, 2);
    }

    private String truncateSql(String sql) {
        if (sql == null) {
            return "";
        }
        String compact = sql.replace('\n', ' ').replace('\r', ' ').trim();
        if (compact.length() <= 200) {
            return compact;
        }
        return compact.substring(0, 200);
    }

    /**
     * Backup all SQL databases to a zip file and upload to server
     * @param uploadUrl The URL to upload the backup to
     * @param prefix Prefix to prepend to each database filename in the zip
     * @return Success or error message
     */
    @JavascriptInterface
    public String backupDatabases(String uploadUrl, String prefix, boolean includeJournals) {
        if (uploadUrl == null || uploadUrl.isEmpty()) {
            return "{\"error\": \"Upload URL cannot be empty\"}";
        }

        Log.d(TAG, "Starting database backup to: " + uploadUrl + " with prefix: " + prefix);

        new DatabaseBackupTask(uploadUrl, prefix, includeJournals, false).execute();

        return "{\"status\": \"backup_started\", \"uploadUrl\": \"" + uploadUrl + "\", \"prefix\": \"" + prefix + "\"}";
    }

    /**
     * Backup all SQL databases to a zip file and upload to server using PUT method with raw data
     * @param uploadUrl The URL to upload the backup to
     * @param prefix Prefix to prepend to each database filename in the zip
     * @return Success or error message
     */
    @JavascriptInterface
    public String backupDatabasesRaw(String uploadUrl, String prefix, boolean includeJournals) {
        if (uploadUrl == null || uploadUrl.isEmpty()) {
            return "{\"error\": \"Upload URL cannot be empty\"}";
        }

        Log.d(TAG, "Starting raw database backup to: " + uploadUrl + " with prefix: " + prefix);

        new DatabaseBackupTask(uploadUrl, prefix, includeJournals, true).execute();

        return "{\"status\": \"backup_started\", \"uploadUrl\": \"" + uploadUrl + "\", \"prefix\": \"" + prefix + "\"}";
    }

    /**
     * AsyncTask to handle database backup in background
     */
    private class DatabaseBackupTask extends AsyncTask<Void, Void, JSONObject> {
        private final String uploadUrl;
        private final String prefix;
        private final boolean includeJournals;
        private final boolean raw;

        public DatabaseBackupTask(String uploadUrl, String prefix, boolean includeJournals, boolean raw) {
            this.uploadUrl = uploadUrl;
            this.prefix = prefix != null ? prefix : "";
            this.includeJournals = includeJournals;
            this.raw = raw;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject result = new JSONObject();

            try {
                // Get the path to the SQL databases directory
                String dbPath = context.getApplicationInfo().dataDir + "/sql";
                File dbDir = new File(dbPath);

                if (!dbDir.exists() || !dbDir.isDirectory()) {
                    return createErrorJson("Database directory not found");
                }

                // Generate timestamp for zip filename
                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                String zipPrefix = prefix.isEmpty() ? "" : prefix + "_";
                String zipFileName = "db_backup_" + zipPrefix + timestamp + ".zip";

                // Create zip file in cache directory
                File zipFile = new File(context.getCacheDir(), zipFileName);

                // Create zip file with all database files
                boolean success = createZipBackup(dbDir, zipFile, includeJournals);

                if (!success) {
                    return createErrorJson("Failed to create zip backup");
                }

                // Upload the zip file to server using specified method
                boolean uploadSuccess = raw ?
                    uploadBackupRaw(zipFile, uploadUrl) :
                    uploadBackup(zipFile, uploadUrl);

                // Clean up zip file after upload
                if (zipFile.exists()) {
                    zipFile.delete();
                }

                if (uploadSuccess) {
                    result.put("status", "success");
                    result.put("message", "Database backup completed successfully");
                    result.put("prefix", prefix);
                } else {
                    return createErrorJson("Failed to upload backup");
                }

            } catch (Exception e) {
                Log.e(TAG, "Error during database backup", e);
                try {
                    return createErrorJson("Error during database backup: " + e.getMessage());
                } catch (JSONException jsonException) {
                    Log.e(TAG, "JSON error", jsonException);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // This will be called on the UI thread
            Log.d(TAG, "Database backup completed: " + result.toString());
        }

        private boolean createZipBackup(File sourceDir, File targetZipFile, boolean includeJournals) {
            try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(targetZipFile)))) {

                for (File file : sourceDir.listFiles()) {
                    // Skip journal files unless includeJournals is true
                    if (!includeJournals &&
                        (file.getName().endsWith("-journal") ||
                         file.getName().endsWith("-wal") ||
                         file.getName().endsWith("-shm"))) {
                        continue;
                    }

                    try (FileInputStream fis = new FileInputStream(file);
                         BufferedInputStream bis = new BufferedInputStream(fis)) {

                        // Create zip entry with prefix
                        String entryName = prefix.isEmpty() ? file.getName() : prefix + "_" + file.getName();
                        ZipEntry zipEntry = new ZipEntry(entryName);
                        zos.putNextEntry(zipEntry);

                        // Copy file content to zip
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = bis.read(buffer)) != -1) {
                            zos.write(buffer, 0, bytesRead);
                        }

                        zos.closeEntry();
                    }
                }

                return true;
            } catch (IOException e) {
                Log.e(TAG, "Error creating zip backup", e);
                return false;
            }
        }

        private boolean uploadBackupRaw(File zipFile, String uploadUrl) {
            HttpURLConnection conn = null;
            try {
                // Create URL with filename parameter
                String encodedFileName = URLEncoder.encode(zipFile.getName(), "UTF-8");
                String urlWithFilename = uploadUrl + (uploadUrl.contains("?") ? "&" : "?") + "filename=" + encodedFileName;

                Log.d(TAG, "Starting raw upload to URL: " + urlWithFilename);

                URL url = new URL(urlWithFilename);
                conn = (HttpURLConnection) url.openConnection();

                // Configure for PUT request with raw data
                conn.setDoOutput(true);
                conn.setRequestMethod("PUT");
                conn.setRequestProperty("Content-Type", "application/zip");
                conn.setFixedLengthStreamingMode(zipFile.length());
                conn.setConnectTimeout(30000); // 30 seconds
                conn.setReadTimeout(0); // No timeout for large files

                // Write file data directly to output stream
                try (OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                     FileInputStream fis = new FileInputStream(zipFile)) {

                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = fis.read(buffer)) != -1) {
                        os.write(buffer, 0, bytesRead);
                    }
                    os.flush();
                }

                // Check response
                int responseCode = conn.getResponseCode();
                Log.d(TAG, "Raw upload response code: " + responseCode);

                boolean success = responseCode >= 200 && responseCode < 300;

                // Read response for logging; the error stream may be absent
                InputStream responseStream = success ? conn.getInputStream() : conn.getErrorStream();
                StringBuilder response = new StringBuilder();
                if (responseStream != null) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                    }
                }

                if (success) {
                    Log.d(TAG, "Raw upload response: " + response.toString());
                } else {
                    Log.e(TAG, "Raw upload error response: " + response.toString());
                }

                return success;

            } catch (Exception e) {
                Log.e(TAG, "Error uploading backup to " + uploadUrl, e);
                return false;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        private boolean uploadBackup(File zipFile, String uploadUrl) {
            HttpURLConnection conn = null;
            try {
                Log.d(TAG, "Starting upload to URL: " + uploadUrl);

                URL url = new URL(uploadUrl);
                conn = (HttpURLConnection) url.openConnection();

                // Configure connection
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(30000); // 30 seconds
                conn.setReadTimeout(30000);

                // Set headers
                String boundary = "*****" + System.currentTimeMillis() + "*****";
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Cache-Control", "no-cache");

                // Write multipart form data
                try (OutputStream os = conn.getOutputStream()) {
                    String lineEnd = "\r\n";
                    String twoHyphens = "--";
                    String formData = twoHyphens + boundary + lineEnd;

                    // Add file field
                    formData += "Content-Disposition: form-data; name=\"zipfile\"; filename=\"" + zipFile.getName() + "\"" + lineEnd;
                    formData += "Content-Type: application/zip" + lineEnd + lineEnd;

                    os.write(formData.getBytes(StandardCharsets.UTF_8));

                    // Write file content
                    try (FileInputStream fis = new FileInputStream(zipFile)) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = fis.read(buffer)) != -1) {
                            os.write(buffer, 0, bytesRead);
                        }
                    }

                    // End boundary
                    String endBoundary = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;
                    os.write(endBoundary.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }

                // Check response
                int responseCode = conn.getResponseCode();
                Log.d(TAG, "Upload response code: " + responseCode);

                // Read response for logging
                StringBuilder response = new StringBuilder();
                if (responseCode >= 200 && responseCode < 300) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        Log.d(TAG, "Upload response: " + response.toString());
                    }
                } else {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        Log.e(TAG, "Upload error response: " + response.toString());
                    }
                }

                return responseCode >= 200 && responseCode < 300;

            } catch (Exception e) {
                Log.e(TAG, "Error uploading backup to " + uploadUrl, e);
                return false;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        private JSONObject createErrorJson(String errorMessage) throws JSONException {
            JSONObject error = new JSONObject();
            error.put("status", "error");
            error.put("message", errorMessage);
            return error;
        }
    }

    /**
     * Reads a large text column in 1 MB substr() chunks. The length and chunk
     * queries are derived from the original SQL by rewriting its SELECT list.
     *
     * @return the column value, or null when it is empty or cannot be read
     */
    private String getChunk(Cursor cursor, int columnIndex, String sql, Object[] args, String dbName) {
        SqliteConnection db = SQLiteConnectionRegistry.get(dbName);
        if (db == null) return null;
        String colName = cursor.getColumnName(columnIndex);
        String lengthSql = sql.replaceFirst("(?i)SELECT.*?FROM", "SELECT length(" + colName + ") FROM");
        Cursor lenCursor = null;
        try {
            lenCursor = db.rawQuery(lengthSql, args);
            if (!lenCursor.moveToFirst()) return null;
            int len = lenCursor.getInt(0);
            if (len == 0) return null;
            // Values up to 2 MB are read directly; larger ones, or ones that
            // fail to read, are assembled from chunks.
            if (len <= 2 * 1024 * 1024) {
                try {
                    String s = cursor.getString(columnIndex);
                    if (s != null) return s;
                } catch (Exception e) {
                    Log.w(TAG, "Failed to read small data directly, will use chunked reading", e);
                }
            }
            StringBuilder result = new StringBuilder(len);
            final int CHUNK_SIZE = 1024 * 1024; // 1 MB per chunk
            for (int pos = 0; pos < len; pos += CHUNK_SIZE) {
                int chunkLen = Math.min(CHUNK_SIZE, len - pos);
                String chunkSql = sql.replaceFirst("(?i)SELECT.*?FROM",
                        "SELECT substr(" + colName + ", " + (pos + 1) + ", " + chunkLen + ") FROM");
                Cursor chunkCursor = null;
                try {
                    chunkCursor = db.rawQuery(chunkSql, args);
                    if (chunkCursor.moveToFirst()) {
                        String s = chunkCursor.getString(0);
                        if (s != null) result.append(s);
                        else Log.w(TAG, "Chunk at offset " + pos + " returned null");
                    } else {
                        Log.w(TAG, "Chunk query at offset " + pos + " returned no results");
                    }
                } finally {
                    if (chunkCursor != null) chunkCursor.close();
                }
            }
            return result.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error in getChunk for column '" + colName + "'", e);
        } finally {
            if (lenCursor != null) lenCursor.close();
        }
        return null;
    }

}

/*
 * Turns each JSON request text into one call on SQLiteJavascriptInterface and hands back exactly
 * one Response through the caller's callback. dispatchAsync parses the request on the caller's
 * thread, then queues the work on the named database's lane or on a private single thread. The
 * queued task runs invoke inside invokeFromWebMessage with the page session and maps the method
 * name to one interface call. The reply JSON is assembled as text behind head(). After shutdown()
 * no more requests are queued and no replies are delivered.
 */
package com.alrivik.utils;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the page's SQLite requests that arrive as JSON text over a message transport
 * (SQLiteWebMessage, the content-shell MessagePort) and answers each with one JSON reply.
 *
 * <p>Request: {@code {"id":7,"method":"executeQuery","dbName":"pos.db","sql":"…","params":[…],
 * "pageSession":"12-ab","budgetMs":5000,"transactionId":3}}; {@code method} names a
 * {@code window.SQLite} method, which takes its arguments from {@code dbName}, {@code sql},
 * {@code params}, {@code statements} (executeTransaction), {@code pragmaName}/{@code pragmaValue}.
 * Reply: {@code {"id":7,"ok":true,"result":…}} or {@code {"id":7,"ok":false,"error":"…"}}.
 *
 * <p>A request that names a database runs on that database's lane through
 * {@link SQLiteConnectionRegistry#submitTracked}, so the heartbeat lists it and its budget and
 * transaction id reach transaction admission; the others run on the dispatcher's own thread.
 */
public class SQLiteBridgeDispatcher {

    /** Called once per request, on the thread that ran it. */
    public interface ResponseCallback {
        /**
         * durationMs counts from entry into dispatchAsync, so it includes parsing and queueing
         * time as well as the SQL.
         */
        void onResponse(Response response, long durationMs, RequestLog requestLog);
    }

    public static final class Response {
        /**
         * The request's id as parsed (number or string), or null when the id is missing or JSON
         * null; it is echoed in the reply.
         */
        public final Object id;
        /**
         * The complete reply JSON text.
         */
        public final String data;
        public final boolean ok;
        /**
         * Null on success. On failure it holds the plain message, which is also embedded in data.
         */
        public final String error;

        Response(Object id, String data, boolean ok, String error) {
            this.id = id;
            this.data = data;
            this.ok = ok;
            this.error = error;
        }
    }

    public static final class RequestLog {
        public final String method;
        public final String dbName;
        /**
         * Null when the request's sql is missing or JSON null. All three fields are empty strings
         * when the request could not be parsed.
         */
        public final String sql;

        public RequestLog(String method, String dbName, String sql) {
            this.method = method;
            this.dbName = dbName;
            this.sql = sql;
        }
    }

    private final SQLiteJavascriptInterface sqlite;
    private final String adapterName;
    private final String logPrefix;
    private final String tag;
    /**
     * A single thread, so requests without a dbName run one at a time in arrival order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r ->
            new Thread(r, "sqlite-bridge-dispatcher"));
    /**
     * volatile because shutdown() sets it while other threads check it in dispatchAsync and reply.
     */
    private volatile boolean shutdown;

    public SQLiteBridgeDispatcher(SQLiteJavascriptInterface sqlite) {
        // The defaults label this dispatcher as the webmessage adapter in logs and in the
        // openDatabase trace.
        this(sqlite, "webmessage", "[SQLite:webmessage]", "SQLiteWebMessageBridge");
    }

    public SQLiteBridgeDispatcher(SQLiteJavascriptInterface sqlite, String adapterName, String logPrefix, String tag) {
        this.sqlite = sqlite;
        this.adapterName = adapterName;
        this.logPrefix = logPrefix;
        this.tag = tag;
    }

    public void dispatchAsync(String data, ResponseCallback callback) {
        if (shutdown) {
            return;
        }
        long startedAt = System.currentTimeMillis();
        JSONObject request;
        try {
            // A null payload is parsed as empty text, which fails and is answered with id null.
            request = new JSONObject(data == null ? "" : data);
        } catch (JSONException e) {
            reply(callback, startedAt, new RequestLog("", "", ""), failure(null, "invalid request: " + e.getMessage()));
            return;
        }
        // isNull is true both for a missing key and for JSON null, so either one gives id null.
        Object id = request.isNull("id") ? null : request.opt("id");
        String method = request.optString("method", "");
        String dbName = request.optString("dbName", "");
        String sql = request.isNull("sql") ? null : request.optString("sql");
        String pageSession = request.isNull("pageSession") ? null : request.optString("pageSession");
        RequestLog requestLog = new RequestLog(method, dbName, sql);
        // Built once so both queueing paths run the same work and report the same startedAt.
        Runnable task = () -> reply(callback, startedAt, requestLog, run(request, id, pageSession));
        try {
            // For example, {"id":1,"method":"getSQLiteVersion"} has no dbName and runs on the
            // executor, while adding "dbName":"pos.db" sends it to that database's lane.
            if (dbName.isEmpty()) {
                executor.execute(task);
            } else {
                // budgetMs and transactionId default to 0 when absent. The last argument turns an
                // error passed back by the registry into a failure reply with the same id.
                SQLiteConnectionRegistry.submitTracked(dbName, pageSession,
                        id == null ? null : String.valueOf(id), method, sql,
                        request.optLong("budgetMs", 0L), request.optLong("transactionId", 0L), task,
                        error -> reply(callback, startedAt, requestLog, failure(id, String.valueOf(error.getMessage()))));
            }
        } catch (RejectedExecutionException e) {
            // The executor throws this after shutdownNow. The caller gets "sqlite busy" unless the
            // shutdown flag is already set, in which case reply drops it.
            reply(callback, startedAt, requestLog, failure(id, "sqlite busy"));
        }
    }

    public void shutdown() {
        shutdown = true;
        // The flag is set first, so any reply from a running or queued task is dropped.
        // shutdownNow also interrupts the running task and discards queued ones without calling
        // their callbacks.
        executor.shutdownNow();
    }

    private Response run(JSONObject request, Object id, String pageSession) {
        try {
            // Any exception, including JSON errors from invoke, is logged and becomes a failure
            // reply carrying its message.
            return sqlite.invokeFromWebMessage(pageSession, () -> invoke(request, id));
        } catch (Exception e) {
            Log.e(tag, logPrefix + " request failed id=" + id, e);
            return failure(id, String.valueOf(e.getMessage()));
        }
    }

    private Response invoke(JSONObject request, Object id) throws JSONException {
        String method = request.optString("method", "");
        String dbName = request.optString("dbName", "");
        // Unlike the copy in dispatchAsync, a missing sql here becomes the empty string.
        String sql = request.optString("sql", "");
        Object params = request.opt("params");
        // Missing or null params become an empty array; any other value is passed as its JSON
        // text.
        String paramsJson = params == null || params == JSONObject.NULL ? "[]" : params.toString();
        switch (method) {
            case "openDatabase":
                String msg = "[SQLite:adapter] openDatabase adapter=" + adapterName + " db=" + dbName;
                Log.i(tag, msg);
                SQLiteLog.write(msg, 1);
                return fromResult(id, sqlite.openDatabase(dbName));
            case "closeDatabase":
                return fromResult(id, sqlite.closeDatabase(dbName));
            case "setPragma":
                return fromResult(id, sqlite.setPragma(dbName, request.optString("pragmaName"),
                        request.optString("pragmaValue")));
            case "executeSQL":
                return fromResult(id, sqlite.executeSQL(dbName, sql, paramsJson));
            case "executeQuery":
                // The rows are written straight into the reply.
                StringBuilder buffer = new StringBuilder(head(id)).append(",\"ok\":true,\"result\":");
                String error = sqlite.executeQueryInto(dbName, sql, paramsJson, buffer);
                if (error != null) {
                    // The buffer is dropped here, so partly written rows never reach the caller.
                    return failure(id, new JSONObject(error).optString("error"));
                }
                return new Response(id, buffer.append('}').toString(), true, null);
            case "executeTransaction":
                Object statements = request.opt("statements");
                return fromResult(id, sqlite.executeTransaction(dbName,
                        statements == null ? "[]" : statements.toString()));
            case "quiesce":
                return fromResult(id, sqlite.quiesce(dbName));
            case "quiesceVerified":
                return fromResult(id, sqlite.quiesceVerified(dbName));
            case "laneState":
                return fromResult(id, sqlite.laneState(dbName));
            case "getSQLiteVersion":
                return fromResult(id, sqlite.getSQLiteVersion());
            default:
                // An unknown method name still gets a failure reply, so the request's id is
                // answered.
                return failure(id, "unknown method: " + method);
        }
    }

    /** "error: …" fails; a JSON array or object result is passed as it is, other text as a string. */
    private static Response fromResult(Object id, String result) throws JSONException {
        // For example, "error: no such table" fails with "no such table", while any other text
        // starting with "error" fails with the whole text.
        if (result.startsWith("error")) {
            return failure(id, result.startsWith("error: ") ? result.substring(7) : result);
        }
        // For example, a result of [{"a":1}] is inserted as it is, while 3.45 is quoted and
        // reaches the page as the string "3.45", not a number.
        boolean json = result.startsWith("[") || result.startsWith("{");
        String value = json ? result : JSONObject.quote(result);
        return new Response(id, head(id) + ",\"ok\":true,\"result\":" + value + "}", true, null);
    }

    private static Response failure(Object id, String error) {
        try {
            return new Response(id, head(id) + ",\"ok\":false,\"error\":" + JSONObject.quote(error) + "}", false, error);
        } catch (JSONException e) {
            // head can throw only for an id that JSONObject.put rejects. This fallback leaves out
            // the id so that a failure reply is still produced.
            return new Response(null, "{\"id\":null,\"ok\":false,\"error\":" + JSONObject.quote(error) + "}", false, error);
        }
    }

    /** The reply's opening: {"id":… without the closing brace. */
    private static String head(Object id) throws JSONException {
        // Serialises an object holding only the id and cuts the closing brace. For example, id 7
        // gives {"id":7 and null gives {"id":null.
        String json = new JSONObject().put("id", id == null ? JSONObject.NULL : id).toString();
        return json.substring(0, json.length() - 1);
    }

    private void reply(ResponseCallback callback, long startedAt, RequestLog requestLog, Response response) {
        // Checked again when replying, so requests queued before shutdown stay silent after it.
        if (shutdown) {
            return;
        }
        try {
            // A callback that throws is only logged, so the exception does not propagate into the
            // executor or lane that ran the task.
            callback.onResponse(response, System.currentTimeMillis() - startedAt, requestLog);
        } catch (Throwable t) {
            Log.e(tag, logPrefix + " reply failed id=" + response.id, t);
        }
    }
}

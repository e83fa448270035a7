package com.alrivik.utils;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-scoped registry — one {@link SqliteConnection} plus one single-threaded
 * executor **lane** per database name, so every operation on a database runs
 * serially on that database's lane.
 *
 * <p>The lane also mirrors the open write transaction (depth, owner page session,
 * owner thread, open time) and runs per-statement admission through
 * {@link TransactionAdmission}. A transaction that is found open when it should
 * not be is rolled back on the lane (or the connection is reopened when the
 * transaction belongs to another thread), and every such recovery is reported
 * through telemetry.
 *
 * <p>Page session ids have the form {@code {generation}-{id}}; the numeric
 * generation prefix orders pages in time.
 */
public final class SQLiteConnectionRegistry {
    private static final String TAG = "SQLiteConnRegistry";
    private static final String LANE_TASK_FAILED_MESSAGE = "[SQLite:lane] queued task failed";
    private static final String LANE_TASK_RECOVERY_FAILED_MESSAGE = "[SQLite:lane] queued task recovery failed";
    private static final String OWNER_MISMATCH_POOL_RESET_FAILED_MESSAGE = "[SQLite:lane] owner-mismatch pool reset failed";

    /** App-level tag attached to every diagnostic event and metric. */
    private static final String LOG_APP_TAG = "sqlite:tx";

    /** The engine behind the connection pool. Null until the first connection
     *  opens; {@link #installEngineForTest} replaces the factory before anything
     *  opens. */
    private static volatile SqliteEngine engine;
    private static volatile Supplier<SqliteEngine> engineFactory = RequerySqliteEngine::new;

    /** Thrown when a lane cannot serve an operation in time; a task that was
     *  already handed to the lane may still run there. */
    public static class LaneBusyException extends Exception {
        LaneBusyException(String message) {
            super(message);
        }
    }

    /** One operation on a database's serial lane, with a typed return value so
     * callers of {@link #runOnLane} can hand a result back to the submitting thread. */
    public interface LaneOp<T> {
        T run(SqliteConnection db) throws Exception;
    }

    // ─── Per-database lane ──────────────────────────────────────────────
    private static final class Lane {
        final String dbName;
        final ExecutorService executor;
        volatile int depth;
        volatile long txOpenedAtMs;
        volatile String txOwner;
        volatile long txOwnerThreadId;
        final java.util.concurrent.atomic.AtomicInteger queued = new java.util.concurrent.atomic.AtomicInteger();
        final java.util.concurrent.ConcurrentLinkedQueue<Long> submitTimes =
                new java.util.concurrent.ConcurrentLinkedQueue<>();
        /** Transaction-id admission state for this lane (see {@link TransactionAdmission}). */
        final TransactionAdmission admission = new TransactionAdmission();
        /** Monotone arrival counter, ordered by enqueue. */
        final java.util.concurrent.atomic.AtomicLong enqueueSeq =
                new java.util.concurrent.atomic.AtomicLong();
        /** Statements refused since the last finalized outcome. */
        int refusedSinceFinalize;

        Lane(String dbName) {
            this.dbName = dbName;
            this.executor = java.util.concurrent.Executors.newSingleThreadExecutor(r -> new Thread(r, "sqlite-" + dbName + "-lane"));
        }
    }

    /** Read-only view of a lane's mirror, for diagnostics and tests. */
    public static final class LaneState {
        public final String dbName;
        public final int mirroredDepth;
        public final boolean inTransaction;
        public final long txOpenedAtMs;
        public final String txOwner;
        public final long txOwnerThreadId;
        public final int queueDepth;
        /** Enqueue time of the oldest unfinished task ({@code 0} = none). */
        public final long oldestQueuedAtMs;

        LaneState(String dbName, int mirroredDepth, boolean inTransaction,
                  long txOpenedAtMs, String txOwner, long txOwnerThreadId,
                  int queueDepth, long oldestQueuedAtMs) {
            this.dbName = dbName;
            this.mirroredDepth = mirroredDepth;
            this.inTransaction = inTransaction;
            this.txOpenedAtMs = txOpenedAtMs;
            this.txOwner = txOwner;
            this.txOwnerThreadId = txOwnerThreadId;
            this.queueDepth = queueDepth;
            this.oldestQueuedAtMs = oldestQueuedAtMs;
        }

        @Override
        public String toString() {
            long now = System.currentTimeMillis();
            return "db=" + dbName
                    + " depth=" + mirroredDepth
                    + " inTransaction=" + inTransaction
                    + " txAgeMs=" + (txOpenedAtMs == 0 ? 0 : now - txOpenedAtMs)
                    + " owner=" + txOwner
                    + " ownerThreadId=" + txOwnerThreadId
                    + " queued=" + queueDepth
                    + " queueAgeMs=" + (oldestQueuedAtMs == 0 ? 0 : now - oldestQueuedAtMs);
        }
    }

    // ─── Diagnostic event + metric sinks ──────────────────────────────────
    // Telemetry only — these never change transaction behavior.

    /** Minimum interval between two emissions of the same event for the same db;
     *  emissions in between are counted and reported with the next one. */
    private static final long TELEMETRY_MIN_INTERVAL_MS = 10_000L;

    // Severity routing for SQLiteLog.
    private static final int SEV_INFO  = 1;
    private static final int SEV_WARN  = 2;
    private static final int SEV_ERROR = 3;

    /** Max wait for the lane worker to reach a close request. */
    public static final long LANE_TIMEOUT_MS = 30_000;

    /** Grace beyond an op's budget before a queued transaction boundary counts as
     *  abandoned. See {@link #isAbandonedBoundary}. */
    private static final long ABANDONED_TRANSACTION_MARGIN_MS = 1_000;

    /** Upper bound on rollbacks issued to unwind an open transaction, so a
     *  connection stuck reporting {@code inTransaction()} can never spin on the
     *  lane thread forever. */
    private static final int MAX_ROLLBACK_UNWIND = 64;

    /** Max wait for the lane worker to reach a checkpoint request. */
    private static final long CHECKPOINT_TIMEOUT_MS = 30_000;

    /** Max wait for the lane worker to reach a quiesce request. */
    private static final long QUIESCE_TIMEOUT_MS = 5_000;

    /** How long verified quiesce keeps retrying a checkpoint that is not yet clean. */
    private static final long QUIESCE_VERIFY_BUDGET_MS = 5_000L;

    /** Max wait for the lane worker to reach a verified-quiesce request. */
    private static final long QUIESCE_VERIFY_LANE_TIMEOUT_MS = 10_000;

    private static final long QUIESCE_VERIFY_RETRY_MS = 100;

    private static final int HEARTBEAT_SQL_CHARS = 120;

    /** Store identity attached to every telemetry event; set via {@link #setStoreId}. */
    private static volatile String storeId;

    /** "db|event" → time of the last emitted telemetry event. */
    private static final java.util.concurrent.ConcurrentHashMap<String, Long> lastEmittedAt =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** "db|event" → number of events suppressed since the last emission. */
    private static final java.util.concurrent.ConcurrentHashMap<String, Integer> suppressedSince =
            new java.util.concurrent.ConcurrentHashMap<>();

    private static final java.util.concurrent.ConcurrentHashMap<String, Lane> lanes =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** db name → open connection. */
    private static final java.util.concurrent.ConcurrentHashMap<String, SqliteConnection> connections =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** db name → absolute path of the on-disk file (for WAL sizing and reopening). */
    private static final java.util.concurrent.ConcurrentHashMap<String, String> dbPaths =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Request id (or a generated "anon_" key) → tracked op, for every
     *  submitted-but-not-finished tracked op. Populated at submit, removed after
     *  the lane task returns. */
    private static final java.util.concurrent.ConcurrentHashMap<String, InFlight> inFlight =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.concurrent.atomic.AtomicInteger anonymousCounter =
            new java.util.concurrent.atomic.AtomicInteger();

    /** Name of the database whose lane the current thread is serving. */
    private static final ThreadLocal<String> currentLaneDb = new ThreadLocal<>();

    /** Enqueue timestamp of the task currently running on this lane worker — the
     *  boundary the abandoned-transaction rule evaluates against. Lane-thread only. */
    private static final ThreadLocal<Long> currentOpEnqueuedAt = new ThreadLocal<>();

    /** Budget of the current task (0 = unbounded). Paired with
     *  {@link #currentOpEnqueuedAt} to decide whether its caller already gave up. */
    private static final ThreadLocal<Long> currentOpBudgetMs = new ThreadLocal<>();

    /** Renderer-issued tx id of the current task (0 = untagged). Lane-thread only. */
    private static final ThreadLocal<Long> currentOpTransactionId = new ThreadLocal<>();
    /** Enqueue-order sequence number of the current task. */
    private static final ThreadLocal<Long> currentOpEnqueueSeq = new ThreadLocal<>();

    private SQLiteConnectionRegistry() {}

    /**
     * Run {@code op} on the lane for {@code dbName}, blocking the caller for up
     * to {@code timeoutMs} ms for the result.
     *
     * @param pageSession session of the calling page, checked against the open
     *   transaction's owner when the op reaches the lane; {@code null} skips the check.
     */
    public static <T> T runOnLane(String dbName, long timeoutMs, String pageSession, LaneOp<T> op) throws Exception {
        // Already running on this lane's thread: submitting to the same
        // single-thread executor and waiting for it would self-deadlock, so run
        // inline instead.
        if (dbName.equals(currentLaneDb.get())) return op.run(connections.get(dbName));
        Lane lane = laneFor(dbName);
        long enqueueSeq = lane.enqueueSeq.incrementAndGet();
        Future<T> future;
        try {
            // Blocking ops pass budget 0 and tx id 0. With budget 0, isAbandonedBoundary never
            // fires for them, even after this caller has timed out. rethrowAdmission=true lets
            // admit() failures reach the caller here.
            future = lane.executor.submit(() -> runInLane(lane, pageSession, 0L, 0L, enqueueSeq, true, op));
        } catch (java.util.concurrent.RejectedExecutionException rejected) {
            // The task was never enqueued, so don't leak the queue slot laneFor() took.
            releaseQueueSlot(lane);
            throw rejected;
        }
        try {
            return future.get(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.TimeoutException te) {
            // The task remains queued/running on the lane; it is not cancelled.
            String msg = "[SQLite:lane] busy " + state(dbName) + " waitedMs=" + timeoutMs;
            Log.w(TAG, msg);
            SQLiteLog.write(msg, SEV_WARN);
            throw new LaneBusyException(msg);
        } catch (java.util.concurrent.ExecutionException ee) {
            // Only Exception causes are unwrapped; an Error thrown by the op stays wrapped in the
            // ExecutionException.
            Throwable cause = ee.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw ee;
        }
    }

    /**
     * Submit-and-forget variant of {@link #runOnLane}: enqueues {@code task} on
     * the lane and returns immediately.
     */
    public static void submitTask(String dbName, String pageSession, Runnable task) {
        submitTracked(dbName, pageSession, null, null, null, 0L, 0L, task);
    }

    /**
     * Track the queue -> lane-start -> completion state for one request so the
     * heartbeat can report it. Pass {@code requestId = null} for untagged ops —
     * the heartbeat reports them as an {@code anonymous} count.
     */
    public static void submitTracked(String dbName, String pageSession,
                                     String requestId, String method, String sql,
                                     long budgetMs, long transactionId, Runnable task) {
        submitTracked(dbName, pageSession, requestId, method, sql, budgetMs, transactionId, task, error -> {});
    }

    /**
     * Track queue/start/completion and invoke {@code onFailure} when the task
     * fails on the lane. A rejected submission is rethrown to the caller.
     */
    public static void submitTracked(
        String dbName,
        String pageSession,
        String requestId,
        String method,
        String sql,
        long budgetMs,
        long transactionId,
        Runnable task,
        Consumer<Throwable> onFailure
    ) {
        Lane lane = laneFor(dbName);
        // Stamp the enqueue arrival sequence used by transaction admission.
        long enqueueSeq = lane.enqueueSeq.incrementAndGet();
        // A requestId still in flight is overwritten in the map by the new entry, and whichever of
        // the two finishes first removes the shared key.
        String key = requestId != null ? requestId : "anon_" + anonymousCounter.incrementAndGet();
        InFlight entry = new InFlight(requestId, dbName, method, sql, System.currentTimeMillis());
        inFlight.put(key, entry);
        try {
            lane.executor.execute(() -> {
                // Contain a task failure, recover an open transaction, and report it
                // through onFailure. The inFlight entry is also removed when that
                // failure handling itself throws.
                try {
                    // startedAtMs is set inside the op, after admission. The heartbeat therefore
                    // still shows the request as queued while admit() runs. A refused admission is
                    // only logged for this path, and the task runs anyway.
                    runInLane(lane, pageSession, budgetMs, transactionId, enqueueSeq, false, db -> {
                        entry.startedAtMs = System.currentTimeMillis();
                        task.run();
                        return null;
                    });
                } catch (Throwable t) {
                    try {
                        emergencyLog(LANE_TASK_FAILED_MESSAGE, t);
                        try {
                            Lane current = lanes.get(dbName);
                            // Only the mirror is checked here. An engine transaction without a
                            // mirrored depth is not recovered on this path.
                            if (current != null && current.depth > 0) {
                                recoverOnLane(current, "sqlite.tx_orphan_detected", "task-error");
                            }
                        } catch (Throwable recoveryFailure) {
                            emergencyLog(LANE_TASK_RECOVERY_FAILED_MESSAGE, recoveryFailure);
                        }
                        try {
                            onFailure.accept(t);
                        } catch (Throwable replyFailure) {
                            // Even a failed reply cannot be allowed to kill the worker.
                            emergencyLog("[SQLite:lane] failed request reply could not be delivered", replyFailure);
                        }
                    } catch (Throwable escaped) {
                        inFlight.remove(key);  // don't pin the entry on an infra-failure-path throw
                        // Rethrowing from a Runnable given to execute() ends this worker thread;
                        // the executor starts a new one for the next task.
                        throw escaped;
                    }
                }
                inFlight.remove(key);
            });
        } catch (java.util.concurrent.RejectedExecutionException rejected) {
            // The task was never enqueued, so don't leak the queue slot laneFor()
            // took or its inFlight entry. Rethrown so the caller sees the failure.
            inFlight.remove(key);
            releaseQueueSlot(lane);
            throw rejected;
        }
    }

    // ─── Heartbeat ────────────────────────────────────────────────────────
    // For each db with queued or in-flight work: queue depth, in-flight request
    // durations, and the SQL of a running request.

    /**
     * Build the heartbeat payload. Entries changed by lane threads while it is
     * built are reported on a best-effort basis.
     */
    public static String heartbeatPayload() {
        long now = System.currentTimeMillis();
        org.json.JSONArray lanesArr = new org.json.JSONArray();
        try {
            for (String db : lanes.keySet()) {
                Lane lane = lanes.get(db);
                if (lane == null) continue;
                org.json.JSONArray inFlightArr = new org.json.JSONArray();
                String sql = null;
                int anonymous = 0;
                for (InFlight f : inFlight.values()) {
                    if (!db.equals(f.dbName)) continue;
                    long started = f.startedAtMs;  // 0 = still queued
                    if (f.requestId == null) {
                        // Untagged op: counted only, never listed by id.
                        anonymous++;
                        continue;
                    }
                    org.json.JSONObject e = new org.json.JSONObject();
                    e.put("id", f.requestId);
                    e.put("waitedMs", now - f.enqueuedAtMs);
                    e.put("runningMs", started == 0 ? org.json.JSONObject.NULL : now - started);
                    inFlightArr.put(e);
                    // Only a started, tagged request supplies the SQL. When several are running,
                    // which one is shown depends on map iteration order. Anonymous ops are counted
                    // whether queued or running.
                    if (started != 0 && sql == null) sql = truncateForHeartbeat(f.sql);
                }
                // Skip idle dbs (nothing queued, nothing in flight).
                if (inFlightArr.length() == 0 && anonymous == 0 && lane.queued.get() == 0) continue;
                org.json.JSONObject laneObj = new org.json.JSONObject();
                laneObj.put("db", db);
                laneObj.put("queued", lane.queued.get());
                laneObj.put("anonymous", anonymous);
                laneObj.put("inFlight", inFlightArr);
                if (sql != null) laneObj.put("sql", sql);
                lanesArr.put(laneObj);
            }
            org.json.JSONObject out = new org.json.JSONObject();
            out.put("type", "heartbeat");
            out.put("sentAt", now);
            out.put("lanes", lanesArr);
            return out.toString();
        } catch (org.json.JSONException e) {
            // Any JSONException drops every lane from the payload.
            return fallbackHeartbeatPayload(now);
        }
    }

    /** Hand-built payload for the case where building the real one threw. */
    static String fallbackHeartbeatPayload(long sentAt) {
        return "{\"type\":\"heartbeat\",\"sentAt\":" + sentAt + ",\"lanes\":[]}";
    }

    private static String truncateForHeartbeat(String sql) {
        if (sql == null) return null;
        // Collapse newlines so the diagnostic JSON stays single-line.
        String flat = sql.replace('\n', ' ').replace('\r', ' ').trim();
        // Example: a 300-char statement is cut to its first 120 chars. Tabs are kept as they are.
        return flat.length() <= HEARTBEAT_SQL_CHARS
                ? flat
                : flat.substring(0, HEARTBEAT_SQL_CHARS);
    }

    /**
     * Snapshot the lane's mirror. {@code inTransaction} is only read from the
     * connection when called on the lane's own thread.
     */
    public static LaneState state(String dbName) {
        Lane lane = lanes.get(dbName);
        if (lane == null) {
            return new LaneState(dbName, 0, false, 0L, null, 0L, 0, 0L);
        }
        SqliteConnection db = get(dbName);
        // Off the lane thread inTransaction is always false, whatever the engine state; depth
        // reflects the mirror only.
        boolean inTx = dbName.equals(currentLaneDb.get())
            && db != null
            && db.inTransaction();
        Long oldest = lane.submitTimes.peek();
        return new LaneState(dbName, lane.depth, inTx,
                lane.txOpenedAtMs, lane.txOwner, lane.txOwnerThreadId,
                lane.queued.get(), oldest == null ? 0L : oldest);
    }

    // ─── Internals ──────────────────────────────────────────────────────

    private static Lane laneFor(String dbName) {
        // Lanes are created on first use and removed only by resetEngineForTest. queued and
        // submitTimes grow here and shrink in releaseQueueSlot.
        Lane lane = lanes.computeIfAbsent(dbName, Lane::new);
        lane.queued.incrementAndGet();
        lane.submitTimes.add(System.currentTimeMillis());
        return lane;
    }

    private static void releaseQueueSlot(Lane lane) {
        lane.queued.decrementAndGet();
        lane.submitTimes.poll();
    }

    private static <T> T runInLane(Lane lane, String pageSession, long budgetMs, long transactionId, long enqueueSeq,
            boolean rethrowAdmission, LaneOp<T> op) throws Exception {
        currentLaneDb.set(lane.dbName);
        // The head of submitTimes is treated as this task's enqueue time. The single worker runs
        // tasks in submit order, and each finished task polls one entry in the finally below, so
        // the oldest remaining entry belongs to the task now running.
        Long enqueuedAt = lane.submitTimes.peek();
        if (enqueuedAt != null) currentOpEnqueuedAt.set(enqueuedAt);
        currentOpBudgetMs.set(budgetMs);
        currentOpTransactionId.set(transactionId);
        currentOpEnqueueSeq.set(enqueueSeq);
        try {
            // Admission failure is rethrown for blocking callers; for queued tasks
            // it is only reported and the op still runs.
            try {
                admit(lane, pageSession);
            } catch (Exception admissionFailure) {
                if (rethrowAdmission) throw admissionFailure;
                Log.e(TAG, "[SQLite:lane] admission failed db=" + lane.dbName,
                    admissionFailure);
                telemetry("sqlite.tx_admission_failed", lane,
                    "error=" + admissionFailure.getMessage(), SEV_ERROR, null);
            }
            return op.run(connections.get(lane.dbName));
        } finally {
            // The worker thread is reused for later tasks; clear its per-task state.
            currentLaneDb.remove();
            currentOpEnqueuedAt.remove();
            currentOpBudgetMs.remove();
            currentOpTransactionId.remove();
            currentOpEnqueueSeq.remove();
            // This pairs with laneFor(). Every task that reaches the worker releases exactly one
            // slot here, and the rejected-submit paths release it instead.
            releaseQueueSlot(lane);
        }
    }

    /**
     * Admission check run on the lane worker once the task reaches it. A request
     * from another page session while a transaction is open is refused when its
     * generation is not newer than the owner's; a newer generation first rolls
     * back the orphaned transaction.
     *
     * @throws IllegalStateException when the request is refused or the open
     *   transaction could not be cleared
     */
    private static void admit(Lane lane, String newSession) throws Exception {
        if (lane.depth > 0) {
            String txId = lane.txOwner;
            if (txId != null && newSession != null && !txId.equals(newSession)) {
                // Equal generations are refused too. For example, owner "3-a" and incoming "3-b"
                // is refused, while incoming "4-b" gets the owner's transaction rolled back. Ids
                // without a numeric prefix count as generation 0, so two such ids from different
                // sessions are always refused.
                if (generationOf(newSession) <= generationOf(txId)) {
                    telemetry("sqlite.tx_stale_generation_refused", lane,
                            "owner=" + txId + " incoming=" + newSession, SEV_WARN, null);
                    throw new IllegalStateException(TransactionAdmission.fatalForRenderer(
                            "sqlite refused: request from a superseded page generation"));
                }
                // Strictly newer generation: roll back the previous page's transaction.
                if (!recoverOnLane(lane, "sqlite.tx_orphan_detected",
                        "generation-mismatch owner=" + txId + " incoming=" + newSession)) {
                    throw new IllegalStateException(TransactionAdmission.fatalForRenderer(
                            "sqlite busy: could not clear the open transaction"));
                }
            }
        }
    }

    /**
     * True once a task has waited on its lane longer than its budget plus
     * {@link #ABANDONED_TRANSACTION_MARGIN_MS}, i.e. its caller has most likely
     * already given up on it.
     */
    static boolean isAbandonedBoundary(Long enqueuedAt, long budgetMs, long nowMs) {
        // Example: with a budget of 5000 ms and enqueue at t=0, the task is not abandoned at
        // t=6000 but is abandoned at t=6001. A budget of 0 or an unknown enqueue time is never
        // abandoned.
        return enqueuedAt != null
                && budgetMs > 0
                && nowMs - enqueuedAt > budgetMs + ABANDONED_TRANSACTION_MARGIN_MS;
    }

    /** Admission check run on the lane before a statement executes. */
    public static void beforeStatement(String dbName, String sql, String pageSession)
            throws Exception {
        beforeStatement(dbName, sql, pageSession, false);
    }

    /** Admission check for an atomic BEGIN: an active transaction of the caller's
     *  own session is refused instead of recovered. */
    public static void beforeAtomicTransaction(String dbName, String pageSession)
            throws Exception {
        beforeStatement(dbName, "BEGIN;", pageSession, true);
    }

    /** True when the current op's transaction already finalized with the outcome the
     *  given boundary statement asks for. */
    static boolean hasSuccessfulBoundaryOutcome(
            String dbName, String frameSql, String pageSession) {
        // A thread with no current tx id counts as 0, which finalizedOutcomeForRequest always
        // answers with null.
        return hasSuccessfulBoundaryOutcome(frameSql, finalizedOutcomeForRequest(
            dbName, pageSession, currentOpTransactionId.get() == null ? 0L : currentOpTransactionId.get()));
    }

    static TransactionAdmission.Outcome finalizedOutcomeForRequest(
            String dbName, String requestSession, long transactionId) {
        Lane lane = lanes.get(dbName);
        long requestGeneration = generationOf(requestSession);
        // Returns null when no lane exists, when the tx id is untagged (≤ 0), or when the request
        // is not from the admission's current session.
        if (lane == null || transactionId <= 0
                || !lane.admission.isCurrentSession(requestGeneration, requestSession)) return null;
        return lane.admission.finalizedOutcome(transactionId);
    }

    static boolean hasSuccessfulBoundaryOutcome(
            String frameSql, TransactionAdmission.Outcome finalizedOutcome) {
        if (finalizedOutcome == null) return false;
        String normalizedHead = statementHead(frameSql);
        // OUTCOME_UNKNOWN proves neither success nor rollback.
        return ("COMMIT".equals(normalizedHead) || "END".equals(normalizedHead))
                && finalizedOutcome == TransactionAdmission.Outcome.COMMITTED
                || "ROLLBACK".equals(normalizedHead)
                && finalizedOutcome == TransactionAdmission.Outcome.ABORTED;
    }

    static String finalizedTransactionFailure(
            long transactionId, TransactionAdmission.Outcome finalizedOutcome) {
        return TransactionAdmission.fatalForRenderer(
            "sqlite refused: REJECT_TX_FINALIZED tx=" + transactionId
                    + (finalizedOutcome == null ? "" : " outcome=" + finalizedOutcome));
    }

    private static void beforeStatement(
            String dbName, String sql, String pageSession,
            boolean requiresOpenerFloor) throws Exception {
        Lane lane = lanes.get(dbName);
        if (lane == null) return;  // no lane yet → nothing to gate
        String head = statementHead(sql);
        // The tracker models one flat transaction, so savepoints are rejected.
        if ("SAVEPOINT".equals(head) || "ROLLBACK TO".equals(head)) {
            // This is reached only once a lane exists; with no lane the early return above lets a
            // savepoint through. It is checked before admitByTransactionId and for every session.
            throw new IllegalArgumentException("sqlite savepoints are not supported");
        }

        admitByTransactionId(lane, pageSession, head, requiresOpenerFloor);

        Long enqueuedAt = currentOpEnqueuedAt.get();
        long budgetMs = currentOpBudgetMs.get() == null ? 0L : currentOpBudgetMs.get();
        long queuedMs = enqueuedAt == null ? 0L : System.currentTimeMillis() - enqueuedAt;
        boolean abandoned = isAbandonedBoundary(enqueuedAt, budgetMs, System.currentTimeMillis());
        // The recovery result is not checked; the COMMIT is refused either way.
        if (abandoned && ("COMMIT".equals(head) || "END".equals(head))) {
            // The caller already gave up; roll back instead of committing.
            recoverOnLane(lane, "sqlite.tx_commit_abandoned",
                    "queuedMs=" + queuedMs + " budgetMs=" + budgetMs);
            throw new LaneBusyException(
                    "sqlite busy: COMMIT abandoned before it reached the lane");
        }

        boolean terminal = "COMMIT".equals(head) || "END".equals(head) || "ROLLBACK".equals(head);
        if ("BEGIN".equals(head) || terminal) {
            // COMMIT, END and ROLLBACK leave here when not caught above, so they skip the
            // foreign-transaction check below. An abandoned ROLLBACK is let through, because only
            // COMMIT and END are caught above.
            if (!"BEGIN".equals(head)) return;
            if (abandoned) {
                telemetry("sqlite.tx_begin_abandoned", lane,
                        "queuedMs=" + queuedMs + " budgetMs=" + budgetMs, SEV_WARN, null);
                throw new LaneBusyException(
                        "sqlite busy: BEGIN abandoned before it reached the lane");
            }
            // A BEGIN while a transaction is still open rolls the open one back first.
            SqliteConnection connection = connections.get(dbName);
            // Either the mirror (depth) or the engine alone is enough to trigger the rollback. The
            // detail string tells a same-session BEGIN apart from one by another session.
            if (lane.depth > 0 || connection != null && connection.isOpen()
                    && connection.inTransaction()) {
                String tx = lane.txOwner;
                if (!recoverOnLane(lane, "sqlite.tx_orphan_detected",
                        tx != null && tx.equals(pageSession)
                                ? "begin-while-active owner=" + tx
                                : "begin-from-other-generation owner=" + tx
                                + " incoming=" + pageSession)) {
                    throw new IllegalStateException(TransactionAdmission.fatalForRenderer(
                            "sqlite busy: could not clear the open transaction"));
                }
            }
            return;
        }

        SqliteConnection connection = connections.get(dbName);
        String owner = lane.txOwner;
        // No check is made when there is no owner, when the caller passes no session, or when the
        // caller owns the transaction.
        if (owner == null || pageSession == null || owner.equals(pageSession)) return;

        // Refuse a statement that would run inside another page's open transaction.
        if (connection != null && connection.isOpen() && connection.inTransaction()) {
            telemetry("sqlite.tx_statement_refused", lane,
                    "foreign-transaction owner=" + owner + " incoming=" + pageSession,
                    SEV_WARN, null);
            throw new IllegalStateException(
                    "statement would run inside a transaction owned by another page generation");
        }
    }

    /** Transaction-id admission through {@link TransactionAdmission} for the
     *  current op's tx id and enqueue sequence. */
    private static void admitByTransactionId(Lane lane, String pageSession, String head,
            boolean requiresOpenerFloor) throws Exception {
        long transactionId = currentOpTransactionId.get() == null ? 0L : currentOpTransactionId.get();
        long enqueueSeq = currentOpEnqueueSeq.get() == null ? 0L : currentOpEnqueueSeq.get();
        long generation = generationOf(pageSession);
        TransactionAdmission.Kind kind = kindOf(head);

        TransactionAdmission.Verdict verdict = lane.admission.admit(
                generation, pageSession, transactionId, kind, enqueueSeq);
        // A second RECOVER_THEN_RETRY after a successful recovery is not retried again. It falls
        // through to the refusal below.
        if (requiresOpenerFloor
                && verdict == TransactionAdmission.Verdict.RECOVER_THEN_RETRY
                && lane.admission.isCurrentSession(generation, pageSession)) {
            // An atomic BEGIN from the current session never triggers recovery.
            verdict = TransactionAdmission.Verdict.REJECT_TX_ACTIVE;
        }
        if (verdict == TransactionAdmission.Verdict.RECOVER_THEN_RETRY) {
            if (!recoverOnLane(lane, "sqlite.tx_orphan_detected", "recover-before-retry incoming="
                    + pageSession + " tx=" + transactionId)) {
                throw new IllegalStateException(TransactionAdmission.fatalForRenderer(
                        "sqlite busy: could not clear the open transaction"));
            }
            verdict = lane.admission.admit(
                    generation, pageSession, transactionId, kind, enqueueSeq);
        }

        if (verdict == TransactionAdmission.Verdict.EXECUTE
                || verdict == TransactionAdmission.Verdict.UNTRACKED) {
            return;
        }
        // Any other verdict refuses the statement with a fatal-marked error.
        lane.refusedSinceFinalize++;
        telemetry("sqlite.tx_statement_refused", lane,
                "verdict=" + verdict + " tx=" + transactionId
                        + " generation=" + generation
                        + " head=" + head + " refusedSinceFinalize=" + lane.refusedSinceFinalize,
                SEV_WARN, null);
        // The outcome suffix is added only for REJECT_TX_FINALIZED when an outcome is known.
        throw new IllegalStateException(TransactionAdmission.fatalForRenderer(
            "sqlite refused: " + verdict + " tx=" + transactionId
                    + (verdict == TransactionAdmission.Verdict.REJECT_TX_FINALIZED
                    && lane.admission.finalizedOutcome(transactionId) != null
                    ? " outcome=" + lane.admission.finalizedOutcome(transactionId) : "")));
    }

    /** Decimal generation prefix before the first '-' of a page session id, or 0
     *  when it is absent, malformed or negative. */
    static long generationOf(String pageSession) {
        if (pageSession == null) return 0L;
        int dash = pageSession.indexOf('-');
        if (dash <= 0) return 0L;
        long generation;
        try {
            // Examples: "12-abc" gives 12; "12" gives 0 (no dash); "-abc" gives 0 (dash at index
            // 0); "ab-c" gives 0 (not a number).
            generation = Long.parseLong(pageSession.substring(0, dash));
        } catch (NumberFormatException e) {
            return 0L;
        }
        return generation < 0L ? 0L : generation;
    }

    private static TransactionAdmission.Kind kindOf(String head) {
        if ("BEGIN".equals(head)) return TransactionAdmission.Kind.BEGIN;
        if ("COMMIT".equals(head) || "END".equals(head)) return TransactionAdmission.Kind.COMMIT;
        if ("ROLLBACK".equals(head)) return TransactionAdmission.Kind.ROLLBACK;
        return TransactionAdmission.Kind.STATEMENT;
    }

    /** A failed COMMIT/END/ROLLBACK of the current session's active transaction
     *  finalizes that transaction as OUTCOME_UNKNOWN. */
    public static void afterStatementFailed(String dbName, String sql, String pageSession) {
        Lane lane = lanes.get(dbName);
        if (lane == null) return;
        String head = statementHead(sql);
        if ("COMMIT".equals(head) || "END".equals(head) || "ROLLBACK".equals(head)) {
            long transactionId = currentOpTransactionId.get() == null
                    ? 0L : currentOpTransactionId.get();
            // Only the current session's own active transaction is marked unknown. A failed
            // boundary from any other request leaves admission unchanged, and the lane mirror is
            // not touched here.
            if (lane.admission.isCurrentSession(generationOf(pageSession), pageSession)
                    && transactionId != 0L && transactionId == lane.admission.activeTx()) {
                lane.admission.onFinalized(
                        transactionId, TransactionAdmission.Outcome.OUTCOME_UNKNOWN);
                lane.refusedSinceFinalize = 0;
                telemetry("sqlite.tx_outcome_unknown", lane,
                        "tx=" + transactionId + " head=" + head, SEV_ERROR, null);
            }
        }
    }

    /** After a statement succeeds, update the lane's transaction mirror and the
     *  admission state, then cross-check the mirror against the connection. */
    public static void afterStatement(String dbName, String sql, String txOwner) {
        Lane lane = lanes.get(dbName);
        if (lane == null) return;
        String head = statementHead(sql);
        long frameTxId = currentOpTransactionId.get() == null ? 0L : currentOpTransactionId.get();
        if ("BEGIN".equals(head)) {
            // Nested BEGINs only raise depth. Owner, open time and thread are recorded by the
            // outermost one only. For example, BEGIN, BEGIN, COMMIT leaves depth 1 with no outcome
            // finalized.
            lane.depth++;
            if (lane.depth == 1) {
                lane.txOpenedAtMs = System.currentTimeMillis();
                lane.txOwner = txOwner;
                lane.txOwnerThreadId = Thread.currentThread().getId();
                if (frameTxId != 0L) {
                    // With tx id 0 only the mirror changes. The admission state learns of such a
                    // transaction only through onUntrackedAborted in clearTransaction.
                    lane.admission.onBegan(frameTxId);
                    lane.refusedSinceFinalize = 0;
                }
            }
        } else if ("COMMIT".equals(head) || "END".equals(head) || "ROLLBACK".equals(head)) {
            // Clamped at 0, so a surplus COMMIT or ROLLBACK cannot drive depth negative.
            lane.depth = Math.max(0, lane.depth - 1);
            if (lane.depth == 0) {
                lane.txOpenedAtMs = 0L;
                lane.txOwner = null;
                lane.txOwnerThreadId = 0L;
                if (frameTxId != 0L) {
                    lane.admission.onFinalized(frameTxId, "ROLLBACK".equals(head)
                            ? TransactionAdmission.Outcome.ABORTED
                            : TransactionAdmission.Outcome.COMMITTED);
                    lane.refusedSinceFinalize = 0;
                }
            }
        } else {
            return;  // ordinary DML / DDL / SELECT — depth mirror unchanged
        }
        // Cross-check the engine's own tx state against our depth.
        SqliteConnection db = connections.get(dbName);
        if (db == null || !db.isOpen()) return;
        boolean engineInTx = db.inTransaction();
        if (lane.depth == 0 && engineInTx) {
            // The boundary statement succeeded but left a transaction open.
            recoverOnLane(lane, "sqlite.tx_unbalanced_commit",
                    "commit-left-transaction-open head=" + head);
        } else if (lane.depth > 0 && !engineInTx) {
            // The engine closed its transaction on its own; bring the mirror back
            // in sync with an unknown outcome.
            telemetry("sqlite.tx_depth_drift", lane, "head=" + head, SEV_WARN, null);
            clearTransaction(lane, TransactionAdmission.Outcome.OUTCOME_UNKNOWN);
        }
    }

    /**
     * Quiesce a database on its lane: an open transaction owned by
     * {@code pageSession} is left alone and reported as an error; any other open
     * transaction is rolled back; then a PASSIVE checkpoint runs.
     *
     * @param dbName database to quiesce; {@code null}/empty quiesces every open
     *   database and returns the first error
     * @return {@code "success"} or an error string
     */
    public static String quiesce(String dbName, String pageSession) {
        if (dbName == null || dbName.isEmpty()) {
            String firstError = null;
            // Every database is attempted even after a failure, each waiting up to
            // QUIESCE_TIMEOUT_MS in turn. With no open database the result is "success".
            for (String name : connections.keySet()) {
                String r = quiesce(name, pageSession);
                if (!"success".equals(r) && firstError == null)
                    firstError = r;
            }
            return firstError == null ? "success" : firstError;
        }
        try {
            // pageSession goes through admit() before the body runs. A quiesce from a generation
            // not newer than the owner's is refused there and comes back as "error: ...". A newer
            // generation has the owner's transaction rolled back by admit() first.
            return runOnLane(dbName, QUIESCE_TIMEOUT_MS, pageSession, db -> {
                Lane lane = lanes.get(dbName);
                boolean rolledBack = (lane != null && lane.depth > 0)
                    || (lane != null && db != null && db.isOpen() && db.inTransaction());
                boolean liveOwner = lane != null && lane.txOwner != null
                    && lane.txOwner.equals(pageSession);
                if (rolledBack && liveOwner) {
                    telemetry("sqlite.tx_quiesce_skipped_live_writer", lane,
                            "owner=" + lane.txOwner + " pageSession=" + pageSession,
                            SEV_WARN, null);
                    return "error: transaction still in progress";
                }
                if (rolledBack) {
                    if (!recoverOnLane(lane, "sqlite.tx_rolled_back_on_quiesce",
                            "quiesce-before-reload owner=" + lane.txOwner)) {
                        return "error: transaction still open";
                    }
                }
                if (db != null && db.isOpen()) {
                    // The checkpoint counts are ignored. A query error propagates out of the op
                    // and is returned as "error: ...".
                    checkpointOnLane(dbName, db, "PASSIVE");
                }
                if (lane != null) {
                    telemetry("sqlite.tx_quiesced", lane,
                            "pageSession=" + pageSession + " rolledBack=" + rolledBack,
                            SEV_INFO, null);
                } else {
                    Log.i(TAG, "[SQLite:lane] sqlite.tx_quiesced db=" + dbName + " (no lane)");
                }
                return "success";
            });
        } catch (Exception e) {
            return "error: " + e.getMessage();
        }
    }

    /**
     * Lane-thread recovery of an open transaction. When the transaction was
     * opened on another thread, the connection is closed and reopened instead.
     * Otherwise ROLLBACK is issued (at most {@link #MAX_ROLLBACK_UNWIND} times)
     * until the connection leaves its transaction, and the lane mirror is cleared
     * once it has.
     *
     * @return whether the lane ended up with no open transaction
     */
    private static boolean recoverOnLane(Lane lane, String reason, String detail) {
        // The trigger event is emitted before any work and may be rate-limited. Suppression never
        // skips the recovery itself.
        telemetry(reason, lane, detail, severityFor(reason), null);
        long startedAt = System.currentTimeMillis();
        long recoveryThreadId = Thread.currentThread().getId();
        // A transaction opened on another thread cannot be rolled back from this
        // one, so the connection is reopened instead.
        if (lane.txOwnerThreadId != 0L
                && lane.txOwnerThreadId != recoveryThreadId) {
            JSONObject mismatch = new JSONObject();
            try {
                mismatch.put("ownerThreadId", lane.txOwnerThreadId);
                mismatch.put("recoveryThreadId", recoveryThreadId);
                mismatch.put("trigger", reason);
            } catch (JSONException ignored) { }
            telemetry("sqlite.tx_recovery_owner_mismatch", lane, detail, SEV_ERROR, mismatch);
            // The mirror is cleared only when the reopen succeeds. On failure, depth and owner
            // stay as they were and false is returned.
            boolean poolReopened = resetConnectionPool(lane);
            JSONObject fields = new JSONObject();
            try {
                fields.put("latencyMs", System.currentTimeMillis() - startedAt);
                fields.put("trigger", reason);
                fields.put("poolReopened", poolReopened);
            } catch (JSONException ignored) { }
            telemetry(poolReopened ? "sqlite.tx_recovery_succeeded" : "sqlite.tx_recovery_failed",
                    lane, detail, poolReopened ? SEV_INFO : SEV_ERROR, fields);
            return poolReopened;
        }
        SqliteConnection db = connections.get(lane.dbName);
        if (db == null || !db.isOpen()) {
            // Nothing to roll back; the outcome of the lost transaction is unknown.
            clearTransaction(lane, TransactionAdmission.Outcome.OUTCOME_UNKNOWN);
            return true;
        }
        int unwound = 0;
        String rollbackError;
        try {
            // At most 64 rollbacks are issued. A connection still in a transaction after that is
            // reported as a failed recovery. A throwing ROLLBACK ends the loop, and the engine
            // state is re-read below in either case.
            while (db.inTransaction() && unwound < MAX_ROLLBACK_UNWIND) {
                db.execSQL("ROLLBACK");
                unwound++;
            }
            rollbackError = null;
        } catch (Exception e) {
            rollbackError = String.valueOf(e.getMessage());
            Log.e(TAG, "[SQLite:lane] rollback failed db=" + lane.dbName, e);
        }
        boolean engineInTx = db.inTransaction();
        if (!engineInTx) {
            // The outcome is ABORTED when at least one ROLLBACK ran. It is OUTCOME_UNKNOWN when
            // only the mirror showed a transaction or the first ROLLBACK threw.
            clearTransaction(lane, unwound > 0
                    ? TransactionAdmission.Outcome.ABORTED
                    : TransactionAdmission.Outcome.OUTCOME_UNKNOWN);
        }
        JSONObject fields = new JSONObject();
        try {
            fields.put("unwound", unwound);
            fields.put("latencyMs", System.currentTimeMillis() - startedAt);
            fields.put("trigger", reason);
            if (rollbackError != null) {
                fields.put("error", rollbackError);
            }
        } catch (JSONException ignored) { }
        telemetry(engineInTx ? "sqlite.tx_recovery_failed" : "sqlite.tx_recovery_succeeded",
                lane, detail, engineInTx ? SEV_ERROR : SEV_INFO, fields);
        return !engineInTx;
    }

    /** Close the lane's connection and open a fresh one on the same file. */
    private static boolean resetConnectionPool(Lane lane) {
        SqliteConnection reopened = null;
        try {
            // The old connection leaves the map before it is closed, so lookups during the reopen
            // find no connection. When no path is registered, this returns false with the old
            // connection already closed and removed.
            SqliteConnection previous = connections.remove(lane.dbName);
            if (previous != null && previous.isOpen()) {
                previous.close();
            }
            String path = dbPaths.get(lane.dbName);
            if (path == null) return false;
            reopened = openSharedConnection(lane.dbName, path);
            connections.put(lane.dbName, reopened);
            clearTransaction(lane, TransactionAdmission.Outcome.OUTCOME_UNKNOWN);
            return true;
        } catch (Throwable t) {
            if (reopened != null && reopened.isOpen()) {
                try {
                    reopened.close();
                } catch (Throwable ignored) { }
            }
            emergencyLog(OWNER_MISMATCH_POOL_RESET_FAILED_MESSAGE, t);
            return false;
        }
    }

    /** Reset the lane mirror to idle and finalize the tracked transaction with
     *  {@code outcome}. */
    private static void clearTransaction(Lane lane, TransactionAdmission.Outcome outcome) {
        String previousOwner = lane.txOwner;
        lane.depth = 0;
        lane.txOpenedAtMs = 0L;
        lane.txOwner = null;
        lane.txOwnerThreadId = 0L;
        // A tracked transaction is finalized with the given outcome. An untracked one (owner set,
        // no tx id) is reported with the latest enqueue sequence issued on the lane, which can be
        // newer than the op that began it.
        if (lane.admission.activeTx() != 0L) {
            lane.admission.onFinalized(lane.admission.activeTx(), outcome);
        } else if (previousOwner != null) {
            lane.admission.onUntrackedAborted(lane.enqueueSeq.get());
        }
        lane.refusedSinceFinalize = 0;
        // This runs on every reset, whether or not a transaction was open.
        CheckpointScheduler.onTransactionReset(lane.dbName);
    }

    /** Log that never throws. */
    private static void emergencyLog(String message, Throwable error) {
        try {
            Log.e(TAG, message, error);
        } catch (Throwable ignored) { }
        try {
            SQLiteLog.write(message + " error=" + error.getClass().getName() + ": " + error.getMessage(), SEV_ERROR);
        } catch (Throwable ignored) { }
    }

    private static void telemetry(String event, Lane lane, String reason, int severity, JSONObject extra) {
        // Example: an event is emitted at t=0, then suppressed at t=2, 5 and 8 s. At t=12 s it is
        // emitted with suppressedSince=3 and metric value 4. lastEmittedAt moves only on an
        // emission.
        if (suppressed(lane.dbName, event)) return;
        int suppressedCount = drainSuppressed(lane.dbName, event);
        long now = System.currentTimeMillis();
        JSONObject payload = new JSONObject();
        try {
            // "type" carries the numeric severity: 1 info, 2 warn, 3 error.
            payload.put("type", severity);
            payload.put("suppressedSince", suppressedCount);
            payload.put("appTag", LOG_APP_TAG);
            payload.put("event", event);
            payload.put("storeId", storeId == null ? "" : storeId);
            payload.put("db", lane.dbName);
            payload.put("depth", lane.depth);
            payload.put("txAgeMs", lane.txOpenedAtMs == 0L ? 0L : now - lane.txOpenedAtMs);
            payload.put("owner", lane.txOwner != null ? lane.txOwner : "");
            payload.put("ownerThreadId", lane.txOwnerThreadId);
            payload.put("queued", lane.queued.get());
            Long oldest = lane.submitTimes.peek();
            payload.put("queueAgeMs", oldest != null ? now - oldest : 0L);
            payload.put("reason", reason);
            if (extra != null) {
                Iterator<String> keys = extra.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Keys in extra overwrite base fields of the same name.
                    payload.put(key, extra.get(key));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "[SQLite:lane] could not build telemetry for " + event, e);
            return;
        }
        String line = payload.toString();
        Log.w(TAG, line);
        SQLiteLog.write(line, severity);
        emitMetric(event, severity, suppressedCount + 1);
    }

    /** Anomaly counter metric for WARN and ERROR events. */
    private static void emitMetric(String event, int severity, int count) {
        // INFO events go to the log only and produce no metric.
        if (severity < SEV_WARN) return;
        JSONObject metric = new JSONObject();
        try {
            metric.put("sink", "metric");
            metric.put("type", severity);
            metric.put("appTag", LOG_APP_TAG);
            metric.put("eventName", event);
            metric.put("eventType", "metric");
            metric.put("schemaVersion", 1);
            metric.put("metricVersion", 1);
            metric.put("metricName", "pos.sqlite.tx_anomaly.count");
            metric.put("metricUnit", "count");
            metric.put("metricValue", count);
            metric.put("storeId", storeId == null ? "" : storeId);
            // For example, "sqlite.tx_orphan_detected" becomes "orphan_detected".
            metric.put("result", event.replace("sqlite.tx_", "").replace("sqlite.", ""));
        } catch (JSONException e) {
            return;
        }
        SQLiteLog.write(metric.toString(), severity);
    }

    /** Rate limit per (db, event); suppressed emissions are counted. */
    private static boolean suppressed(String dbName, String event) {
        String key = dbName + "|" + event;
        long now = System.currentTimeMillis();
        Long last = lastEmittedAt.get(key);
        if (last != null && now - last < TELEMETRY_MIN_INTERVAL_MS) {
            suppressedSince.merge(key, 1, Integer::sum);
            return true;
        }
        lastEmittedAt.put(key, now);
        return false;
    }

    private static int drainSuppressed(String dbName, String event) {
        Integer count = suppressedSince.remove(dbName + "|" + event);
        return count == null ? 0 : count;
    }

    private static int severityFor(String reason) {
        // The close, quiesce and quiesce-verified triggers log as INFO. Every other trigger logs
        // as WARN.
        if (reason.startsWith("sqlite.tx_rolled_back_on_")) return SEV_INFO;
        return SEV_WARN;
    }

    public static void setStoreId(String storeId) {
        SQLiteConnectionRegistry.storeId = storeId;
    }

    /** Upper-cased leading keyword of a statement; {@code "ROLLBACK TO"} for
     *  {@code ROLLBACK [TRANSACTION] TO}. */
    private static String statementHead(String sql) {
        if (sql == null) return "";
        String trimmed = sql.trim();
        int end = 0;
        while (end < trimmed.length() && Character.isLetter(trimmed.charAt(end))) end++;
        String head = trimmed.substring(0, end).toUpperCase(Locale.ROOT);
        if ("ROLLBACK".equals(head)) {
            int start = end;
            while (start < trimmed.length() && Character.isWhitespace(trimmed.charAt(start))) start++;
            int wordEnd = start;
            while (wordEnd < trimmed.length() && Character.isLetter(trimmed.charAt(wordEnd))) wordEnd++;
            String next = trimmed.substring(start, wordEnd).toUpperCase(Locale.ROOT);
            if ("TO".equals(next)) return "ROLLBACK TO";
            // "ROLLBACK TRANSACTION TO sp" gives "ROLLBACK TO", while a plain "ROLLBACK
            // TRANSACTION" stays "ROLLBACK".
            if ("TRANSACTION".equals(next)) {
                int afterStart = wordEnd;
                while (afterStart < trimmed.length() && Character.isWhitespace(trimmed.charAt(afterStart))) afterStart++;
                int afterEnd = afterStart;
                while (afterEnd < trimmed.length() && Character.isLetter(trimmed.charAt(afterEnd))) afterEnd++;
                if ("TO".equals(trimmed.substring(afterStart, afterEnd).toUpperCase(Locale.ROOT))) {
                    return "ROLLBACK TO";
                }
            }
        }
        return head;
    }

    public static SqliteConnection getOrOpen(Context context, String dbName) {
        // compute is atomic per key, so concurrent callers for one name share a single connection,
        // and a closed entry is replaced. If opening throws, the map is left unchanged. The path
        // is <dataDir>/sql/<name>; the folder is made on first open.
        return connections.compute(dbName, (name, existing) -> {
            if (existing != null && existing.isOpen()) return existing;
            new File(context.getApplicationInfo().dataDir, "sql").mkdirs();
            return openSharedConnection(name, context.getApplicationInfo().dataDir + "/sql/" + name);
        });
    }

    static SqliteEngine engine() {
        SqliteEngine current = engine;
        // The volatile field is read outside the lock and re-read under the class lock, so the
        // factory runs once until the next reset.
        if (current == null) {
            synchronized (SQLiteConnectionRegistry.class) {
                current = engine;
                if (current == null) {
                    current = engineFactory.get();
                    engine = current;
                }
            }
        }
        return current;
    }

    static void installEngineForTest(Supplier<SqliteEngine> factory) {
        // The reset clears connections, lanes and telemetry state and nulls the engine, so the
        // next engine() call uses the new factory.
        resetEngineForTest();
        engineFactory = factory;
    }

    static void resetEngineForTest() {
        for (SqliteConnection db : connections.values()) {
            try {
                db.close();
            } catch (Throwable ignored) { }
        }
        connections.clear();
        dbPaths.clear();
        lanes.clear();
        inFlight.clear();
        lastEmittedAt.clear();
        suppressedSince.clear();
        engine = null;
        engineFactory = RequerySqliteEngine::new;
    }

    private static SqliteConnection openSharedConnection(String dbName, String path) {
        SqliteConnection db = engine().openOrCreate(path);
        try {
            db.enableWriteAheadLogging();
            // SQLite counts the WAL auto-checkpoint threshold in pages, so this is 8192 pages.
            applyWritePragma(db, "wal_autocheckpoint = 8192");
            dbPaths.put(dbName, path);
            String msg = "[SQLite:registry] opened shared connection db=" + dbName;
            Log.i(TAG, msg);
            SQLiteLog.write(msg, SEV_INFO);
            return db;
        } catch (Throwable t) {
            if (db.isOpen()) {
                try {
                    db.close();
                } catch (Throwable ignored) { }
            }
            throw t;
        }
    }

    private static void applyWritePragma(SqliteConnection db, String pragma) {
        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery("PRAGMA " + pragma, new Object[0]);
            try {
                cursor.moveToFirst();
            } finally {
                cursor.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    static SqliteConnection get(String dbName) {
        SqliteConnection db = connections.get(dbName);
        if (db != null && db.isOpen()) return db;
        return null;
    }

    public static boolean isOpen(String dbName) {
        SqliteConnection db = connections.get(dbName);
        return db != null && db.isOpen();
    }

    /** Close a database on its lane, rolling back an open transaction first. */
    public static String close(String dbName) {
        try {
            // A null page session skips the owner check in admit(). The connection is closed even
            // when recovery fails. Removing dbPaths means a later owner-mismatch reset cannot
            // reopen it. The lane itself stays in lanes.
            return runOnLane(dbName, LANE_TIMEOUT_MS, null, db -> {
                Lane lane = lanes.get(dbName);
                if (lane != null
                        && (lane.depth > 0 || db != null && db.isOpen() && db.inTransaction())) {
                    recoverOnLane(lane, "sqlite.tx_rolled_back_on_close", "close-with-open-transaction");
                }
                SqliteConnection removed = connections.remove(dbName);
                dbPaths.remove(dbName);
                if (removed != null && removed.isOpen()) {
                    removed.close();
                }
                return "success";
            });
        } catch (Exception e) {
            Log.e(TAG, "[SQLite:registry] close failed db=" + dbName, e);
            return "error: " + e.getMessage();
        }
    }

    public static long walSizeBytes(String dbName) {
        String path = dbPaths.get(dbName);
        if (path == null) return 0L;
        // Returns zero when no path is known or the -wal file does not exist.
        return new File(path + "-wal").length();
    }

    /** Run {@code PRAGMA wal_checkpoint(mode)} on the lane; returns
     *  {busy, walFrames, checkpointed} or null on failure. */
    public static int[] checkpoint(String dbName, String mode) {
        try {
            return runOnLane(dbName, CHECKPOINT_TIMEOUT_MS, null, db -> checkpointOnLane(dbName, db, mode));
        } catch (Exception e) {
            String msg = "[SQLite:checkpoint] failed db=" + dbName + " mode=" + mode + " error=" + e.getMessage();
            Log.e(TAG, msg, e);
            SQLiteLog.write(msg, SEV_WARN);
            return null;
        }
    }

    /**
     * Quiesce one database (or every open one) and verify it with TRUNCATE
     * checkpoints, retrying until the WAL is clean or the budget runs out.
     */
    public static String quiesceVerified(String dbName, String pageSession) {
        List<String> targets;
        if (dbName != null && !dbName.isEmpty()) {
            targets = Collections.singletonList(dbName);
        } else {
            targets = new ArrayList<>(connections.keySet());
        }
        // Unlike quiesce(), having nothing to checkpoint counts as a failure here.
        if (targets.isEmpty()) {
            return quiesceFailure("no open database to checkpoint");
        }
        List<String> reports = new ArrayList<>();
        for (String name : targets) {
            String[] failure = new String[1];
            String report;
            try {
                // failure[] carries the reason out of the lambda, which can only return the
                // report. A null report means failure.
                report = runOnLane(name, QUIESCE_VERIFY_LANE_TIMEOUT_MS, pageSession, db -> {
                    Lane lane = lanes.get(name);
                    boolean open = lane != null && (lane.depth > 0
                            || db != null && db.isOpen() && db.inTransaction());
                    if (open && lane != null && lane.txOwner != null && lane.txOwner.equals(pageSession)) {
                        failure[0] = "transaction still in progress on " + name;
                        return null;
                    }
                    if (open && !recoverOnLane(lane, "sqlite.tx_rolled_back_on_quiesce_verified",
                            "quiesce-verified owner=" + (lane == null ? "?" : lane.txOwner))) {
                        failure[0] = "transaction still open on " + name;
                        return null;
                    }
                    if (db != null && db.isOpen()) {
                        // The retry loop sleeps on the lane thread and holds up every queued task
                        // for this database for up to QUIESCE_VERIFY_BUDGET_MS. The 10 s lane wait
                        // covers that budget plus time spent queued.
                        long deadline = System.currentTimeMillis() + QUIESCE_VERIFY_BUDGET_MS;
                        while (true) {
                            int[] counts = checkpointOnLane(name, db, "TRUNCATE");
                            if (counts == null) {
                                failure[0] = "checkpoint failed for " + name;
                                return null;
                            }
                            if (SQLiteQuiesceReport.isClean(counts[0], counts[1], counts[2])) {
                                return SQLiteQuiesceReport.database(name, counts[0], counts[1], counts[2]);
                            }
                            if (System.currentTimeMillis() >= deadline) {
                                failure[0] = "checkpoint incomplete for " + name + " busy=" + counts[0]
                                        + " walFrames=" + counts[1] + " checkpointed=" + counts[2];
                                return null;
                            }
                            try {
                                Thread.sleep(QUIESCE_VERIFY_RETRY_MS);
                            } catch (InterruptedException interrupted) {
                                Thread.currentThread().interrupt();
                                failure[0] = "checkpoint interrupted for " + name;
                                return null;
                            }
                        }
                    }
                    failure[0] = name + " is not open";
                    return null;
                });
            } catch (Exception e) {
                // Stops at the first failing database; later ones are not attempted.
                return quiesceFailure("checkpoint failed for " + name + ": " + e.getMessage());
            }
            if (report == null) {
                return quiesceFailure(failure[0] == null ? "could not quiesce " + name : failure[0]);
            }
            reports.add(report);
        }
        String report = SQLiteQuiesceReport.quiesced(reports);
        Log.i(TAG, "[SQLite:quiesceVerified] " + report);
        return report;
    }

    private static String quiesceFailure(String reason) {
        Log.e(TAG, "[SQLite:quiesceVerified] " + reason);
        return SQLiteQuiesceReport.failed(reason);
    }

    /** Checkpoint on the current (lane) thread; returns {busy, walFrames,
     *  checkpointed} (each -1 when not reported), or null when the connection is
     *  not open. */
    private static int[] checkpointOnLane(String dbName, SqliteConnection db, String mode) {
        if (db == null || !db.isOpen()) return null;
        Cursor cursor = null;
        int[] counts;
        try {
            cursor = db.rawQuery("PRAGMA wal_checkpoint(" + mode + ")", new Object[0]);
            counts = new int[]{-1, -1, -1};
            // Each count stays -1 when the result has no row or fewer than three columns. SQLite
            // itself reports -1 for the frame counts when the database is not in WAL mode. Query
            // errors propagate to the caller.
            if (cursor.moveToFirst() && cursor.getColumnCount() >= 3) {
                counts[0] = cursor.getInt(0);
                counts[1] = cursor.getInt(1);
                counts[2] = cursor.getInt(2);
            }
            String msg = "[SQLite:checkpoint] db=" + dbName + " mode=" + mode + " busy=" + counts[0]
                    + " walFrames=" + counts[1] + " checkpointed=" + counts[2]
                    + " walBytes=" + walSizeBytes(dbName);
            Log.i(TAG, msg);
            SQLiteLog.write(msg, SEV_INFO);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return counts;
    }

    public static void checkpointAll(String mode) {
        for (Map.Entry<String, SqliteConnection> entry : connections.entrySet()) {
            // Runs synchronously: each database waits up to CHECKPOINT_TIMEOUT_MS in turn, and
            // failures are logged and skipped.
            checkpoint(entry.getKey(), mode);
        }
    }

    /** Queue a checkpoint on every lane; a lane with an open transaction is skipped. */
    public static void checkpointAllAsync(String mode) {
        for (String name : connections.keySet()) {
            try {
                // The transaction check runs when the task reaches the lane, not when it is
                // queued. A null session skips admission's owner check.
                submitTask(name, null, () -> {
                    Lane lane = lanes.get(name);
                    SqliteConnection db = connections.get(name);
                    if (lane != null && lane.depth > 0
                            || db != null && db.isOpen() && db.inTransaction()) {
                        SQLiteLog.write("[SQLite:checkpoint] skipped db=" + name + " mode=" + mode
                                + " reason=transaction-open", SEV_INFO);
                        return;
                    }
                    checkpointOnLane(name, db, mode);
                });
            } catch (Exception e) {
                Log.e(TAG, "[SQLite:checkpoint] could not queue db=" + name, e);
            }
        }
    }

    /** A tracked op between submit and completion. */
    private static final class InFlight {
        /** 0 while still queued. */
        volatile long startedAtMs;
        final String requestId;
        final String dbName;
        final String method;
        final String sql;
        final long enqueuedAtMs;

        InFlight(String requestId, String dbName, String method, String sql, long enqueuedAtMs) {
            this.requestId = requestId;
            this.dbName = dbName;
            this.method = method;
            this.sql = sql;
            this.enqueuedAtMs = enqueuedAtMs;
        }
    }
}

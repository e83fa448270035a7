package com.alrivik.utils;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * Decides WHEN to run PASSIVE checkpoints ({@link SQLiteConnectionRegistry#checkpoint}).
 *
 * Time is read from a supplier and the debounce runs on a single-thread scheduled executor;
 * both can be swapped through {@link #installForTest} so tests can drive it deterministically.
 */
public final class CheckpointScheduler {

    private static final String TAG = "CheckpointScheduler";

    // Time-based tunables (ms).
    static final long BULK_WINDOW_MS = 10_000L;     // rolling window for bulk-insert detection
    static final long QUIET_MS = 10_000L;           // debounce quiet period
    static final long MIN_SPACING_MS = 10_000L;     // minimum gap between two PASSIVE runs
    static final long MAX_DEFER_MS = 60_000L;       // dirty time after which a checkpoint may be forced

    static final long WAL_FORCE_BYTES = 64L * 1024 * 1024; // 64 MB
    static final int BULK_COMMITS_THRESHOLD = 10;   // commits in a window considered a "bulk insert"

    private static final String[] FISCAL_TABLES = {"paid_order", "tx_log"};

    // Production exec: a single worker thread for debounce tasks.
    private static final ScheduledExecutorService PRODUCTION_EXEC =
            Executors.newSingleThreadScheduledExecutor();

    private static final LongSupplier PRODUCTION_CLOCK = () -> System.currentTimeMillis();

    private static volatile ScheduledExecutorService exec = PRODUCTION_EXEC;
    private static volatile LongSupplier clock = PRODUCTION_CLOCK;

    private static final ConcurrentHashMap<String, DbState> states = new ConcurrentHashMap<>();

    private CheckpointScheduler() {
    }

    /** TEST-ONLY: swap in a deterministic executor + clock. */
    static void installForTest(ScheduledExecutorService exec, LongSupplier clock) {
        reset();
        CheckpointScheduler.exec = exec;
        CheckpointScheduler.clock = clock;
    }

    /** TEST-ONLY: drop all state and restore production defaults. */
    static void reset() {
        for (DbState s : states.values()) {
            synchronized (s) {
                if (s.pending != null) {
                    s.pending.cancel(false);
                    s.pending = null;
                }
            }
        }
        states.clear();
        exec = PRODUCTION_EXEC;
        clock = PRODUCTION_CLOCK;
    }

    /**
     * Write hook. Commits ONLY advance the dirty/debounce state — they never produce a
     * synchronous checkpoint; the checkpoint itself runs later in {@link #maybeRun}.
     */
    public static void onWriteStatement(String dbName, String sql) {
        final String head = statementHead(sql);
        DbState s = states.computeIfAbsent(dbName, k -> new DbState());

        synchronized (s) {
            if ("BEGIN".equals(head)) {
                s.txDepth++;
                return;
            }
            if ("ROLLBACK".equals(head)) {
                s.txDepth = Math.max(0, s.txDepth - 1);
                if (s.txDepth == 0) {
                    s.fiscalPending = false; // rolled-back tx has nothing to commit
                }
                return;
            }
            if ("COMMIT".equals(head) || "END".equals(head)) {
                s.txDepth = Math.max(0, s.txDepth - 1);
                if (s.txDepth > 0) {
                    return; // inner COMMIT — the outermost COMMIT carries the fiscal info
                }
                // Outermost commit. Consume the flag as this commit consumes the pending work.
                boolean f = s.fiscalPending;
                s.fiscalPending = false;
                commitLocked(dbName, s, f);
                return;
            }

            final boolean fiscal = isFiscalSql(sql);
            if (s.txDepth > 0) {
                if (fiscal) {
                    s.fiscalPending = true;
                }
            } else {
                commitLocked(dbName, s, fiscal);
            }
        }
    }

    /**
     * Clears the transaction bookkeeping of a database whose connection was reset, so an
     * unfinished BEGIN cannot keep txDepth above zero and hold back future commits.
     */
    public static void onTransactionReset(String dbName) {
        DbState s = states.get(dbName);
        if (s == null) return;
        synchronized (s) {
            s.txDepth = 0;
            s.fiscalPending = false;
        }
    }

    /**
     * Read hook. Reads need no checkpoint, so they return right away; write-shaped statements
     * arriving here are forwarded to {@link #onWriteStatement}.
     */
    public static void onQueryStatement(String dbName, String sql) {
        final String head = statementHead(sql);
        if ("INSERT".equals(head) || "UPDATE".equals(head) || "DELETE".equals(head)
                || "REPLACE".equals(head) || "BEGIN".equals(head) || "COMMIT".equals(head)
                || "END".equals(head) || "ROLLBACK".equals(head)) {
            onWriteStatement(dbName, sql);
        }
        // Plain SELECTs: nothing to do.
    }

    /** Account one committed transaction. Caller holds the DbState monitor. */
    private static void commitLocked(String dbName, DbState s, boolean fiscal) {
        long now = clock.getAsLong();
        s.recentCommits.addLast(now);
        while (!s.recentCommits.isEmpty() && now - s.recentCommits.peekFirst() > BULK_WINDOW_MS) {
            s.recentCommits.removeFirst();
        }

        if (s.firstDirtyMs == 0L) {
            s.firstDirtyMs = now; // start of a not-yet-checkpointed dirty window
        }
        if (fiscal) {
            s.urgent = true;
        }

        // Count commits added during an in-flight run; checked again when that run finishes.
        if (s.running) {
            s.dirty = true;
            return;
        }

        boolean bulk = s.recentCommits.size() > BULK_COMMITS_THRESHOLD;
        // Past MAX_DEFER_MS, force a run unless a bulk insert is still going on with a small WAL.
        boolean mustRunSoon = now - s.firstDirtyMs > MAX_DEFER_MS
                && (!bulk || SQLiteConnectionRegistry.walSizeBytes(dbName) > WAL_FORCE_BYTES);

        // Fiscal always jumps the queue; so does a forcing condition. Otherwise debounce by QUIET_MS
        // (each new commit re-arms the timer, so an ongoing write burst never checkpoints).
        long delay = (s.urgent || mustRunSoon) ? 0L : QUIET_MS;

        if (s.pending != null) {
            s.pending.cancel(false);
        }
        s.pending = exec.schedule(() -> maybeRun(dbName), delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Debounce gate. If still inside the quiet period after the last run (and no fiscal urgency),
     * re-arm for the remaining time instead of dropping the run; otherwise run a PASSIVE checkpoint.
     */
    private static void maybeRun(String dbName) {
        DbState s = states.get(dbName);
        if (s == null) {
            return;
        }

        long quietRemaining;
        synchronized (s) {
            long now = clock.getAsLong();
            quietRemaining = QUIET_MS - (now - s.lastEndMs);
            if (!s.urgent && quietRemaining > 0) {
                s.pending = exec.schedule(() -> maybeRun(dbName), quietRemaining, TimeUnit.MILLISECONDS);
                return;
            }
            s.running = true;
            s.pending = null;
            s.urgent = false;
        }

        try {
            SQLiteConnectionRegistry.checkpoint(dbName, "PASSIVE");
        } catch (Exception e) {
            Log.e(TAG, "Checkpoint failed for " + dbName, e);
        } finally {
            synchronized (s) {
                s.lastEndMs = clock.getAsLong();
                s.running = false;
                s.firstDirtyMs = 0L;
                if (s.dirty) {
                    // Commits landed during the run; schedule another pass for them.
                    s.dirty = false;
                    s.firstDirtyMs = s.lastEndMs;
                    s.pending = exec.schedule(() -> maybeRun(dbName),
                            s.urgent ? 0L : MIN_SPACING_MS, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    /**
     * Leading SQL keyword, trimmed and uppercased — EXCEPT {@code ROLLBACK}, whose
     * savepoint target word ({@code TO}) is consumed, since a savepoint form must NOT decrement
     * txDepth ({@code ROLLBACK TO sp} stays inside its transaction). Returns "ROLLBACK" for a full
     * rollback, "ROLLBACK TO" for a savepoint rollback.
     */
    private static String statementHead(String sql) {
        String s = sql.trim();
        int i = 0;
        while (i < s.length() && Character.isLetter(s.charAt(i))) {
            i++;
        }
        String head = s.substring(0, i).toUpperCase(Locale.ROOT);

        if ("ROLLBACK".equals(head)) {
            int j = i;
            while (j < s.length() && Character.isWhitespace(s.charAt(j))) {
                j++;
            }
            int k = j;
            while (k < s.length() && Character.isLetter(s.charAt(k))) {
                k++;
            }
            String word = s.substring(j, k).toUpperCase(Locale.ROOT);
            if ("TO".equals(word)) {
                return "ROLLBACK TO";
            }
            if ("TRANSACTION".equals(word)) {
                // "ROLLBACK TRANSACTION TO sp" — skip the TRANSACTION keyword and re-check.
                int m = k;
                while (m < s.length() && Character.isWhitespace(s.charAt(m))) {
                    m++;
                }
                int n = m;
                while (n < s.length() && Character.isLetter(s.charAt(n))) {
                    n++;
                }
                if ("TO".equals(s.substring(m, n).toUpperCase(Locale.ROOT))) {
                    return "ROLLBACK TO";
                }
            }
        }
        return head; // COMMIT, END, ROLLBACK, BEGIN, INSERT, ...
    }

    private static boolean isFiscalSql(String sql) {
        String lower = sql.toLowerCase(Locale.ROOT);
        for (String t : FISCAL_TABLES) {
            if (lower.contains(t)) {
                return true;
            }
        }
        return false;
    }

    private static final class DbState {
        final ArrayDeque<Long> recentCommits = new ArrayDeque<>();
        ScheduledFuture<?> pending;
        int txDepth;
        boolean fiscalPending;
        boolean urgent;
        boolean running;
        boolean dirty;
        long firstDirtyMs;
        long lastEndMs;
    }
}

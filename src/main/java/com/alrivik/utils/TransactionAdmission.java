package com.alrivik.utils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;

final class TransactionAdmission {

    // Admission state machine for tracked transactions. Decides whether a
    // request may run, based on the current generation and session, the
    // active tx id, the highest finalized tx id and the poison watermark
    // for untracked (tx_id <= 0) requests.

    enum Kind {BEGIN, STATEMENT, COMMIT, ROLLBACK}

    enum Verdict {
        EXECUTE, RECOVER_THEN_RETRY,
        REJECT_STALE_GENERATION, REJECT_TX_ACTIVE, REJECT_TX_FINALIZED, REJECT_TX_NOT_BEGUN,
        REJECT_NO_TX_ID, REJECT_LEGACY_POISON, UNTRACKED
    }

    enum Outcome {COMMITTED, ABORTED, OUTCOME_UNKNOWN}

    private static final int RESULT_CACHE_SIZE = 16;
    private static final int RESULT_HARD_CAP = 256;
    private static final long RESULT_WINDOW_MS = 5_000L;

    private final LongSupplier clock;

    // A newer generation resets all state; within one generation the
    // session must match, otherwise the request is treated as stale.
    private long currentGeneration = -1;
    private String currentSession;
    private long activeTx;
    private long highestFinalized;
    private long poisonUntilSeq;

    // Recorded outcomes of finalized transactions, in access order. The map
    // never holds more than RESULT_HARD_CAP entries (least recently used
    // goes first); pruneResults trims it further.
    private final Map<Long, Result> results = new LinkedHashMap<Long, Result>(
            RESULT_CACHE_SIZE, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Result> eldest) {
            return size() > RESULT_HARD_CAP;
        }
    };

    TransactionAdmission() {
        this(() -> System.currentTimeMillis());
    }

    TransactionAdmission(LongSupplier clock) {
        this.clock = clock;
    }

    // Admission verdict. UNTRACKED means the request carries no tx id and is
    // allowed to run outside of transaction tracking.
    Verdict admit(long generation, String session, long txId, Kind kind, long seq) {
        if (generation < currentGeneration) return Verdict.REJECT_STALE_GENERATION;
        if (generation == currentGeneration && !sameSession(session))
            return Verdict.REJECT_STALE_GENERATION; // same generation, different session
        if (generation > currentGeneration) {
            // Adopt the new generation only once no tx is active.
            if (activeTx != 0) return Verdict.RECOVER_THEN_RETRY;
            adopt(generation, session);
        }
        if (txId <= 0) {
            // Untracked requests: only when no tracked tx is active and past
            // the poison watermark.
            if (activeTx != 0) return Verdict.REJECT_NO_TX_ID;
            if (poisonUntilSeq > 0 && seq <= poisonUntilSeq) return Verdict.REJECT_LEGACY_POISON;
            return Verdict.UNTRACKED;
        }
        // Ids at or below the finalized watermark never run again.
        if (txId <= highestFinalized) return Verdict.REJECT_TX_FINALIZED;
        if (kind == Kind.BEGIN) {
            if (activeTx == 0) return Verdict.EXECUTE;
            if (txId > activeTx) return Verdict.RECOVER_THEN_RETRY; // newer tx while another is active
            return Verdict.REJECT_TX_ACTIVE;
        }
        if (txId == activeTx) return Verdict.EXECUTE;
        // statement / commit / rollback for a tx that is not the active one
        return Verdict.REJECT_TX_NOT_BEGUN;
    }

    void onBegan(long txId) {
        activeTx = txId;
    }

    void onFinalized(long txId, Outcome outcome) {
        if (txId > highestFinalized) highestFinalized = txId;
        if (txId == activeTx) activeTx = 0;
        final long now = clock.getAsLong();
        results.put(txId, new Result(outcome, now));
        pruneResults(now);
    }

    // Untracked requests with a sequence number up to `seq` are rejected from now on.
    void onUntrackedAborted(long seq) {
        poisonUntilSeq = seq;
    }

    // Records the active tx, if any, as aborted.
    void onAborted() {
        if (activeTx != 0) onFinalized(activeTx, Outcome.ABORTED);
    }

    // Recorded outcome for a finalized tx, or null when the tx was never
    // finalized or its record has left the result cache.
    Outcome finalizedOutcome(long txId) {
        final Result result = results.get(txId);
        return result == null ? null : result.outcome;
    }

    // Once more than RESULT_CACHE_SIZE results are held, drop those that are
    // both older than RESULT_WINDOW_MS and older than the newest
    // RESULT_CACHE_SIZE results.
    private void pruneResults(long now) {
        if (results.size() <= RESULT_CACHE_SIZE) return;
        final long expiry = now - RESULT_WINDOW_MS;
        final int count = results.size();
        final long[] stamps = new long[count];
        int i = 0;
        for (Result r : results.values()) stamps[i++] = r.finalizedAt;
        Arrays.sort(stamps);
        final long keepFrom = stamps[count - RESULT_CACHE_SIZE]; // oldest we keep by count
        final Iterator<Map.Entry<Long, Result>> it = results.entrySet().iterator();
        while (it.hasNext()) {
            final long finalizedAt = it.next().getValue().finalizedAt;
            final boolean expired = finalizedAt < expiry;
            final boolean overCap = finalizedAt < keepFrom;
            if (expired && overCap) it.remove();
        }
    }

    boolean isCurrentSession(long generation, String session) {
        return generation == currentGeneration && sameSession(session);
    }

    long activeTx() {
        return activeTx;
    }

    long highestFinalized() {
        return highestFinalized;
    }

    private boolean sameSession(String session) {
        return currentSession == null ? session == null : currentSession.equals(session);
    }

    private void adopt(long generation, String session) {
        currentGeneration = generation;
        currentSession = session;
        highestFinalized = 0;
        activeTx = 0;
        results.clear();
        poisonUntilSeq = 0;
    }

    // Renderer-facing "database is closed" message for the given reason.
    static String fatalForRenderer(String reason) {
        return "Database is closed: " + reason;
    }

    private static final class Result {
        final Outcome outcome;
        final long finalizedAt;

        Result(Outcome outcome, long finalizedAt) {
            this.outcome = outcome;
            this.finalizedAt = finalizedAt;
        }
    }
}

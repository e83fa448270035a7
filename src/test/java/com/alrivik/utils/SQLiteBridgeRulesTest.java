/*
 * Checks the rules that SQLite bridge requests are held to: transaction admission verdicts, the
 * page-session generation rule, when checkpoints are asked for, when an unanswered reply is posted
 * again, and the error text each entry point returns. One SQLiteJavascriptInterface per test
 * instance serves the tests that go through the interface. tearDown shuts it down, then resets
 * CheckpointScheduler and the registry's engine, so static state one test installs (an executor, a
 * clock, open connections) does not carry into the next. Two tests run against a real database:
 * one changes the page session between calls, the other posts JSON requests through
 * SQLiteBridgeDispatcher while the database lane is held busy.
 */
package com.alrivik.utils;

import static com.alrivik.utils.TransactionAdmission.Kind.BEGIN;
import static com.alrivik.utils.TransactionAdmission.Kind.COMMIT;
import static com.alrivik.utils.TransactionAdmission.Kind.STATEMENT;
import static com.alrivik.utils.TransactionAdmission.Verdict.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the SQLite jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SQLiteBridgeRulesTest {
    /**
     * JUnit makes a fresh test instance for each test method, so every test gets its own interface
     * here and tearDown closes that same one.
     */
    private final SQLiteJavascriptInterface sqlite = new SQLiteJavascriptInterface(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        // The interface is shut down before the static scheduler and registry are reset, so
        // nothing it still holds is working against a reset engine.
        sqlite.shutdown();
        CheckpointScheduler.reset();
        SQLiteConnectionRegistry.resetEngineForTest();
    }

    @Test
    public void transactionAdmissionVerdicts() {
        TransactionAdmission a = new TransactionAdmission(() -> 0L);
        // A statement with transaction id 0 and no transaction begun is let through as UNTRACKED.
        assertEquals(UNTRACKED, a.admit(1, "1-a", 0, STATEMENT, 1));
        // Once "1-a" has been seen under leading number 1, a different session with that number,
        // or a call with number 0, is refused as a stale generation.
        assertEquals(REJECT_STALE_GENERATION, a.admit(1, "1-b", 5, BEGIN, 2));
        assertEquals(REJECT_STALE_GENERATION, a.admit(0, "x", 5, BEGIN, 2));
        assertEquals(EXECUTE, a.admit(1, "1-a", 5, BEGIN, 3));
        // From onBegan(5) on, transaction 5 is open: a 0-id statement is refused, a BEGIN with
        // lower id 4 is refused as active, and a BEGIN with higher id 6 is told to recover first.
        a.onBegan(5);
        assertEquals(REJECT_NO_TX_ID, a.admit(1, "1-a", 0, STATEMENT, 4));
        assertEquals(REJECT_TX_ACTIVE, a.admit(1, "1-a", 4, BEGIN, 4));
        assertEquals(RECOVER_THEN_RETRY, a.admit(1, "1-a", 6, BEGIN, 4));
        // A COMMIT for id 6, which was never begun, is refused rather than executed.
        assertEquals(REJECT_TX_NOT_BEGUN, a.admit(1, "1-a", 6, COMMIT, 4));
        // Session "2-b", with a larger leading number, arriving while 5 is open is also told to
        // recover the open transaction before retrying.
        assertEquals(RECOVER_THEN_RETRY, a.admit(2, "2-b", 0, STATEMENT, 4));
        assertEquals(EXECUTE, a.admit(1, "1-a", 5, COMMIT, 5));
        // After 5 is finalized as committed, further statements naming it are refused, and its
        // outcome stays readable through finalizedOutcome.
        a.onFinalized(5, TransactionAdmission.Outcome.COMMITTED);
        assertEquals(REJECT_TX_FINALIZED, a.admit(1, "1-a", 5, STATEMENT, 6));
        assertEquals(TransactionAdmission.Outcome.COMMITTED, a.finalizedOutcome(5));
        // onUntrackedAborted(8) poisons only the untracked call whose last argument is 8; the same
        // call with 9, and a "2-b" call with 1, are UNTRACKED again.
        a.onUntrackedAborted(8);
        assertEquals(REJECT_LEGACY_POISON, a.admit(1, "1-a", 0, STATEMENT, 8));
        assertEquals(UNTRACKED, a.admit(1, "1-a", 0, STATEMENT, 9));
        assertEquals(UNTRACKED, a.admit(2, "2-b", 0, STATEMENT, 1));
    }

    @Test
    public void pageSessionGenerationRule() {
        sqlite.setPageSession("1-a");
        sqlite.openDatabase("g.db");
        sqlite.executeSQL("g.db", "CREATE TABLE t (a INTEGER)", "[]");
        assertEquals("success", sqlite.executeSQL("g.db", "BEGIN", "[]"));
        sqlite.executeSQL("g.db", "INSERT INTO t VALUES (1)", "[]");
        // "1-b" shares the leading number 1 with "1-a", so while 1-a's transaction is open, the
        // next write is refused with an error ending in "superseded page generation".
        sqlite.setPageSession("1-b");
        assertTrue(sqlite.executeSQL("g.db", "INSERT INTO t VALUES (2)", "[]").endsWith("superseded page generation"));
        // A newer generation rolls the old page's transaction back before it runs.
        sqlite.setPageSession("2-c");
        assertEquals("success", sqlite.executeSQL("g.db", "INSERT INTO t VALUES (3)", "[]"));
        // Only row 3 is left: the table, made before BEGIN, survives, but row 1, inserted inside
        // 1-a's transaction, was rolled back and not committed.
        assertEquals("[{\"a\":3}]", sqlite.executeQuery("g.db", "SELECT a FROM t", "[]"));
    }

    @Test
    public void checkpointTriggers() {
        List<Long> delays = new ArrayList<>();
        // The executor records each requested delay and schedules an empty task an hour out in its
        // place, so no checkpoint actually runs and delays is the full record of what was asked.
        ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
                delays.add(delay);
                return super.schedule(() -> { }, 1, TimeUnit.HOURS);
            }
        };
        // A one-element array lets the clock lambda read a value the test can move forward later.
        long[] now = {100_000L};
        CheckpointScheduler.installForTest(exec, () -> now[0]);
        // A write to item asks for a 10_000 ms delay and a write to paid_order asks for 0. BEGIN
        // and a write inside c's open transaction ask for nothing, which gives [10_000, 0].
        CheckpointScheduler.onWriteStatement("a", "INSERT INTO item VALUES (1)");
        CheckpointScheduler.onWriteStatement("b", "INSERT INTO paid_order VALUES (1)");
        CheckpointScheduler.onWriteStatement("c", "BEGIN");
        CheckpointScheduler.onWriteStatement("c", "INSERT INTO tx_log VALUES (1)");
        assertEquals(List.of(10_000L, 0L), delays);
        CheckpointScheduler.onWriteStatement("c", "COMMIT");
        CheckpointScheduler.onWriteStatement("d", "BEGIN");
        CheckpointScheduler.onWriteStatement("d", "INSERT INTO tx_log VALUES (1)");
        CheckpointScheduler.onWriteStatement("d", "ROLLBACK");
        CheckpointScheduler.onWriteStatement("d", "INSERT INTO item VALUES (1)");
        CheckpointScheduler.onQueryStatement("d", "SELECT 1");
        // The clock jumps just past MAX_DEFER_MS before the last write, so that write meets a
        // deferral that has outrun its limit.
        now[0] += CheckpointScheduler.MAX_DEFER_MS + 1;
        CheckpointScheduler.onWriteStatement("a", "UPDATE item SET a = 2");
        // Between the two checks the list grows by exactly three requests, 0, 10_000 and 0, in
        // that order.
        assertEquals(List.of(10_000L, 0L, 0L, 10_000L, 0L), delays);
        // shutdownNow drops the hour-long empty tasks so the executor thread does not outlive the
        // test.
        exec.shutdownNow();
    }

    @Test
    public void replyRepostRule() {
        // With no earlier attempt a reply is reposted at once. After one attempt it waits 3_000
        // ms, after two 6_000 ms, and after three it is not reposted even at 60_000 ms. A true
        // first argument blocks reposting at any age.
        assertTrue(ReplyRepostRule.shouldRepost(false, 0, 0));
        assertFalse(ReplyRepostRule.shouldRepost(false, 1, 2_999));
        assertTrue(ReplyRepostRule.shouldRepost(false, 1, 3_000));
        assertFalse(ReplyRepostRule.shouldRepost(false, 2, 5_999));
        assertTrue(ReplyRepostRule.shouldRepost(false, 2, 6_000));
        assertFalse(ReplyRepostRule.shouldRepost(false, 3, 60_000));
        assertFalse(ReplyRepostRule.shouldRepost(true, 0, 60_000));
        // Expiry is strict: 30_000 ms is still live, 30_001 ms is expired.
        assertFalse(ReplyRepostRule.isExpired(30_000));
        assertTrue(ReplyRepostRule.isExpired(30_001));
    }

    @Test
    public void errorReplies() throws Exception {
        // The same failure is worded by entry point: plain "error: " text for executeSQL and
        // executeTransaction, a JSON object with an error field for executeQuery.
        assertEquals("error: database not open", sqlite.executeSQL("x.db", "SELECT 1", "[]"));
        assertEquals("{\"error\": \"database not open\"}", sqlite.executeQuery("x.db", "SELECT 1", "[]"));
        assertEquals("error: database not open", sqlite.executeTransaction("x.db", "[]"));

        // A tracked COMMIT that reaches the lane after its budget is rolled back and answered "sqlite busy".
        SQLiteBridgeDispatcher dispatcher = new SQLiteBridgeDispatcher(sqlite);
        LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
        // Every request shares id 1, session "1-a" and b.db; each reply is polled before the next
        // request is posted.
        String head = "{\"id\":1,\"pageSession\":\"1-a\",\"dbName\":\"b.db\",\"method\":";
        // Open, create, BEGIN and insert each answer success, leaving a transaction open that
        // holds one row.
        for (String request : new String[] {"\"openDatabase\"}", "\"executeSQL\",\"sql\":\"CREATE TABLE t (a)\"}",
                "\"executeSQL\",\"sql\":\"BEGIN\"}", "\"executeSQL\",\"sql\":\"INSERT INTO t VALUES (1)\"}"}) {
            dispatcher.dispatchAsync(head + request, (response, ms, log) -> replies.add(response.data));
            assertEquals("{\"id\":1,\"ok\":true,\"result\":\"success\"}", replies.poll(10, TimeUnit.SECONDS));
        }
        // This task holds b.db's lane for 1_200 ms, so the COMMIT posted next waits there far past
        // its 100 ms budget.
        SQLiteConnectionRegistry.submitTask("b.db", null, () -> {
            try {
                Thread.sleep(1_200);
            } catch (InterruptedException ignored) {
            }
        });
        dispatcher.dispatchAsync(head + "\"executeSQL\",\"sql\":\"COMMIT\",\"budgetMs\":100}",
                (response, ms, log) -> replies.add(response.data));
        assertEquals("{\"id\":1,\"ok\":false,\"error\":\"sqlite busy\"}", replies.poll(10, TimeUnit.SECONDS));
        sqlite.setPageSession("1-a");
        // The empty result shows the inserted row was rolled back, not committed, when the late
        // COMMIT was answered busy.
        assertEquals("[]", sqlite.executeQuery("b.db", "SELECT a FROM t", "[]"));
        dispatcher.shutdown();
    }
}

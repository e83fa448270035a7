/*
 * Calls window.SQLite's Java side directly, on the SQLiteJavascriptInterface that a real app start
 * registered as "SQLite" on the content shell's page. Setup starts the app through JsHarness and
 * takes the interface from the first child WebView of the shell manager. One test then walks
 * synchronous calls, an async call answered by script, an async call answered by polling, a batch
 * transaction, lane checks, a backup upload and closing. The helpers wait for async answers in 50
 * ms steps, up to 200 tries (about ten seconds), before failing.
 */
package com.alrivik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.alrivik.posRn.JsHarness;
import com.alrivik.posRn.PosDeviceInitializer;
import com.reactlibrary.webview.RNGigaWebViewManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** window.SQLite as the page calls it, on the content shell the start made. */
@RunWith(RobolectricTestRunner.class)
public class SQLiteJavascriptInterfaceTest {
    private WebView page;
    private SQLiteJavascriptInterface sqlite;

    /** A first start with dist in the app files, so the start chooses the content shell. */
    @Before
    public void startWithContentShell() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new File(app.getFilesDir(), "dist").mkdirs();
        // webViewInitCount is a static private field, so it is set back to 0 by reflection rather
        // than left as earlier starts in the process leave it.
        Field count = PosDeviceInitializer.class.getDeclaredField("webViewInitCount");
        count.setAccessible(true);
        count.setInt(null, 0);
        // Clearing the static instance makes JsHarness build a new view, which the next lines then
        // read.
        RNGigaWebViewManager.webviewInstance = null;
        new JsHarness();
        page = (WebView) RNGigaWebViewManager.webviewInstance.getShellManager().getChildAt(0);
        // The object the shadow holds under "SQLite" is the one the page reaches as window.SQLite.
        sqlite = (SQLiteJavascriptInterface) shadowOf(page).getJavascriptInterface("SQLite");
    }

    @After
    public void tearDown() {
        sqlite.shutdown();
        SQLiteConnectionRegistry.resetEngineForTest();
    }

    @Test
    public void pageKeepsItsDataThroughWindowSQLite() throws Exception {
        assertEquals("success", sqlite.setPageSession("1-page"));
        assertEquals("success", sqlite.openDatabase("pos.db"));
        assertEquals("success", sqlite.executeSQL("pos.db",
                "CREATE TABLE item (id INTEGER PRIMARY KEY, name TEXT, note TEXT)", "[]"));
        // Parameters arrive as JSON array text; a JSON null is stored as SQL NULL and comes back
        // as null in the row objects.
        assertEquals("success", sqlite.executeSQL("pos.db", "INSERT INTO item VALUES (?, ?, ?)", "[1, \"tea\", \"hot\"]"));
        assertEquals("success", sqlite.executeSQL("pos.db", "INSERT INTO item VALUES (?, ?, ?)", "[2, \"cake\", null]"));
        assertEquals("[{\"id\":1,\"name\":\"tea\",\"note\":\"hot\"},{\"id\":2,\"name\":\"cake\",\"note\":null}]",
                sqlite.executeQuery("pos.db", "SELECT * FROM item ORDER BY id", "[]"));

        // async callback: the answer comes back as a script that calls window.__sqliteCallbacks
        sqlite.executeQueryAsync("pos.db", "SELECT name FROM item WHERE id = ?", "[2]", "cb_ab12_7");
        String script = evaluated("cb_ab12_7");
        assertEquals("[{\"name\":\"cake\"}]", callbackResult(script));
        // Acknowledging the callback is what brings the pending count back to 0.
        sqlite.ackCallback("cb_ab12_7");
        assertTrue(sqlite.getCallbackMetrics().contains("\"currentPending\":0"));

        // async poll
        sqlite.executeSQLAsyncPoll("pos.db", "UPDATE item SET note = ? WHERE id = ?", "[\"sweet\", 2]", "cb_ab12_8");
        assertEquals("success", poll("cb_ab12_8"));

        // A batch answers with a JSON array holding one object per statement in order, each with
        // its changes count, here 1 and 1.
        JSONArray changes = new JSONArray(sqlite.executeTransaction("pos.db",
                "[{\"sql\":\"INSERT INTO item VALUES (?, ?, ?)\",\"params\":[3,\"pie\",null]},"
                        + "{\"sql\":\"DELETE FROM item WHERE id = ?\",\"params\":[1]}]"));
        assertEquals(1, changes.getJSONObject(0).getInt("changes"));
        assertEquals(1, changes.getJSONObject(1).getInt("changes"));
        // The end state: row 1 deleted by the batch, row 2 updated by the polled call, row 3
        // inserted with a null note.
        assertEquals("[{\"id\":2,\"note\":\"sweet\"},{\"id\":3,\"note\":null}]",
                sqlite.executeQuery("pos.db", "SELECT id, note FROM item ORDER BY id", "[]"));

        // Once every call has returned, the lane reports depth 0 and no open transaction, and
        // quiesceVerified reports it quiesced.
        assertTrue(sqlite.laneState("pos.db").startsWith("db=pos.db depth=0 inTransaction=false"));
        assertTrue(sqlite.quiesceVerified("pos.db").startsWith("{\"status\":\"quiesced\""));

        // backupDatabases zips <dataDir>/sql and uploads it (the Logan upload stand-in takes it under /backup)
        File backups = new File(System.getProperty("java.io.tmpdir"), "logan-upload/backup");
        // The backup only reports that it started, so the loop below checks the upload folder
        // every 50 ms, up to 200 times, for a file with this till's prefix.
        assertTrue(sqlite.backupDatabases("http://127.0.0.1:5006/backup", "till7", false).contains("backup_started"));
        File zip = null;
        for (int i = 0; i < 200 && zip == null; i++, Thread.sleep(50)) {
            File[] found = backups.listFiles((dir, name) -> name.startsWith("db_backup_till7_"));
            if (found != null && found.length > 0) zip = found[0];
        }
        try (ZipFile archive = new ZipFile(zip)) {
            assertTrue(archive.stream().anyMatch(e -> e.getName().endsWith("pos.db")));
        }
        // The zip is deleted so a later run's prefix search cannot pick up this run's file.
        zip.delete();

        assertEquals("success", sqlite.closeDatabase("pos.db"));
        // A second close of the same database reports it is no longer open.
        assertEquals("error: database not open", sqlite.closeDatabase("pos.db"));
    }

    /** The script the start's callback evaluated in the page once it names the callback id. */
    private String evaluated(String callbackId) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // Queued main-looper work is run before each read. Only the last evaluated script is
            // kept, so it is matched by callback id rather than taken as is.
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(page).getLastEvaluatedJavascript();
            if (script != null && script.contains(callbackId)) return script;
            Thread.sleep(50);
        }
        throw new AssertionError("no script for " + callbackId);
    }

    private String poll(String callbackId) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            String base64 = sqlite.getAsyncResult(callbackId);
            // An empty string means the result is not ready yet; a ready one is Base64 of UTF-8
            // text.
            if (!base64.isEmpty()) {
                return new String(Base64.decode(base64, Base64.NO_WRAP), StandardCharsets.UTF_8);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no result for " + callbackId);
    }

    static String callbackResult(String script) {
        // The answer is the single-quoted text inside the script's first atob('...') call, Base64
        // with no line breaks, decoded as UTF-8.
        Matcher m = Pattern.compile("atob\\('([^']*)'\\)").matcher(script);
        assertTrue(script, m.find());
        return new String(Base64.decode(m.group(1), Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}

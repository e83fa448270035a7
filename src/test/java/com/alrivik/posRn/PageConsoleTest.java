/*
 * Runs the page side of the bridge from the console in one test. It first creates dist and resets
 * the start's static state so that the boot builds the content shell. It then calls window.SQLite
 * directly: open, statements with bound parameters, a query, a transaction, an async query
 * answered through a callback id, and a backup. After that it uses the MessagePort the start
 * offered the page, and finally checks the events GigaWebViewAndroid sends for a script result and
 * a page message.
 */
package com.alrivik.posRn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.reactlibrary.webview.RNGigaWebViewManager;
import java.io.File;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page's part through the console: window.SQLite, ReactNativeWebView, scripts and the MessagePort. */
@RunWith(RobolectricTestRunner.class)
public class PageConsoleTest {
    @Test
    public void thePageSideRunsFromTheConsole() throws Exception {
        // A first start with dist in the app files, so the start makes the content shell.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "dist").mkdirs();
        Field count = PosDeviceInitializer.class.getDeclaredField("webViewInitCount");
        count.setAccessible(true);
        count.setInt(null, 0);
        RNGigaWebViewManager.webviewInstance = null;
        JsHarness js = new JsHarness();

        // Fills in the SQLite method name; every call uses the database "page.db".
        String db = "page SQLite.%s \"page.db\" ";
        assertEquals("return \"success\"", js.call(String.format(db, "openDatabase"), "return"));
        js.call(String.format(db, "executeSQL") + "\"CREATE TABLE t (a INTEGER, b TEXT)\" []", "return");
        js.call(String.format(db, "executeSQL") + "\"INSERT INTO t VALUES (?, ?)\" [1,\"tea\"]", "return");
        assertEquals("return \"success\"", js.call(String.format(db, "executeSQL") + "\"INSERT INTO t VALUES (?, ?)\" [2,null]", "return"));
        // The query result is a JSON array returned as a string, so the inner quotes are escaped;
        // the bound null stays null.
        assertEquals("return \"[{\\\"a\\\":1,\\\"b\\\":\\\"tea\\\"},{\\\"a\\\":2,\\\"b\\\":null}]\"",
                js.call(String.format(db, "executeQuery") + "\"SELECT * FROM t ORDER BY a\" []", "return"));
        // A transaction returns one entry per statement with its change count; deleting a = 1
        // removes one row.
        assertEquals("return \"[{\\\"changes\\\":1}]\"", js.call(String.format(db, "executeTransaction")
                + "[{\"sql\":\"DELETE FROM t WHERE a = ?\",\"params\":[1]}]", "return"));
        // The async query answers by evaluating a function in the page that names the given
        // callback id.
        String callback = js.call(String.format(db, "executeQueryAsync") + "\"SELECT * FROM t\" [] \"cb_ab12_7\"", "page eval (function");
        assertTrue(callback, callback.contains("'cb_ab12_7'"));
        js.call("page SQLite.ackCallback \"cb_ab12_7\"", "done");
        // The backup runs in the background, so its zip in logan-upload/backup is polled for up to
        // 200 × 50 ms = 10 seconds, then deleted.
        assertTrue(js.call("page SQLite.backupDatabases \"http://127.0.0.1:5006/backup\" \"page7\" false", "return").contains("backup_started"));
        File backups = new File(System.getProperty("java.io.tmpdir"), "logan-upload/backup");
        File[] zip = null;
        for (int i = 0; i < 200 && (zip == null || zip.length == 0); i++, Thread.sleep(50)) {
            zip = backups.listFiles((dir, name) -> name.startsWith("db_backup_page7_"));
        }
        assertNotNull(zip);
        assertTrue(zip[0].delete());

        // The start offered the page a port; hello gets ready, a request its reply.
        js.await(0, "page message {\"type\":\"sqlite-bridge-offer\",\"protocol\":1");
        js.call("page post {\"type\":\"hello\"}", "page message {\"type\":\"ready\"");
        // Row a = 1 was deleted above, so only the row with b null is left.
        js.call("page post {\"id\":1,\"method\":\"executeQuery\",\"dbName\":\"page.db\",\"sql\":\"SELECT b FROM t\"}",
                "page message {\"id\":1,\"ok\":true,\"result\":[{\"b\":null}]}");

        // GigaWebViewAndroid: a script's result is onJSCall, the page's postMessage onMessage.
        js.call("view GigaWebViewAndroid injectJavaScript [\"6*7\"]", "page eval 6*7");
        // The reply line is "view GigaWebViewAndroid <tag>", and the prefix is 24 characters long,
        // so substring(24) keeps the tag that the view's events carry.
        String tag = js.output.stream().filter(l -> l.startsWith("view GigaWebViewAndroid ")).findFirst().get().substring(24);
        // Answering the injected script's eval with 42 produces the view's javascriptFinish event.
        js.call("page result 42", "event " + tag + " javascriptFinish {\"data\":\"42\"}");
        js.call("page ReactNativeWebView.postMessage \"hi\"", "event " + tag + " messageFinish {\"data\":\"hi\"}");
    }
}

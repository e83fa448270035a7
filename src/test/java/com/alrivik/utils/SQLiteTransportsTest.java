/*
 * Sends the same five JSON requests over two transports and checks each request gets its expected
 * JSON reply. One transport is the web-message bridge on an RCTCustomWebView, reached by calling
 * its private handler; the other is the MessagePort the app start offers the content-shell page,
 * driven through Robolectric's fake ports. Replies from both go into the shared received list,
 * which awaitReply searches by id while idling the main looper. Setup repeats the first-start
 * steps of the interface test; tearDown shuts down the shell page's SQLite interface and resets
 * the registry's engine. A third test checks that the custom view carries window.SQLite and
 * evaluates the bridge script when a page finishes.
 */
package com.alrivik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;

import com.alrivik.posRn.JsHarness;
import com.alrivik.posRn.PosDeviceInitializer;
import com.reactlibrary.webview.RNGigaWebViewManager;
import com.reactnativecommunity.webview.RNCWebViewWrapper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;

/** The page's SQLite requests over SQLiteWebMessage and the content-shell MessagePort; RCTCustomWebView. */
@RunWith(RobolectricTestRunner.class)
public class SQLiteTransportsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private JsHarness js;
    private WebView shellView;
    /**
     * Replies can be added from other threads while awaitReply loops over the list and removes
     * from it; a copy-on-write list iterates over a snapshot and does not throw on such changes.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    /**
     * Order matters: the open carries the page session, and the insert needs the table and feeds
     * the query. Id 4 is text and request 5 names a database never opened.
     */
    static final String[] REQUESTS = {
            "{\"id\":1,\"method\":\"openDatabase\",\"dbName\":\"t.db\",\"pageSession\":\"1-p\"}",
            "{\"id\":2,\"method\":\"executeSQL\",\"dbName\":\"t.db\",\"sql\":\"CREATE TABLE t (a INTEGER, b TEXT)\"}",
            "{\"id\":3,\"method\":\"executeSQL\",\"dbName\":\"t.db\",\"sql\":\"INSERT INTO t VALUES (?, ?)\",\"params\":[1,null]}",
            "{\"id\":\"4\",\"method\":\"executeQuery\",\"dbName\":\"t.db\",\"sql\":\"SELECT * FROM t WHERE a = ?\",\"params\":[1]}",
            "{\"id\":5,\"method\":\"executeQuery\",\"dbName\":\"none.db\",\"sql\":\"SELECT 1\"}",
    };
    /**
     * REPLIES[i] answers REQUESTS[i]: the result is the success string or a row array, the text id
     * "4" stays text, and the failure carries the bare error without an "error: " prefix.
     */
    static final String[] REPLIES = {
            "{\"id\":1,\"ok\":true,\"result\":\"success\"}",
            "{\"id\":2,\"ok\":true,\"result\":\"success\"}",
            "{\"id\":3,\"ok\":true,\"result\":\"success\"}",
            "{\"id\":\"4\",\"ok\":true,\"result\":[{\"a\":1,\"b\":null}]}",
            "{\"id\":5,\"ok\":false,\"error\":\"database not open\"}",
    };

    /** A first start with dist in the app files, so the start chooses the content shell. */
    @Before
    public void startWithContentShell() throws Exception {
        // The same first-start steps as SQLiteJavascriptInterfaceTest: a dist folder,
        // webViewInitCount reset to 0, and a cleared static instance so a new shell view is built.
        new File(app.getFilesDir(), "dist").mkdirs();
        Field count = PosDeviceInitializer.class.getDeclaredField("webViewInitCount");
        count.setAccessible(true);
        count.setInt(null, 0);
        RNGigaWebViewManager.webviewInstance = null;
        js = new JsHarness();
        shellView = (WebView) RNGigaWebViewManager.webviewInstance.getShellManager().getChildAt(0);
    }

    @After
    public void tearDown() {
        ((SQLiteJavascriptInterface) shadowOf(shellView).getJavascriptInterface("SQLite")).shutdown();
        SQLiteConnectionRegistry.resetEngineForTest();
    }

    @Test
    public void webMessageRequestsGetTheirRows() throws Exception {
        // The page in RCTCustomWebView posts to the bridge CustomWebViewManager makes for its window.SQLite.
        WebView webView = customWebView();
        SQLiteWebMessageBridge bridge = new SQLiteWebMessageBridge(webView,
                (SQLiteJavascriptInterface) shadowOf(webView).getJavascriptInterface("SQLite"));
        // Robolectric's WebView offers no WEB_MESSAGE_LISTENER: the page's post is played by calling
        // the listener's target as the engine would.
        assertFalse(bridge.isRegistered());
        // handleMessage is private, so reflection reaches it with its exact parameter types,
        // String and JavaScriptReplyProxy.
        Method handle = SQLiteWebMessageBridge.class.getDeclaredMethod("handleMessage", String.class,
                JavaScriptReplyProxy.class);
        handle.setAccessible(true);
        // This proxy plays the page's side and collects every reply into received.
        JavaScriptReplyProxy page = new JavaScriptReplyProxy() {
            @Override
            public void postMessage(String message) {
                received.add(message);
            }
        };
        // Each reply is awaited before the next request goes out, since the insert needs the table
        // and the query needs the row.
        for (int i = 0; i < REQUESTS.length; i++) {
            handle.invoke(bridge, REQUESTS[i], page);
            assertEquals(REPLIES[i], awaitReply(i + 1));
        }
        bridge.shutdown();
    }

    @Test
    public void messagePortOfferHelloRequestReplyAck() throws Exception {
        // The bridge the start made offers the page its port.
        shadowOf(Looper.getMainLooper()).idle();
        List<RoboWebMessagePort[]> channels = shadowOf(shellView).getCreatedPorts();
        // The test takes the second port of the newest channel as the page's end and listens on
        // it.
        RoboWebMessagePort pagePort = channels.get(channels.size() - 1)[1];
        pagePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort port, WebMessage message) {
                received.add(message.getData());
            }
        });
        Consumer<String> post = json -> pagePort.postMessage(new WebMessage(json));

        // The page's hello must be answered with a message of type "ready" before any request is
        // sent.
        post.accept("{\"type\":\"hello\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ready", new JSONObject(received.get(0)).getString("type"));
        for (int i = 0; i < REQUESTS.length; i++) {
            post.accept(REQUESTS[i]);
            assertEquals(REPLIES[i], awaitReply(i + 1));
        }
        // Unacked, a repeated id gets the kept reply without running again; after the ack it runs anew.
        received.clear();
        post.accept(REQUESTS[2]);
        assertEquals(REPLIES[2], awaitReply(3));
        // The ack names id 3 as a number and id "4" as text.
        post.accept("{\"type\":\"ack\",\"ids\":[3,\"4\"]}");
        // After the ack, id 3 runs again and inserts a second (1, null) row. Its reply is not
        // awaited: the looper is idled and the reply thrown away.
        post.accept(REQUESTS[2]);
        shadowOf(Looper.getMainLooper()).idle();
        received.clear();
        post.accept(REQUESTS[3]);
        // Two rows prove that the unacked repeat did not insert and the acked one did. Id 4 was
        // acked too, so the query runs anew instead of returning its kept one-row reply.
        assertEquals("{\"id\":\"4\",\"ok\":true,\"result\":[{\"a\":1,\"b\":null},{\"a\":1,\"b\":null}]}", awaitReply(4));
    }

    @Test
    public void customWebViewCarriesWindowSQLite() throws Exception {
        WebView webView = customWebView();
        assertTrue(shadowOf(webView).getJavascriptInterface("SQLite") instanceof SQLiteJavascriptInterface);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost:8888/index.html");
        // assertSame checks that the view evaluated the very String instance getBridgeScript
        // returns.
        assertSame(SQLiteJavascriptInterface.getBridgeScript(), shadowOf(webView).getLastEvaluatedJavascript());
    }

    /** The RCTCustomWebView that the JS side mounts with the entry page as its source. */
    @SuppressWarnings("unchecked")
    private WebView customWebView() throws Exception {
        // JsHarness mounts the view from a text command, then the harness console's private views
        // map, keyed by view name, yields the wrapper and its WebView.
        js.call("view RCTCustomWebView source {\"uri\":\"http://localhost:8888/index.html\"}", "done");
        Field views = js.console.getClass().getDeclaredField("views");
        views.setAccessible(true);
        return ((RNCWebViewWrapper) ((Map<String, ?>) views.get(js.console)).get("RCTCustomWebView")).getWebView();
    }

    /** Waits for the reply whose id is {@code id} (a number or its text), letting the main looper run. */
    private String awaitReply(int id) throws Exception {
        // That is 400 tries 25 ms apart, about ten seconds. Ids are compared as text, so 4 and "4"
        // both match, and the matched reply is removed so a later wait for the same id needs a new
        // one.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : received) {
                JSONObject reply = new JSONObject(message);
                if (String.valueOf(id).equals(reply.optString("id"))) {
                    received.remove(message);
                    return message;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no reply " + id + " in " + received);
    }
}

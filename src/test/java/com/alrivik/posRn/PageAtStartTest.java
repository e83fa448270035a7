/*
 * Checks what the start does with the web page on a first start. Before each test, the static init
 * counter and the shared content-shell view are reset by reflection, so building a JsHarness runs
 * the start as if for the first time. With an entry page written to dist, the shell's WebView
 * loads it from localhost:8888 and the local server serves it. With the system web view stored as
 * the choice, no content shell is made.
 */
package com.alrivik.posRn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.webkit.WebView;
import com.reactlibrary.webview.RNGigaWebViewManager;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageAtStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test is a first start in this process: no content-shell view made yet. */
    @Before
    public void firstStartInThisProcess() throws Exception {
        // webViewInitCount is private and static, so it is reached by reflection; zero makes the
        // start treat this boot as its first.
        Field count = PosDeviceInitializer.class.getDeclaredField("webViewInitCount");
        count.setAccessible(true);
        count.setInt(null, 0);
        RNGigaWebViewManager.webviewInstance = null;
    }

    @Test
    public void theStartLoadsTheEntryPageServedFromDist() throws Exception {
        // The stored entry becomes the path of the loaded URL, /index.html.
        app.getSharedPreferences("EntryPrefs", Context.MODE_PRIVATE).edit().putString("entry", "index.html").commit();
        File dist = new File(app.getFilesDir(), "dist");
        dist.mkdirs();
        Files.write(new File(dist, "index.html").toPath(), "<h1>POS</h1>".getBytes(StandardCharsets.UTF_8));

        new JsHarness();
        // The page WebView is the shell manager's first child.
        WebView page = (WebView) RNGigaWebViewManager.webviewInstance.getShellManager().getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://localhost:8888/index.html?") && url.contains("os=android"));
        // The full loaded URL, query included, is fetched from the local server, which answers
        // from the dist folder; a missing file gives 404.
        Http served = Http.request("GET", url, null);
        assertEquals(200, served.code);
        assertEquals("<h1>POS</h1>", served.body);
        assertEquals(404, Http.request("GET", "http://localhost:8888/nope.js", null).code);
    }

    @Test
    public void theSystemWebViewChoiceSkipsTheContentShell() {
        app.getSharedPreferences("rn-feature", 0).edit().putBoolean("USE_SYSTEM_WEB_VIEW", true).commit();
        new JsHarness();
        // Still null from the reset in firstStartInThisProcess, because the start built no content
        // shell.
        assertNull(RNGigaWebViewManager.webviewInstance);
    }
}

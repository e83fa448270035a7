package com.alrivik.posRn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.webkit.WebView;
import org.robolectric.RuntimeEnvironment;
import com.futurepress.staticserver.FPStaticServerModule;
import com.reactlibrary.webview.RNGigaWebViewManager;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.chromium.content_shell.ContentShellWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PageAtStartTest {
    @Test
    public void entryPageIsBuiltServedFromDistAndLoaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(UrlBuilder.buildUrl(app));
        app.getSharedPreferences("EntryPrefs", Context.MODE_PRIVATE).edit().putString("entry", "index.html").commit();
        File dist = new File(app.getFilesDir(), "dist");
        dist.mkdirs();
        Files.write(new File(dist, "index.html").toPath(), "<h1>POS</h1>".getBytes(StandardCharsets.UTF_8));

        String url = UrlBuilder.buildUrl(app);
        assertTrue(url, url.startsWith("http://localhost:8888/index.html?") && url.contains("os=android"));
        assertTrue(FPStaticServerModule.forceStart(app));
        RNGigaWebViewManager.webviewInstance = new ContentShellWebView(app);
        RNGigaWebViewManager.forceLoadUrl(url);
        WebView page = (WebView) RNGigaWebViewManager.webviewInstance.getShellManager().getChildAt(0);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            assertEquals("<h1>POS</h1>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        HttpURLConnection missing = (HttpURLConnection) new URL("http://localhost:8888/nope.js").openConnection();
        assertEquals(404, missing.getResponseCode());
    }
}

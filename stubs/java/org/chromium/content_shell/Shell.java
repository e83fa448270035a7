// Stand-in for Chromium's content shell (the engine, not served): one browser window, a WebView
// and the WebContents over it.
package org.chromium.content_shell;

import android.content.Context;
import android.webkit.WebView;
import org.chromium.content_public.browser.WebContents;

public class Shell {
    private final WebView webView;
    private final WebContents webContents;

    Shell(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webContents = new WebContents(webView);
    }

    WebView getView() {
        return webView;
    }

    public WebContents getWebContents() {
        return webContents;
    }

    public void loadUrl(String url) {
        webContents.navigate(url);
    }

    void close() {
        webContents.destroy();
    }
}

package org.chromium.content_shell;

import android.content.Context;

import org.chromium.base.Callback;
import org.chromium.content_public.browser.JavascriptInjector;

/**
 * The content-shell web view under its current name: {@link RNGigaWebView} with the WebView-like
 * calls its users make, all on the active shell's WebContents.
 */
public class ContentShellWebView extends RNGigaWebView {
    public ContentShellWebView(Context context) {
        super(context);
    }

    public void evaluateJavascript(String script, Callback<String> resultCallback) {
        getShellManager().getActiveShell().getWebContents().evaluateJavaScript(script, resultCallback);
    }

    public void addJavascriptInterface(Object object, String name) {
        JavascriptInjector.fromWebContents(getShellManager().getActiveShell().getWebContents())
                .addPossiblyUnsafeInterface(object, name);
    }
}

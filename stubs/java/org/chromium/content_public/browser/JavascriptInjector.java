// Stand-in for Chromium's content API (the content shell's engine, not served): puts Java objects
// into a WebContents' page as named script objects.
package org.chromium.content_public.browser;

public final class JavascriptInjector {
    private final WebContents webContents;

    private JavascriptInjector(WebContents webContents) {
        this.webContents = webContents;
    }

    public static JavascriptInjector fromWebContents(WebContents webContents) {
        return new JavascriptInjector(webContents);
    }

    /** The object's @JavascriptInterface methods become callable from the page. */
    public void addPossiblyUnsafeInterface(Object object, String name) {
        webContents.addJavascriptInterface(object, name);
    }
}

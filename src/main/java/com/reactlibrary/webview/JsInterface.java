/*
 * Exposes postMessage to page JavaScript and passes each message string to the manager, which
 * sends it on to React Native.
 */
package com.reactlibrary.webview;

import android.webkit.JavascriptInterface;

class JsInterface {
    private final RNGigaWebViewManager manager;

    public JsInterface(RNGigaWebViewManager manager) {
        this.manager = manager;
    }

    @JavascriptInterface
    public void postMessage(String data) {
        manager.onReceiveNativeEvent(data);
    }
}

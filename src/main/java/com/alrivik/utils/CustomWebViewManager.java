/*
 * Registers a React Native web view manager under the name RCTCustomWebView whose views each get
 * their own SQLite bridge. For every view, addEventEmitters creates one SQLiteJavascriptInterface
 * and shares it with a custom client, a web message bridge, a JavaScript callback and the
 * page-side object named SQLite. DOM storage and database support are also switched on. On each
 * finished page load the client calls clearPendingCallbacks on that interface and then injects the
 * bridge script.
 */
package com.alrivik.utils;

import android.webkit.WebView;

import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.reactnativecommunity.webview.RNCWebView;
import com.reactnativecommunity.webview.RNCWebViewClient;
import com.reactnativecommunity.webview.RNCWebViewManager;
import com.reactnativecommunity.webview.RNCWebViewWrapper;

@ReactModule(name = CustomWebViewManager.REACT_CLASS)
public class CustomWebViewManager extends RNCWebViewManager {
    protected static final String REACT_CLASS = "RCTCustomWebView";

    @Override
    public RNCWebViewWrapper createViewInstance(ThemedReactContext reactContext) {
        CustomWebView customWebView = new CustomWebView(reactContext);
        return new RNCWebViewWrapper(reactContext, customWebView);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, RNCWebViewWrapper wrapper) {
        final SQLiteJavascriptInterface sqliteInterface = new SQLiteJavascriptInterface(reactContext);
        wrapper.getWebView().setWebViewClient(new CustomWebViewClient(sqliteInterface));

        final WebView webView = wrapper.getWebView();
        new SQLiteWebMessageBridge(webView, sqliteInterface);
        // The callback may be invoked off the UI thread, so the evaluation is posted to the view's
        // own thread, where WebView calls must run.
        sqliteInterface.setJsCallback(js -> webView.post(() -> webView.evaluateJavascript(js, null)));

        wrapper.getWebView().addJavascriptInterface(sqliteInterface, "SQLite");
        wrapper.getWebView().getSettings().setDomStorageEnabled(true);
        wrapper.getWebView().getSettings().setDatabaseEnabled(true);
    }

    protected static class CustomWebView extends RNCWebView {
        public CustomWebView(ThemedReactContext reactContext) {
            super(reactContext);
        }
    }

    protected static class CustomWebViewClient extends RNCWebViewClient {
        private final SQLiteJavascriptInterface sqliteInterface;

        public CustomWebViewClient(SQLiteJavascriptInterface sqliteInterface) {
            this.sqliteInterface = sqliteInterface;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            if (sqliteInterface != null) {
                sqliteInterface.clearPendingCallbacks();
            }
            // Injection runs after every finished load, since a newly loaded page starts without
            // the script.
            SQLiteJavascriptInterface.injectBridgeScript(webView);
        }
    }
}

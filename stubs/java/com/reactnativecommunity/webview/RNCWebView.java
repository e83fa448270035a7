// Stand-in for react-native-webview's RNCWebView (an npm library, not served on Maven): the page's
// web view, a plain android.webkit.WebView with JavaScript on.
package com.reactnativecommunity.webview;

import android.webkit.WebView;

import com.facebook.react.uimanager.ThemedReactContext;

public class RNCWebView extends WebView {
    public RNCWebView(ThemedReactContext reactContext) {
        super(reactContext);
        getSettings().setJavaScriptEnabled(true);
    }
}

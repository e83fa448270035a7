// Stand-in for react-native-webview's RNCWebViewClient (an npm library, not served on Maven): the
// web view client the manager sets; its page-finished hook is android's own.
package com.reactnativecommunity.webview;

import android.webkit.WebViewClient;

public class RNCWebViewClient extends WebViewClient {
}

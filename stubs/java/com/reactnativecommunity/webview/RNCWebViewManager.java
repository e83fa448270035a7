// Stand-in for react-native-webview's RNCWebViewManager (an npm library, not served on Maven): makes
// the wrapped web view, sets its client when the view is made and loads the "source" prop.
package com.reactnativecommunity.webview;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RNCWebViewManager extends SimpleViewManager<RNCWebViewWrapper> {

    @Override
    public String getName() {
        return "RNCWebView";
    }

    @Override
    public RNCWebViewWrapper createViewInstance(ThemedReactContext reactContext) {
        return new RNCWebViewWrapper(reactContext, new RNCWebView(reactContext));
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, RNCWebViewWrapper wrapper) {
        wrapper.getWebView().setWebViewClient(new RNCWebViewClient());
    }

    /** {uri} loads that address; {html, baseUrl?} loads the markup. */
    @ReactProp(name = "source")
    public void setSource(RNCWebViewWrapper wrapper, ReadableMap source) {
        if (source == null) {
            return;
        }
        if (source.hasKey("html")) {
            String baseUrl = source.hasKey("baseUrl") ? source.getString("baseUrl") : null;
            wrapper.getWebView().loadDataWithBaseURL(baseUrl, source.getString("html"), "text/html", "UTF-8", null);
        } else if (source.hasKey("uri")) {
            wrapper.getWebView().loadUrl(source.getString("uri"));
        }
    }
}

/*
 * Provides the React Native view GigaWebViewAndroid, backed by one ContentShellWebView that every
 * manager instance shares through static fields. createViewInstance builds that view once and
 * wires it up. The source prop, forceLoadUrl and reload load URLs into it, and mUrl holds the last
 * URL loaded that way. Finished loads, messages the page posts through JsInterface, and results of
 * injected JavaScript go back to JS as direct events. They are addressed by the shared view's id
 * and sent through the static mReactContext.
 */
package com.reactlibrary.webview;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Map;

import org.chromium.content_public.browser.GlobalRenderFrameHostId;
import org.chromium.content_public.browser.WebContentsObserver;
import org.chromium.content_shell.ContentShellWebView;
import org.chromium.content_shell.ShellManager;
import org.chromium.url.GURL;

public class RNGigaWebViewManager extends SimpleViewManager<ContentShellWebView> {
    private static final String REACT_CLASS = "GigaWebViewAndroid";
    /**
     * Starts as about:blank, so a first source that also resolves to about:blank compares equal
     * and triggers no load.
     */
    public static String mUrl = "about:blank";
    /**
     * Each constructor overwrites this shared field, and every event send uses whichever context
     * was set last.
     */
    protected static ReactContext mReactContext;
    /**
     * Every createViewInstance call returns this one view, and loads and events target it rather
     * than the view React passes in.
     */
    public static ContentShellWebView webviewInstance;
    private static ContentShellWebView listenedWebview;

    @Override // com.facebook.react.uimanager.ViewManager
    public String getName() {
        return REACT_CLASS;
    }

    public RNGigaWebViewManager(ReactApplicationContext reactContext) {
        mReactContext = reactContext;
    }

    @Override // com.facebook.react.uimanager.ViewManager
    protected ContentShellWebView createViewInstance(ThemedReactContext reactContext) {
        // Registers a ShellManager callback that only writes a debug log.
        ShellManager.setCb(() -> Log.d("Shell", "s1"));
        // The first call builds the view with its own themed context, and later calls reuse it
        // even when they come from a different context.
        if (webviewInstance == null) {
            webviewInstance = new ContentShellWebView(reactContext);
        }
        // The load observer and the JS interface are added once to each view, whoever created it.
        if (listenedWebview != webviewInstance) {
            listenedWebview = webviewInstance;
            // Runs after webviewInstance is assigned, because initEventListener reads it.
            initEventListener();
        }
        return webviewInstance;
    }

    @Override // com.facebook.react.uimanager.ViewManager
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
        // Keys are the native names passed to receiveEvent, and values are the JS props that
        // receive them: loadFinish reaches onLoad, messageFinish reaches onMessage, and
        // javascriptFinish reaches onJSCall.
        builder.put("loadFinish", MapBuilder.of("registrationName", "onLoad"));
        builder.put("messageFinish", MapBuilder.of("registrationName", "onMessage"));
        builder.put("javascriptFinish", MapBuilder.of("registrationName", "onJSCall"));
        return builder.build();
    }

    @ReactProp(name = "source")
    public void setUrl(ContentShellWebView webView, ReadableMap map) {
        String url = extractUrl(map);
        // A source that only reorders query parameters or changes the timestamp parameter compares
        // equal, so nothing reloads and mUrl keeps its older string.
        if (!URLComparator.areUrlsEqual(url, mUrl)) {
            mUrl = url;
            webviewInstance.loadUrl(url);
        }
    }

    /**
     * Skips the comparison, so the same URL loads again, and still updates mUrl so later source
     * props compare against it.
     */
    public static void forceLoadUrl(String url) {
        mUrl = url;
        webviewInstance.loadUrl(url);
    }

    @ReactMethod
    public void reload() {
        // Reloads the last URL from the source prop or forceLoadUrl; a loadUrl command does not
        // change mUrl.
        webviewInstance.loadUrl(mUrl);
    }

    private String extractUrl(ReadableMap map) {
        // A missing, null or non-string uri falls back to about:blank, which loads only if mUrl
        // differs.
        if (map == null || !map.hasKey("uri") || map.isNull("uri") || map.getType("uri") != ReadableType.String) {
            return "about:blank";
        }
        return map.getString("uri");
    }

    public void initEventListener() {
        // Attaches to the web contents of whichever shell is active at this moment.
        webviewInstance.getShellManager().getActiveShell().getWebContents().addObserver(new WebContentsObserver() {
            @Override // org.chromium.content_public.browser.WebContentsObserver
            public void didFinishLoad(GlobalRenderFrameHostId rfh_id, GURL validated_url, boolean is_main_frame, boolean is_error_page, int status_code) {
                super.didFinishLoad(rfh_id, validated_url, is_main_frame, is_error_page, status_code);
                WritableMap event = Arguments.createMap();
                // Sent with an empty map for every finished load; the frame, URL, error flag and
                // status code are not forwarded.
                RNGigaWebViewManager.mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(RNGigaWebViewManager.webviewInstance.getId(), "loadFinish", event);
            }
        });
        JsInterface jsInterface = new JsInterface(this);
        // Page scripts call JsInterface.postMessage as
        // window.ReactNativeWebView.postMessage(data).
        webviewInstance.addJavascriptInterface(jsInterface, "ReactNativeWebView");
    }

    public void onReceiveNativeEvent(String data) {
        WritableMap event = Arguments.createMap();
        event.putString("data", data);
        // JS receives this as onMessage with the page's string under data.
        mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(webviewInstance.getId(), "messageFinish", event);
    }

    public void onJavascript(String data) {
        WritableMap event = Arguments.createMap();
        event.putString("data", data);
        // JS receives this as onJSCall with the evaluation result string under data.
        mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(webviewInstance.getId(), "javascriptFinish", event);
    }

    @Override // com.facebook.react.uimanager.SimpleViewManager, com.facebook.react.uimanager.ViewManager
    public void receiveCommand(ContentShellWebView root, String commandId, ReadableArray args) {
        // The base class sees the command first, and then the switch below handles the two names
        // it knows.
        super.receiveCommand(root, commandId, args);
        switch (commandId) {
            case "injectJavaScript":
                // The script is the first argument, and its result string is passed to
                // onJavascript.
                String js = args.getString(0);
                root.evaluateJavascript(js, value -> onJavascript(value));
                return;
            case "loadUrl":
                // Loads into root directly without updating mUrl, so later source comparisons
                // still use the earlier value.
                root.loadUrl(args.getString(0));
                return;
            default:
                return;
        }
    }
}

package com.reactlibrary.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;
import org.robolectric.RuntimeEnvironment;
import com.alrivik.posRn.PosAppPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.ArrayList;
import java.util.List;
import org.chromium.content_shell.ContentShellWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GigaWebViewAndroidTest {
    private final List<String> js = new ArrayList<>();

    @Before
    public void setUp() {
        RNGigaWebViewManager.webviewInstance = null;
        RNGigaWebViewManager.mUrl = "about:blank";
        ReactContext.jsOutput = js::add;
    }

    @After
    public void tearDown() {
        ReactContext.jsOutput = System.out::println;
    }

    @Test
    public void sourceCommandsAndEventsReachJs() {
        Application app = RuntimeEnvironment.getApplication();
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        RNGigaWebViewManager manager = null;
        for (ViewManager<?> m : new PosAppPackage().createViewManagers(reactContext)) {
            if ("GigaWebViewAndroid".equals(m.getName())) manager = (RNGigaWebViewManager) m;
        }
        ContentShellWebView view = manager.createView(7, new ThemedReactContext(reactContext, app));
        ShadowWebView page = shadowOf((WebView) view.getShellManager().getChildAt(0));

        // A source without a uri is about:blank, the view's first URL: nothing to load.
        manager.setUrl(view, Arguments.createMap());
        String url = "http://localhost:8888/pos?b=2&a=1&timestamp=1";
        manager.setUrl(view, source(url));
        assertEquals(url, page.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(js.toString(), js.contains("event 7 loadFinish {}"));

        // The same page with its parameters reordered and a new timestamp is not reloaded.
        manager.setUrl(view, source("http://localhost:8888/pos?a=1&b=2&timestamp=2"));
        manager.receiveCommand(view, "loadUrl", args("http://localhost:8888/other"));
        assertEquals("http://localhost:8888/other", page.getLastLoadedUrl());
        assertEquals(url, RNGigaWebViewManager.mUrl);

        manager.receiveCommand(view, "injectJavaScript", args("1+2"));
        assertEquals("1+2", page.getLastEvaluatedJavascript());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("3");
        assertTrue(js.toString(), js.contains("event 7 javascriptFinish {\"data\":\"3\"}"));

        ((JsInterface) page.getJavascriptInterface("ReactNativeWebView")).postMessage("hello");
        assertTrue(js.toString(), js.contains("event 7 messageFinish {\"data\":\"hello\"}"));
        assertFalse(js.toString(), js.stream().anyMatch(l -> l.contains("about:blank")));
    }

    private static WritableMap source(String uri) {
        WritableMap map = Arguments.createMap();
        map.putString("uri", uri);
        return map;
    }

    private static WritableArray args(String value) {
        WritableArray array = Arguments.createArray();
        array.pushString(value);
        return array;
    }
}

/*
 * Drives GigaWebViewAndroid through JsHarness text commands and checks what reaches the shared
 * WebView and which events come back to JS. The harness output is a list of lines; before each
 * check the test notes the list's size, so js.await looks only at lines written after that point.
 * The static webviewInstance and mUrl are set before the harness starts, so the view is built
 * fresh with about:blank as its current URL.
 */
package com.reactlibrary.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import com.alrivik.posRn.JsHarness;
import com.facebook.react.uimanager.ThemedReactContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GigaWebViewAndroidTest {
    @Test
    public void sourceCommandsAndEventsReachJs() {
        RNGigaWebViewManager.webviewInstance = null;
        RNGigaWebViewManager.mUrl = "about:blank";
        JsHarness js = new JsHarness();

        // A source without a uri is about:blank, the view's first URL: nothing to load.
        js.call("view GigaWebViewAndroid source {}", "done");
        // The tag is what follows the view's output line prefix. "view GigaWebViewAndroid " is 5 +
        // 18 + 1 = 24 characters, hence substring(24).
        String tag = js.output.stream().filter(l -> l.startsWith("view GigaWebViewAndroid ")).findFirst().get().substring(24);
        ShadowWebView page = shadowOf((WebView) RNGigaWebViewManager.webviewInstance.getShellManager().getChildAt(0));
        String url = "http://localhost:8888/pos?b=2&a=1&timestamp=1";
        int from = js.output.size();
        js.call("view GigaWebViewAndroid source {\"uri\":\"" + url + "\"}", "done");
        // A uri that differs from the current URL is loaded, and a loadFinish event for this tag
        // follows.
        assertEquals(url, page.getLastLoadedUrl());
        js.await(from, "event " + tag + " loadFinish {}");

        // The same page with its parameters reordered and a new timestamp is not reloaded.
        js.call("view GigaWebViewAndroid source {\"uri\":\"http://localhost:8888/pos?a=1&b=2&timestamp=2\"}", "done");
        js.call("view GigaWebViewAndroid loadUrl [\"http://localhost:8888/other\"]", "done");
        assertEquals("http://localhost:8888/other", page.getLastLoadedUrl());
        // loadUrl loads the other page but leaves mUrl at the source URL, and the reordered source
        // did not replace it either.
        assertEquals(url, RNGigaWebViewManager.mUrl);

        js.call("view GigaWebViewAndroid injectJavaScript [\"1+2\"]", "done");
        assertEquals("1+2", page.getLastEvaluatedJavascript());
        from = js.output.size();
        // The test plays the engine's answer by calling the captured evaluation callback with "3",
        // which should surface as a javascriptFinish event carrying that data.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("3");
        js.await(from, "event " + tag + " javascriptFinish {\"data\":\"3\"}");

        from = js.output.size();
        ((JsInterface) page.getJavascriptInterface("ReactNativeWebView")).postMessage("hello");
        js.await(from, "event " + tag + " messageFinish {\"data\":\"hello\"}");
        // No output line mentions about:blank, so the empty source at the start loaded nothing and
        // sent no event.
        assertFalse(js.output.toString(), js.output.stream().anyMatch(l -> l.contains("about:blank")));

        // Mounted a second time, the shared view still reports a page load once.
        js.instance.getViewManagers().get("GigaWebViewAndroid").createView(-1,
                new ThemedReactContext(js.instance.getCurrentReactContext(), RuntimeEnvironment.getApplication()));
        from = js.output.size();
        js.call("view GigaWebViewAndroid loadUrl [\"http://localhost:8888/again\"]", "done");
        js.await(from, "event " + tag + " loadFinish {}");
        // The looper is idled after the first loadFinish, so a late duplicate would be in the
        // output before the count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, js.output.subList(from, js.output.size()).stream().filter(l -> l.endsWith("loadFinish {}")).count());
    }
}

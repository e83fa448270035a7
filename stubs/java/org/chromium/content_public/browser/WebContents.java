// Stand-in for Chromium's content API (the content shell's engine, not served): the page of one
// shell, over android.webkit.WebView as the host gives it. A load commits on the main thread right
// after it is asked for (there is no renderer here) and observers hear of it; scripts, injected
// objects and message channels go to the WebView.
package org.chromium.content_public.browser;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebMessage;
import android.webkit.WebView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.chromium.base.Callback;
import org.chromium.url.GURL;

public final class WebContents {
    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<WebContentsObserver> observers = new CopyOnWriteArrayList<>();
    private volatile GURL visibleUrl = new GURL("");
    private volatile GURL lastCommittedUrl = new GURL("");
    private volatile boolean renderViewReady;
    private volatile boolean destroyed;

    public WebContents(WebView webView) {
        this.webView = webView;
    }

    /** Starts a navigation (the shell's loadUrl); it commits in a later main-thread turn. */
    public void navigate(String url) {
        if (destroyed) return;
        GURL target = new GURL(url);
        visibleUrl = target;
        Log.i("WebContents", "navigate " + url);
        webView.loadUrl(url);
        mainHandler.post(() -> {
            if (destroyed || visibleUrl != target) return;
            lastCommittedUrl = target;
            if (!renderViewReady) {
                renderViewReady = true;
                for (WebContentsObserver o : observers) o.renderViewReady();
            }
            for (WebContentsObserver o : observers) o.didFinishNavigation(new NavigationHandle(true, false, true));
            for (WebContentsObserver o : observers) {
                o.didFinishLoad(new GlobalRenderFrameHostId(0, 1), target, true, true, 0);
            }
            for (WebContentsObserver o : observers) o.didStopLoading(target, true);
        });
    }

    public void addObserver(WebContentsObserver observer) {
        observer.observe(this);
        observers.add(observer);
    }

    public void removeObserver(WebContentsObserver observer) {
        observers.remove(observer);
    }

    public void evaluateJavaScript(String script, Callback<String> callback) {
        if (destroyed) return;
        webView.evaluateJavascript(script, callback == null ? null : callback::onResult);
    }

    /** Exposes an object to the page's scripts under a name (the injector's work). */
    void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public MessagePort[] createMessageChannel() {
        return MessagePort.wrap(webView.createWebMessageChannel());
    }

    public void postMessageToMainFrame(String message, String sourceOrigin, String targetOrigin,
            MessagePort[] ports) {
        if (destroyed) throw new IllegalStateException("WebContents is destroyed");
        webView.postWebMessage(new WebMessage(message, MessagePort.unwrap(ports)), Uri.parse(targetOrigin));
    }

    public GURL getLastCommittedUrl() {
        return lastCommittedUrl;
    }

    public GURL getVisibleUrl() {
        return visibleUrl;
    }

    public RenderWidgetHostView getRenderWidgetHostView() {
        return new RenderWidgetHostView(webView);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** Closes the page (its shell is closed): observers stop hearing of it. */
    public void destroy() {
        destroyed = true;
        observers.clear();
        webView.destroy();
    }
}

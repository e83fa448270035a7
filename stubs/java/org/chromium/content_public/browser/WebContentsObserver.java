// Stand-in for Chromium's content API (the content shell's engine, not served): hears a
// WebContents' page life cycle. Created with a WebContents it observes it at once; destroy() stops.
package org.chromium.content_public.browser;

import org.chromium.url.GURL;

public abstract class WebContentsObserver {
    private WebContents webContents;

    protected WebContentsObserver() {}

    protected WebContentsObserver(WebContents webContents) {
        webContents.addObserver(this);
    }

    void observe(WebContents contents) {
        webContents = contents;
    }

    public void renderViewReady() {}

    public void didFinishNavigation(NavigationHandle navigation) {}

    public void didFinishLoad(GlobalRenderFrameHostId frameHostId, GURL url, boolean completed,
            boolean isMainFrame, int transitionType) {}

    public void didStopLoading(GURL url, boolean isKnownValid) {}

    public void renderProcessGone(boolean wasOomProtected) {}

    public void destroy() {
        if (webContents != null) webContents.removeObserver(this);
        webContents = null;
    }
}

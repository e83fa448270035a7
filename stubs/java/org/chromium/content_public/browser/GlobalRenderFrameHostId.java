// Stand-in for Chromium's content API (the content shell's engine, not served): names a frame.
package org.chromium.content_public.browser;

public final class GlobalRenderFrameHostId {
    private final int childId;
    private final int frameRoutingId;

    public GlobalRenderFrameHostId(int childId, int frameRoutingId) {
        this.childId = childId;
        this.frameRoutingId = frameRoutingId;
    }
}

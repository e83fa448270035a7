// Stand-in for Chromium's content API (the content shell's engine, not served): a finished
// navigation as observers see it.
package org.chromium.content_public.browser;

public final class NavigationHandle {
    private final boolean inPrimaryMainFrame;
    private final boolean sameDocument;
    private final boolean committed;

    public NavigationHandle(boolean inPrimaryMainFrame, boolean sameDocument, boolean committed) {
        this.inPrimaryMainFrame = inPrimaryMainFrame;
        this.sameDocument = sameDocument;
        this.committed = committed;
    }

    public boolean isInPrimaryMainFrame() {
        return inPrimaryMainFrame;
    }

    public boolean isSameDocument() {
        return sameDocument;
    }

    public boolean hasCommitted() {
        return committed;
    }
}

// Stand-in for Chromium's browser start-up (the content shell's engine, not served): the stand-in
// renderer runs in this process, so starting the browser processes only records that it started.
package org.chromium.content_public.browser;

public final class BrowserStartupController {
    private static final BrowserStartupController INSTANCE = new BrowserStartupController();
    private volatile boolean started;

    public static BrowserStartupController getInstance() {
        return INSTANCE;
    }

    public void startBrowserProcessesSync(int processType, boolean singleProcess) {
        started = true;
    }
}

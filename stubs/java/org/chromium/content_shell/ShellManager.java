// Stand-in for Chromium's content shell (the engine, not served): the view that shows the active
// shell. Once it has a window it opens a blank shell, as the content shell opens its first window;
// launchShell replaces the active shell with a new one. The callback set with setCb runs each time
// a shell becomes active.
package org.chromium.content_shell;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import org.chromium.ui.base.ActivityWindowAndroid;

public class ShellManager extends FrameLayout {
    private static volatile Runnable cb;
    private ActivityWindowAndroid window;
    private Shell activeShell;

    public ShellManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setCb(Runnable callback) {
        cb = callback;
    }

    public void setWindow(ActivityWindowAndroid window) {
        this.window = window;
        if (activeShell == null) launchShell("about:blank");
    }

    public Shell getActiveShell() {
        return activeShell;
    }

    public void launchShell(String url) {
        Shell previous = activeShell;
        Shell shell = new Shell(getContext());
        if (previous != null) {
            removeView(previous.getView());
            previous.close();
        }
        addView(shell.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        activeShell = shell;
        Runnable callback = cb;
        if (callback != null) callback.run();
        shell.loadUrl(url);
    }
}

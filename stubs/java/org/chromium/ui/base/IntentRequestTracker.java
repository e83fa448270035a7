// Stand-in for Chromium's UI base (the content shell's engine, not served): routes a window's
// requests to start activities for a result to its delegate.
package org.chromium.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import java.lang.ref.WeakReference;

public final class IntentRequestTracker {
    public interface Delegate {
        boolean startActivityForResult(Intent intent, int requestCode);

        boolean startIntentSenderForResult(IntentSender intentSender, int requestCode);

        void finishActivity(int requestCode);

        WeakReference<Activity> getActivity();
    }

    private final Delegate delegate;

    private IntentRequestTracker(Delegate delegate) {
        this.delegate = delegate;
    }

    public static IntentRequestTracker createFromDelegate(Delegate delegate) {
        return new IntentRequestTracker(delegate);
    }
}

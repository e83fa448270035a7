// Stand-in for Chromium's UI base (the content shell's engine, not served): the window a shell's
// pages are shown in.
package org.chromium.ui.base;

import android.content.Context;

public class ActivityWindowAndroid {
    private final Context context;
    private final IntentRequestTracker intentRequestTracker;

    public ActivityWindowAndroid(Context context, boolean listenToActivityState,
            IntentRequestTracker intentRequestTracker) {
        this.context = context;
        this.intentRequestTracker = intentRequestTracker;
    }
}

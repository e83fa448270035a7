/*
 * Creates one shared scheduler on first use; its execute posts each runnable to a main-looper
 * Handler, so the runnable runs later on the main thread, in posting order.
 */
package eu.elnerex.mapi.core.machine;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the delegates' callbacks on the app's main looper.
 */
public final class AndroidMainLoopScheduler {

    private static AndroidMainLoopScheduler instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AndroidMainLoopScheduler() {
    }

    /**
     * Synchronized so that simultaneous first calls create a single instance.
     */
    public static synchronized AndroidMainLoopScheduler instance() {
        if (instance == null) {
            instance = new AndroidMainLoopScheduler();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        handler.post(runnable);
    }
}

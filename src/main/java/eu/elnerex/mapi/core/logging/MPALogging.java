package eu.elnerex.mapi.core.logging;

import android.util.Log;

/**
 * The library's log: every line goes to logcat under one tag.
 */
public final class MPALogging {
    private static final String TAG = "MAPI";

    private MPALogging() {
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void log(String message, Exception e) {
        Log.e(TAG, message, e);
    }
}

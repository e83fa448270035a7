// Stand-in for React Native (host runtime, not rebuilt). On a device it loads the native
// libraries; here there are none to load.
package com.facebook.react;

import android.content.Context;

public class ReactNativeApplicationEntryPoint {
    private static volatile boolean loaded;

    public static void loadReactNative(Context context) {
        loaded = true;
    }

    public static boolean isLoaded() {
        return loaded;
    }
}

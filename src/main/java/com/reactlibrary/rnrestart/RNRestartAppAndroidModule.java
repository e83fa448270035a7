/*
 * Exposes a React Native native module named RNRestartAppAndroid whose single method, restartApp,
 * restarts the app process through ProcessPhoenix. It passes the application context rather than
 * an activity, so the restart does not depend on any screen being open.
 */
package com.reactlibrary.rnrestart;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.jakewharton.processphoenix.ProcessPhoenix;

public class RNRestartAppAndroidModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    public RNRestartAppAndroidModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override // com.facebook.react.bridge.NativeModule
    public String getName() {
        // JS finds this module under this name in NativeModules.
        return "RNRestartAppAndroid";
    }

    @ReactMethod
    public void restartApp() {
        ProcessPhoenix.triggerRebirth(this.reactContext.getApplicationContext());
    }
}

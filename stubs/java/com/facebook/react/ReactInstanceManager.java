// Stand-in for React Native (host runtime, not rebuilt): creates the native modules and view
// managers of the host's packages, as React Native does, and keeps the current activity.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
    private final ReactApplicationContext reactContext;
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final Map<String, ViewManager<?>> viewManagers = new LinkedHashMap<>();

    ReactInstanceManager(Context context, List<ReactPackage> packages) {
        reactContext = new ReactApplicationContext(context);
        for (ReactPackage p : packages) {
            for (NativeModule m : p.createNativeModules(reactContext)) {
                if (modules.containsKey(m.getName())) {
                    throw new IllegalStateException("Native module " + m.getName() + " is registered twice");
                }
                modules.put(m.getName(), m);
            }
            for (ViewManager<?> v : p.createViewManagers(reactContext)) viewManagers.put(v.getName(), v);
        }
        for (NativeModule m : modules.values()) m.initialize();
    }

    /**
     * This always gives the one context built in the constructor, never null; React Native's gives
     * null until the instance has created its context in the background.
     */
    public ReactApplicationContext getCurrentReactContext() {
        return reactContext;
    }

    public Map<String, NativeModule> getNativeModules() {
        return modules;
    }

    public Map<String, ViewManager<?>> getViewManagers() {
        return viewManagers;
    }

    public void onHostResume(Activity activity) {
        reactContext.onHostResume(activity);
    }

    public void onHostPause() {
        reactContext.onHostPause();
    }

    public void onHostDestroy() {
        reactContext.onHostDestroy();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        reactContext.onActivityResult(activity, requestCode, resultCode, data);
    }
}

// Stand-in for React Native (host runtime, not rebuilt): starts the host's instance for the
// activity and passes the activity's lifecycle on to it.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost();
    }

    public void onCreate(Bundle savedInstanceState) {
        // This only records the activity on the context; React Native's delegate also creates the
        // root view, starts the main component's JS app and sets it as the activity's content.
        getReactNativeHost().getReactInstanceManager().getCurrentReactContext().setCurrentActivity(activity);
    }

    public void onResume() {
        getReactNativeHost().getReactInstanceManager().onHostResume(activity);
    }

    public void onPause() {
        getReactNativeHost().getReactInstanceManager().onHostPause();
    }

    public void onDestroy() {
        getReactNativeHost().getReactInstanceManager().onHostDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getReactNativeHost().getReactInstanceManager().onActivityResult(activity, requestCode, resultCode, data);
    }
}

/*
 * Decides whether the app should use the system WebView, saves that choice in the rn-feature
 * preferences, and exposes it to JS as the constant USE_SYSTEM_WEB_VIEW. useSystemWebView works
 * out the value once and stores it, so later calls return the stored flag. toggleUseSystemWebView
 * flips that stored flag.
 */
package com.reactlibrary.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import androidx.webkit.WebViewCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RNGigaWebViewModule extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS = "RNGigaWebViewModule";
    private static final String RN_FEATURE = "rn-feature";
    private static String USE_SYSTEM_WEB_VIEW = "USE_SYSTEM_WEB_VIEW";
    private ReactApplicationContext reactContext;

    public RNGigaWebViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override // com.facebook.react.bridge.NativeModule
    public String getName() {
        return REACT_CLASS;
    }

    @Override // com.facebook.react.bridge.BaseJavaModule, com.facebook.react.bridge.NativeModule
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        // Computed when React Native asks for constants; a toggle changes the stored flag, which
        // shows up the next time this runs.
        constants.put(USE_SYSTEM_WEB_VIEW, useSystemWebView(this.reactContext));
        return constants;
    }

    public static boolean useSystemWebView(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(RN_FEATURE, Context.MODE_PRIVATE);
        // A stored value, including one written by toggleUseSystemWebView, overrides every check
        // below.
        if (prefs.contains(USE_SYSTEM_WEB_VIEW)) {
            return prefs.getBoolean(USE_SYSTEM_WEB_VIEW, false);
        }
        File file = new File(context.getFilesDir(), "dist");
        // A dist directory in the app's files directory forces false, and storing it means the
        // version check below is skipped from then on.
        if (file.exists() && file.isDirectory()) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(USE_SYSTEM_WEB_VIEW, false);
            edit.commit();
            return false;
        }
        PackageInfo currentWebViewPackage = WebViewCompat.getCurrentWebViewPackage(context);
        Log.d("RNGigaWebViewModule", "WebpackCode: " + currentWebViewPackage.versionCode + " " + currentWebViewPackage.versionName);
        int version = 0;
        try {
            // Takes the major version as the text before the first dot of versionName, so "95.x"
            // gives 95 and the result is false; a parse failure leaves 0, which is also false.
            version = Integer.parseInt(currentWebViewPackage.versionName.split("\\.")[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor edit = prefs.edit();
        // commit writes synchronously, so an immediate second call already finds the key and
        // returns early.
        edit.putBoolean(USE_SYSTEM_WEB_VIEW, version >= 96);
        edit.commit();
        return version >= 96;
    }

    @ReactMethod
    public void toggleUseSystemWebView() {
        SharedPreferences prefs = this.reactContext.getSharedPreferences(RN_FEATURE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Flips the stored flag; an absent key counts as false, so the first toggle stores true.
        edit.putBoolean(USE_SYSTEM_WEB_VIEW, !(prefs.contains(USE_SYSTEM_WEB_VIEW) ? prefs.getBoolean(USE_SYSTEM_WEB_VIEW, false) : false));
        edit.commit();
    }
}

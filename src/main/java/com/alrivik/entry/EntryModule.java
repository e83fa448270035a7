/*
 * Lets JavaScript save one string in the app-private "EntryPrefs" preferences under the key
 * "entry". Each call overwrites the previous value, and apply() writes to disk asynchronously, so
 * setEntry returns before the write has finished.
 */
package com.alrivik.entry;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class EntryModule extends ReactContextBaseJavaModule {
    public static final String ENTRY_KEY = "entry";
    public static final String PREFS_ENTRY_NAME = "EntryPrefs";

    public EntryModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "EntryModule";
    }

    @ReactMethod
    public void setEntry(String value) {
        // get the shared preferences
        SharedPreferences prefs = getReactApplicationContext()
                .getSharedPreferences(PREFS_ENTRY_NAME, Context.MODE_PRIVATE);

        // write the data to the store
        prefs.edit()
                .putString(ENTRY_KEY, value)
                .apply();
    }
}

/*
 * Exposes three orientation commands to React Native JavaScript. Each one stores the chosen
 * ActivityInfo mode in private SharedPreferences, then applies it to the current activity.
 */
package com.alrivik.orientation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class OrientationModule extends ReactContextBaseJavaModule {
    public static final String PREFS_NAME = "OrientationPrefs";
    public static final String ORIENTATION_KEY = "orientation";

    public OrientationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name.
        return "OrientationModule";
    }

    @ReactMethod
    public void lockToPortrait() {
        // Saving happens first, so the choice is stored even when no activity is attached and
        // setOrientation does nothing.
        saveOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @ReactMethod
    public void lockToLandscape() {
        // SENSOR_LANDSCAPE allows either landscape direction, picked by the sensor.
        saveOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @ReactMethod
    public void setToSensor() {
        saveOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    private void saveOrientation(int orientation) {
        SharedPreferences prefs = getReactApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply() writes to disk in the background and reports no failure.
        prefs.edit().putInt(ORIENTATION_KEY, orientation).apply();
    }

    private void setOrientation(int orientation) {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.setRequestedOrientation(orientation);
        }
    }
}

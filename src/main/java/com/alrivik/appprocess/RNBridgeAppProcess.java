/*
 * Receives events from the bridge as JSON strings and dispatches on the string "event" field.
 * "android:enable-tse" resets APHMgr's run counter, asks it to start the TSE, and stores
 * ENABLE_TSE true in the "feature" preferences. "android:disable-tse" only stores false and does
 * not touch a TSE that is already running. Malformed JSON, a missing event or a non-string event
 * makes triggerEvent return without effect.
 */
package com.alrivik.appprocess;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.alrivik.modemdevice.base.MessageHandler;
import com.alrivik.modemdevice.base.RnBridgeMessageSender;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public class RNBridgeAppProcess implements MessageHandler {

    private final String TAG = "RNBridgeAppProcess";
    public static final String ENABLE_TSE = "ENABLE_TSE";

    private Activity activity;

    private final Gson gson;
    private RnBridgeMessageSender msgSender;

    public RNBridgeAppProcess(Activity activity) {
        this.activity = activity;
        gson = new Gson();
        msgSender = new RnBridgeMessageSender("");
    }

    @Override
    public void triggerEvent(String fullEvent) {
        JsonObject data = null;
        try {
            data = gson.fromJson(fullEvent, JsonObject.class);
        } catch (JsonSyntaxException e) {
            Log.d(TAG, "triggerEvent: data is not JSON");
            return;
        }
        // Gson returns null rather than throwing for empty input, so this guard is needed as well
        // as the catch.
        if (data == null) {
            return;
        }
        String subEvent = null;
        if (data.has("event")) {
            try {
                subEvent = data.get("event").getAsString();
            } catch (IllegalStateException | UnsupportedOperationException e) {
                e.printStackTrace();
                return;
            }
        }
        if (subEvent == null) {
            return;
        }
        JsonObject payload = null;
        if (data.has("payload")) {
            try {
                payload = data.get("payload").getAsJsonObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Event names not listed below fall through with no effect.
        switch (subEvent) {
            case "android:need-remount": {
                checkNeedRemount();
                break;
            }
            case "android:enable-tse": {
                enableTse();
                break;
            }
            case "android:disable-tse": {
                disableTse();
                break;
            }

        }
    }

    private void enableTse() {
        // Clears the one-run gate so startTSE can make a fresh attempt after an earlier failed
        // run, though startTSE still does nothing once tseStarted is true.
        APHMgr.tseRunCount = 0;
        APHMgr.startTSE(APHMgr.context);
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("feature", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ENABLE_TSE, true);
        // commit writes synchronously, so the flag is on disk before this method returns.
        editor.commit();
    }

    private void disableTse() {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("feature", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ENABLE_TSE, false);
        editor.commit();
    }

    private void checkNeedRemount() {
    }
}

/*
 * Restarts the app's own launcher activity by running am start through su on a background thread.
 */
package com.alrivik.features;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Reopens the app's launcher activity through su when this receiver is triggered
 * after the app got replaced.
 */
public class StartOnPackageReplaced extends BroadcastReceiver {

    private static final String TAG = "StartOnPackageReplaced";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "App got replaced!");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launch == null ? null : launch.getComponent();
        // With no launch intent or component there is nothing to start, so the receiver logs and
        // returns.
        if (component == null) {
            Log.e(TAG, "no launcher activity for " + context.getPackageName());
            return;
        }

        // goAsync keeps the broadcast alive after onReceive returns while su runs. finish in the
        // finally block releases it whether the command succeeds or throws.
        final PendingResult pending = goAsync();
        final ComponentName launchComponent = component;
        new Thread(() -> {
            try {
                // flattenToShortString gives the package/activity form that am start -n accepts.
                // waitFor blocks only this worker thread until su exits.
                Runtime.getRuntime().exec(new String[]{
                    "su",
                    "-c",
                    "am start -n " + launchComponent.flattenToShortString()
                }).waitFor();
            } catch (Exception e) {
                Log.e(TAG, "failed to reopen " + launchComponent.flattenToShortString(), e);
            } finally {
                pending.finish();
            }
        }).start();
    }
}

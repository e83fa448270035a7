/*
 * Starts the app's helper processes and tracks TSE start-up state in static fields that other
 * classes read and reset. start stores the context, launches the USB-permission process and
 * creates the logcat host, all from the app's own APK path. start must run before startTSE,
 * because runTSEProcess reads the stored context. runTSEProcess first tries to set up the TSE in
 * the current process with a WORM store. If that throws, it spawns TseProcess in its own host and
 * sends it an "init" command, retrying every 5 seconds while the reply reports an error.
 */
package com.alrivik.appprocess;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alrivik.appprocess.log.LogcatProcessHost;
import com.alrivik.tse.CheckPattern;
import com.alrivik.tse.TseManager;
import com.alrivik.tse.Utils;
import com.alrivik.utils.Shell;
import com.google.gson.JsonObject;
import com.dravozo.wormapi.WormCardNeedsRemountException;
import com.dravozo.wormapi.WormStoreAndroidCompat;

import io.alrivik.appprocess.AppProcessHost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class APHMgr {
    private static final String TAG = "APHMgr";
    public static final String ENABLE_TSE = "ENABLE_TSE";

    public static Context context;
    public static AppProcessHost tse;
    public static AppProcessHost grantUSBPerm;
    public static LogcatProcessHost logcat;

    static boolean tseNeedRemount;
    public static boolean tseReady;
    private static boolean tseStarted = false;

    static boolean testTseInit = false;
    static int tseRunCount = 0;

    /**
     * Builds an ls command for TSE_INFO.DAT under the given path, run through "su root" when the
     * device is rooted. It is passed to Utils.getUsbPath to locate the USB path.
     */
    public static CheckPattern checkPattern = path -> Utils.checkTseExists((Shell.isRooted() ? "su root ls " : "ls ") + path + "/TSE_INFO.DAT");

    public static void start(Context context) {
        APHMgr.context = context;
        // publicSourceDir is the path of the installed APK, which each AppProcessHost is created
        // from.
        String runtimePath = context.getApplicationInfo().publicSourceDir;
        Log.d(TAG, "start: runGrantUsbPermissionProcess");
        runGrantUsbPermissionProcess(runtimePath);
        Log.d(TAG, "start: initLogcatProcessHost");
        logcat = new LogcatProcessHost(context, runtimePath);
    }

    public static void startTSE(Context context) {
        // tseStarted only turns true after a successful init, so once the TSE is running, further
        // calls do nothing.
        if (!tseStarted) {
            String runtimePath = context.getApplicationInfo().publicSourceDir;
            Log.d(TAG, "start: runTSEProcess");
            runTSEProcess(runtimePath);
        }
    }

    private static void runGrantUsbPermissionProcess(String runtimePath) {
        try {
            grantUSBPerm = AppProcessHost.create(GrantUsbPermissionProcess.class, runtimePath, 10000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Run TSE program in ApHost
     */
    private static void runTSEProcess(final String runtimePath) {
        try {
            // Only the first call after a reset gets past this check. enableTse resets the count
            // to 0, and so does an ERR result before it posts its retry.
            tseRunCount++;
            if (tseRunCount > 1) {
                Log.d(TAG, "runTseServer: tseCount maximum exceed. Skip!");
                return;
            }

            try {
                TseManager tseManager = new TseManager(context, false, message -> Log.d(TAG, message));
                tseManager.wormStore = WormStoreAndroidCompat.createWormStore(context);
                TseProcess.tseManager = tseManager;
                TseProcess.initTseServer(null);
                // Reaching here means the in-process init did not throw, so the separate TSE
                // process is never spawned.
                tseReady = true;
                tseStarted = true;
                Log.d(TAG, "runTseServer: READY !!!");
                return;
            } catch (WormCardNeedsRemountException e) {
                tseNeedRemount = true;
                Log.e("tse", e.getMessage());
                e.printStackTrace();
            } catch (Throwable e) {
                tseNeedRemount = true;
                Log.e("tse", "TSE init failed (native libs may be unavailable): " + e.getMessage());
                e.printStackTrace();
            }

            String path = Utils.getUsbPath(checkPattern);
            Log.d(TAG, "runTseServer: getUsbPath " + path);

            tse = AppProcessHost.create(TseProcess.class, runtimePath, 10000);

            JsonObject json = new JsonObject();
            json.addProperty("cmd", "init");
            // A null path is sent as an empty string, so the "path" property is always present.
            json.addProperty("path", path == null ? "" : path);
            if (testTseInit) {
                json.addProperty("test", "true");
            }

            // Drains the child's stderr into logcat so the pipe never fills; the loop ends when
            // the stream closes.
            new Thread(() -> {
                BufferedReader br = new BufferedReader(new InputStreamReader(tse.process.getErrorStream()));
                try {
                    String inputLine;
                    while ((inputLine = br.readLine()) != null) {
                        Log.d("TseTest", inputLine);
                    }
                } catch (IOException e) {
                    Log.d(TAG, "runTseServer: exception" + e.getMessage());
                }
            }).start();
            tse.registerLog(log -> Log.d(TAG, "[TseServer] " + log));

            tse.send(json, data -> {
                // Any result whose JSON text contains "ERR" counts as a failure, e.g. "INIT_ERR".
                if (data.get("result").toString().indexOf("ERR") != -1) {
                    try {
                        tse.terminate();
                    } catch (Exception e) {
                        Log.d(TAG, "runTseServer: terminate tseApHost");
                    }

                    // The count is reset before the delayed post so that the retried runTSEProcess
                    // call passes the one-run check; the retry runs on the main looper after 5000
                    // ms.
                    tseRunCount = 0;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        runTSEProcess(runtimePath);
                    }, 5000);

                } else {
                    Log.d(TAG, "runTseServer: tse ready");
                    tseReady = true;
                    tseStarted = true;
                    // In test mode the reply must carry both publicKey and transaction before
                    // restartDevice is called.
                    if (testTseInit) {
                        if (data.get("publicKey") != null && data.get("transaction") != null) {
                            restartDevice();
                        } else {
                            Log.d(TAG, "runTseServer: no public key, no transaction");
                        }
                    }
                }
            });

        } catch (Throwable e) {
            Log.d(TAG, "runTseServer: exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private static void restartDevice() {
    }
}

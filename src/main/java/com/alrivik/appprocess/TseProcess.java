/*
 * Holds the TseManager shared with APHMgr. initTseServer replaces it with a new manager that
 * discards its log output and registers its REST APIs on ServerManager.server. setTimeout runs a
 * Runnable on a new thread after delay milliseconds.
 */
package com.alrivik.appprocess;

import android.content.Context;

import com.alrivik.tse.TseManager;
import com.alrivik.utils.ServerManager;

public class TseProcess {
    public static TseManager tseManager;

    public static void setTimeout(Runnable runnable, int delay){
        new Thread(() -> {
            try {
                Thread.sleep(delay);
                runnable.run();
            }
            catch (Exception e){
                System.err.println(e);
            }
        }).start();
    }

    public static void initTseServer(Context context) {
        tseManager = new TseManager(context, false, log -> {});
        tseManager.createRestApis(ServerManager.server);
    }
}

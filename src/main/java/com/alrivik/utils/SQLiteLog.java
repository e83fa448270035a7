/*
 * Passes a message and level to LoganGiga.w; if that throws, it logs the error to Android's log
 * under the SQLiteLog tag instead, and it discards any error from that fallback as well.
 */
package com.alrivik.utils;

import android.util.Log;

import com.dianping.logan.LoganGiga;

final class SQLiteLog {

    private SQLiteLog() {
    }

    static void write(String message, int level) {
        try {
            LoganGiga.w(message, level);
        } catch (Throwable error) {
            try {
                Log.e("SQLiteLog", "SQLite diagnostic upload unavailable", error);
            } catch (Throwable ignored) {
                // Keep SQLite bridge diagnostics from affecting database callers.
            }
        }
    }
}

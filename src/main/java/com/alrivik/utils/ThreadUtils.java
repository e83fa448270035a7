/*
 * Sleeps without throwing InterruptedException.
 */
package com.alrivik.utils;

public class ThreadUtils {
    public static void safeSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            // The interrupt flag is set again, so callers can still see the interrupt even though
            // the sleep ended early.
            Thread.currentThread().interrupt();
        }
    }
}

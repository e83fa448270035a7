// The stand-in servers and devices that the start command and the tests start on this machine's
// loopback. Each stand-in's own file says what it stands for; the README lists them.
package stubs;

import android.content.Context;

public final class StandIns {
    private StandIns() {}

    /** Starts every stand-in server once; the app's settings point at them. */
    public static synchronized void startAll(Context context) {
        try {
            AdyenTerminalStandIn.start();
        } catch (Exception e) {
            throw new IllegalStateException("Adyen terminal stand-in", e);
        }
    }
}

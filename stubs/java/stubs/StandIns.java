// The stand-in servers and devices that the start command and the tests start on this machine's
// loopback. Each stand-in's own file says what it stands for; the README lists them.
package stubs;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;

public final class StandIns {
    private StandIns() {}

    private static boolean started;

    /** Starts every stand-in server once; the app's settings point at them. */
    public static synchronized void startAll(Context context) {
        if (started) return;
        started = true;
        try {
            LoganUploadServer.start(new File(System.getProperty("java.io.tmpdir"), "logan-upload"), LoganUploadServer.PORT);
            CloverDeviceServer.start(CloverDeviceServer.PORT);
            TapToPayAuthBackend.start();
            S3Server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        try {
            AdyenTerminalStandIn.start();
        } catch (Exception e) {
            throw new IllegalStateException("Adyen terminal stand-in", e);
        }
    }
}

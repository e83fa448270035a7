package com.alrivik.posRn;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's part at the start (registered by Start, not by the tests): the app's data dir is the
 * folder named by the system property app.dataDir, which outlives the run, as an installed app's data
 * does. Robolectric makes a new, empty data dir for each run; before the app first touches it, it
 * becomes a link to the kept folder. Robolectric deletes the link at exit, not the folder.
 */
@Implements(MainApplication.class)
public class KeptAppData extends ShadowApplication {
    @RealObject private MainApplication app;

    @Implementation
    protected void attachBaseContext(Context base) {
        String kept = System.getProperty("app.dataDir");
        if (kept != null) {
            try {
                Path dataDir = Paths.get(base.getApplicationInfo().dataDir);
                Path target = Files.createDirectories(Paths.get(kept)).toAbsolutePath();
                Files.delete(dataDir);
                Files.createSymbolicLink(dataDir, target);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        reflector(MainApplicationReflector.class, app).attachBaseContext(base);
    }

    @ForType(MainApplication.class)
    interface MainApplicationReflector {
        @Direct
        void attachBaseContext(Context base);
    }
}

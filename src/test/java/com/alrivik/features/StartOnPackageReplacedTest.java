package com.alrivik.features;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class StartOnPackageReplacedTest {
    @Test
    public void packageReplacedRelaunchesTheLauncherActivityThroughSu() throws Exception {
        // stubs/bin/su records each command it is asked to run in $SU_LOG.
        Path log = Path.of(System.getenv("SU_LOG"));
        Files.deleteIfExists(log);
        // The update ends the old process; the system delivers the broadcast to the manifest's receiver
        // in a new one, where MainApplication runs and no activity has started.
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && !Files.exists(log); i++) Thread.sleep(50);
        assertEquals("am start -n com.hanseatic.pos2/com.alrivik.posRn.MainActivity\n",
                Files.readString(log, StandardCharsets.UTF_8));
    }
}

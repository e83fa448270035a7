/*
 * Checks that LogcatS3Uploader.cleanOldLogs prunes a log directory by the time stamped into each
 * file name. The directory is a JUnit temporary folder, so every run starts empty.
 */
package com.alrivik.appprocess.log;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogcatS3UploaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Logs and crash logs older than the kept days go, newer ones and unparsable names stay; a .gz goes with its .log. */
    @Test
    public void cleanOldLogsPrunesByAge() throws Exception {
        // The pattern is the one the names carry. At 13 days back a file is inside a 14-day
        // window, and at 15 days back it is outside, so each side is a full day from the limit and
        // a slow run cannot tip either file across it.
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);
        String fresh = stamp.format(new Date(System.currentTimeMillis() - 13 * 86400000L));
        String stale = stamp.format(new Date(System.currentTimeMillis() - 15 * 86400000L));
        // The expected set keeps the fresh .log.gz beside its kept .log but drops "orphan.log.gz",
        // which has no .log. "notes.txt" and the name with no parsable stamp are both expected to
        // stay.
        for (String name : List.of(stale + ".log", "crash_" + stale + ".log", fresh + ".log", "crash_" + fresh + ".log",
                fresh + ".log.gz", "orphan.log.gz", "notes.txt", "not a date at all.log")) {
            new File(folder.getRoot(), name).createNewFile();
        }
        new LogcatS3Uploader(folder.getRoot().getPath()).cleanOldLogs(14);
        assertEquals(Set.of("crash_" + fresh + ".log", fresh + ".log", fresh + ".log.gz", "not a date at all.log", "notes.txt"),
                Set.of(folder.getRoot().list()));
    }
}

/*
 * Runs LogcatWriter against a logcat whose buffer is the file named by LOGCAT_BUFFER: the test
 * appends raw lines to that file and then reads what the writer left in a temporary folder.
 * startNewLogSession starts the reading and stopCurrentLogSession ends it. The writing happens
 * while the test thread sleeps, so the tests wait by sleeping and polling the folder before they
 * assert.
 */
package com.alrivik.appprocess.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogcatWriterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Only lines of the app (pid, package, keywords) are kept, 5000 to a file, then a new file starts. */
    @Test
    public void keepsAppLinesAndRollsOverAt5000() throws Exception {
        File dir = folder.getRoot();
        // The pid and package given here are what lines are matched against. The first written
        // line carries the pid and the second carries the package name.
        LogcatWriter writer = new LogcatWriter(dir.getPath(), "4242", "com.example.till");
        writer.startNewLogSession();
        Thread.sleep(1500); // the session's "logcat -c" has emptied the buffer
        try (FileWriter out = new FileWriter(System.getenv("LOGCAT_BUFFER"), true)) {
            // Each round writes five lines and four of them are kept, so 1300 rounds give 5200
            // kept lines: the first file fills at 5000 and the other 200 go to a second file. The
            // 5000th kept line is the fourth line of round 1249, the ReactNativeJS one.
            for (int i = 0; i < 1300; i++) {
                out.write("D/Any( 4242): pid line " + i + "\n");
                out.write("I/ActivityManager: start com.example.till " + i + "\n");
                out.write("E/AndroidRuntime: FATAL EXCEPTION " + i + "\n");
                out.write("I/ReactNativeJS: js " + i + "\n");
                // The wifi line matches neither the pid, the package nor a keyword, so it is
                // expected never to reach a file.
                out.write("I/wifi: scan done " + i + "\n");
            }
        }
        File[] files = null;
        // Polls every 500 ms, up to 60 times (30 s), until a second file shows that the writer has
        // rolled over.
        for (int i = 0; i < 60 && (files == null || files.length < 2); i++) {
            Thread.sleep(500);
            files = dir.listFiles();
        }
        writer.stopCurrentLogSession();
        // Sorting by path gives the assertions on files[0] a fixed order.
        Arrays.sort(files);
        assertEquals(2, files.length);
        List<String> first = Files.readAllLines(files[0].toPath());
        assertEquals(5000, first.size());
        assertEquals("D/Any( 4242): pid line 0", first.get(0));
        assertEquals("I/ReactNativeJS: js 1249", first.get(4999));
        assertTrue(first.stream().noneMatch(line -> line.contains("wifi")));
    }

    /** A second session start ends the first logcat, so each line is written once. */
    @Test
    public void restartedSessionWritesEachLineOnce() throws Exception {
        File dir = folder.getRoot();
        LogcatWriter writer = new LogcatWriter(dir.getPath(), "4242", "com.example.till");
        writer.startNewLogSession();
        // Two starts in a row: if the first logcat were still running, the line below would be
        // written twice.
        writer.startNewLogSession();
        Thread.sleep(1500);
        try (FileWriter out = new FileWriter(System.getenv("LOGCAT_BUFFER"), true)) {
            out.write("I/ReactNativeJS: once\n");
        }
        Thread.sleep(1500);
        writer.stopCurrentLogSession();
        // Exactly one file with exactly one line is expected.
        assertEquals(List.of("I/ReactNativeJS: once"), Files.readAllLines(dir.listFiles()[0].toPath()));
    }
}

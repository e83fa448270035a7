/*
 * Captures the device log by running logcat and keeps only lines that mention a given process id,
 * a listed package name or a fixed keyword. Kept lines go into files of at most 5000 lines, each
 * named by its creation time. startNewLogSession clears the old log buffer and starts a new logcat
 * process with a reader thread; stopCurrentLogSession ends that process and closes the file. The
 * reader thread and outside callers share the open writer, guarded by this object's lock in the
 * file methods. Crash reports go to their own crash_ files, apart from the rotating one.
 */
package com.alrivik.appprocess.log;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LogcatWriter {
    private final String TAG = "LogcatWriter";
    private final String logDirPath;
    private final String processId;
    private final List<String> packageNames;
    private final  int MAXLINE = 5000;
    /**
     * Counts lines written to the current file. It resets when a new file is made, and the file
     * rotates when it reaches MAXLINE.
     */
    private int lineCounter = 0;
    /**
     * Read by the reader thread on every line, and volatile so that a stop becomes visible there.
     */
    private volatile boolean enableLog = false;
    private FileOutputStream fos;
    private OutputStreamWriter osw;
    private Process logcat;
    private BufferedReader logcatBufferReader;

    public LogcatWriter(String logDirPath, String processId, String targetPackageName) {
        this.logDirPath = logDirPath;
        this.processId = processId;

        packageNames = new ArrayList<>();

        //known app packages
        packageNames.add("io.vegapos.pos");
        packageNames.add("com.hanseatic.pos");
        packageNames.add("com.hanseatic.pos2");
        packageNames.add("com.alrivik.posRn");

        // The target package is added at most once, and a null target leaves only the built-in
        // list.
        if (targetPackageName != null && !packageNames.contains(targetPackageName)) {
            packageNames.add(targetPackageName);
        }

        Log.d(TAG, "LogcatWriter with logDirPath " + logDirPath + " started.");
    }

    /**
     * Destroying the old process ends its stream. logcat -c clears the device log buffer and is
     * waited for, so the next session does not replay older entries.
     */
    private void closePreviousLogcatSession() {
        if (logcat != null) {
            logcat.destroy();
        }
        try {
            Runtime.getRuntime().exec("logcat -c").waitFor();
        }catch (Exception e){
            //ignore
        }
    }

    private void runLogcat()  {
        try{
            // Plain logcat prints the buffer and then keeps following new entries until the
            // process is destroyed.
            logcat = Runtime.getRuntime().exec(new String[] { "logcat" });
            logcatBufferReader = new BufferedReader(new InputStreamReader(logcat.getInputStream()), 1024);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Names have one-second resolution, so two files made in the same second get the same name.
     */
    private String generateFileName(){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);
        Date now = new Date();
        return formatter.format(now) + ".log";
    }

    /**
     * createNewFile creates a file only if none exists, so the loop retries every 10 ms until the
     * clock reaches a new second and gives an unused name. The new file is opened for appending
     * and its line count reset. Returns the path, or null if an I/O error stops it.
     */
    public synchronized String createNewLogFile(){
        closeCurrentFile();
        try {
            while (true) {
                // a new name is generated on each attempt until an unused one is found
                String newFilePath = logDirPath + "/" +generateFileName();
                File newFile = new File(newFilePath);
                if (newFile.createNewFile()) {
                    Log.d(TAG, "Log file created:" + newFilePath);
                    lineCounter = 0;
                    fos = new FileOutputStream(new File(newFilePath), true);
                    osw = new OutputStreamWriter(fos);
                    return newFilePath;
                }
                try {
                    Thread.sleep(10);
                }catch (Exception e){

                }
            }
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Not tied to the rotating file or its lock. If a crash file with the same second-based name
     * already exists, createNewFile returns false and this report is not written.
     */
    public void createCrashLogFile(String crashReport) {
        try {
            String crashFilePath = logDirPath + "/crash_" + generateFileName();
            File crashFile = new File(crashFilePath);
            if (crashFile.createNewFile()) {
                FileOutputStream crashFos = new FileOutputStream(crashFile, true);
                OutputStreamWriter crashOsw = new OutputStreamWriter(crashFos);
                crashOsw.write(crashReport);
                crashOsw.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing the writer also closes the stream below it. Setting it to null makes the next write
     * open a fresh file through ensureWritable.
     */
    public synchronized void closeCurrentFile(){
        try {
            if (osw != null){
                osw.flush();
                osw.close();
                osw = null;
            }
        }catch (Exception e){
            //ignored
        }
    }

    /**
     * Rotates after MAXLINE lines, so the 5001st line starts a new file. It also opens the first
     * file lazily on the first write.
     */
    private void ensureWritable(){
        if (lineCounter >= MAXLINE){
            closeCurrentFile();
            createNewLogFile();
        } else {
            if (osw == null){
                createNewLogFile();
            }
        }
    }

    /**
     * Each test is a case-sensitive substring match anywhere in the line, which is why some
     * keywords appear in two spellings. The process id is matched as plain text.
     */
    private boolean shouldWrite(String line){
        if (line.contains(this.processId)) return true;

        for (String pkName: packageNames) {
            if (line.contains(pkName)) return true;
        }

        return line.contains("fatal") ||
                line.contains("mongo") ||
                line.contains("node") || line.contains("NODE") ||
                line.contains("ReactNativeJS") ||
                line.contains("shell") || line.contains("Shell") ||
                line.contains("FATAL");
    }

    /**
     * Synchronized with the file methods, so a rotation or close cannot happen mid-append. Any
     * error, such as no file being open after a failed create, drops the line, and the count grows
     * only on success. Output is buffered, so lines reach disk when the buffer fills or the file
     * closes.
     */
    private synchronized void write(String msg){
        try {
            ensureWritable();
            osw.append(msg).append("\n");
            lineCounter++;
        }catch (Exception e){
            //ignored
        }
    }

    public void startNewLogSession(){
        closePreviousLogcatSession();
        runLogcat();

        enableLog = true;
        // The thread keeps its own reader, so a later session that replaces the field does not
        // redirect it. The loop ends at end of stream, as when the process is destroyed, or when
        // enableLog is false, which is checked only after the next line arrives.
        final BufferedReader reader = logcatBufferReader;
        new Thread(()->{
            try{
                while( true ){
                    String nextLine = reader.readLine();
                    if (nextLine == null || !enableLog) break;

                    if (shouldWrite(nextLine)){
                        write(nextLine);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Clearing the flag first stops the thread at its next line, and destroying the process ends
     * its stream. The first write after a new session starts opens a new file.
     */
    public void stopCurrentLogSession(){
        enableLog = false;
        if (logcat != null) {
            logcat.destroy();
        }
        closeCurrentFile();
    }
}

/*
 * Controls a separate logging process from the app: commands go out as JSON messages with an
 * "action" field through an AppProcessHost, and upload progress comes back as text lines of the
 * form "session:event" through its log listener. The constructor creates the process and sends
 * initLog. Only after that reply does it restart logging, if the saved flag allows it, and
 * subscribe to progress lines. The disable flag and the S3 settings live in one SharedPreferences
 * file, and the S3 settings are replayed to the process at startup. While logging runs, a timer
 * triggers upload and cleanup every 30 minutes. If the process cannot be created, host stays null
 * and each command is logged and skipped.
 */
package com.alrivik.appprocess.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonObject;

import io.alrivik.appprocess.AppProcessHost;
import com.alrivik.utils.IAction;
import com.alrivik.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class LogcatProcessHost {
    public final String TAG  = "LogcatProcessHost";

    public AppProcessHost host;
    Context context;

    /**
     * Reporters for uploads still in progress, keyed by upload session. uploadLogs adds one, and a
     * "completed" or "onFailed" line for that session removes it. Reusing a session that is still
     * open replaces its reporter.
     */
    private HashMap<String, ILogFileUploadProgress> uploadProgressReportMap;

    private Timer periodicUploadTimer;
    private static final long UPLOAD_INTERVAL_MS = 30 * 60 * 1000L; // 30 minutes

    public LogcatProcessHost(Context context, String targetPackageName) {
        this.context = context;
        try {
            uploadProgressReportMap = new HashMap<>();
            // If creation throws, the catch below leaves host null, and each method then skips its
            // message.
            host = AppProcessHost.create(LogcatProcess.class, targetPackageName, 300000);
            ThreadUtils.safeSleep(100);

            // Startup continues only in the reply callback, so startLogAsapIfNeeded and the
            // progress listener run after the process has received its log directory. If no reply
            // comes, logging is not restarted.
            initLog((onSuccess) -> {
                Log.d(TAG, "LogcatProcessHost: initialized");
                startLogAsapIfNeeded();
                registerUploadLogResponse();
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initLog(IAction onSuccess){
        Log.d(TAG, "initLog: ");
        if (host == null){
            Log.d(TAG, "initLog: log process is null. skip");
            return;
        }

        JsonObject msg = new JsonObject();
        msg.addProperty("action", "initLog");
        // The process is told to use the logs folder inside this app's data directory.
        msg.addProperty("logDirPath", context.getApplicationInfo().dataDir + "/logs");
        msg.addProperty("processId", android.os.Process.myPid());
        msg.addProperty("packageName", context.getApplicationInfo().packageName);
        // Any reply counts as success, and its content is not checked.
        host.send(msg, (onResponse) -> {
            onSuccess.action(null);
        });
    }

    private void registerUploadLogResponse(){
        Log.d(TAG, "registerUploadLogResponse");
        host.registerLog((logMsg) -> {
            Log.d(TAG, "registerUploadLogResponse: " + logMsg);
            try {
                // Only the text between the first and second colon is read. Example:
                // "s1:completed" gives session "s1" and text "completed", so if "s1" has a
                // reporter, onCompleted runs and the entry is removed. Lines for unknown sessions
                // are only logged. A line without a colon throws on index 1 and is caught below.
                String msg = logMsg.split(":")[1];
                String uploadSession = logMsg.split(":")[0];
                if (uploadProgressReportMap.containsKey(uploadSession)){
                    ILogFileUploadProgress progressReporter = uploadProgressReportMap.get(uploadSession);
                    if (progressReporter == null) { //should not happen
                        Log.d(TAG, "registerUploadLogResponse: No progressReporter found");
                        return;
                    }

                    // The checks run in this order and by substring, so a text containing both
                    // "onFileUploaded" and "completed" counts as a file upload. Only completed and
                    // onFailed end a session.
                    if (msg.contains("onFileUploaded")){
                        Log.d(TAG, "uploadLogs: onFileUploaded");
                        progressReporter.onFilUploaded();
                    }else if (msg.contains("completed")){
                        Log.d(TAG, "uploadLogs: onCompleted");
                        progressReporter.onCompleted();
                        uploadProgressReportMap.remove(uploadSession);
                    }else if (msg.contains("onFailed")){
                        Log.d(TAG, "uploadLogs: onFailed");
                        progressReporter.onFailed();
                        uploadProgressReportMap.remove(uploadSession);
                    }else{
                        Log.d(TAG, "uploadLogs: " + msg);
                    }

                }
                return;
            }catch (Exception e){
                //ignore
                e.printStackTrace();
            }

        });
    }

    /**
     * Runs once init has replied. isLogDisable defaults to true, so logging resumes only if the
     * flag was last saved as false, as startLog does.
     */
    private void startLogAsapIfNeeded(){
        Log.d(TAG, "startLogAsapIfNeeded");
        if (isLogDisable()) return;

        // Stored S3 settings are sent again before startLog so the new process has them, and
        // configureS3 also writes the same values back to preferences. If a bucket is stored but
        // other fields are missing, those fields are sent as empty strings.
        String bucket = getPrefs().getString("S3_BUCKET", null);
        if(bucket != null)
            configureS3(bucket,
                getPrefs().getString("S3_REGION", ""),
                getPrefs().getString("S3_ACCESS_KEY", ""),
                getPrefs().getString("S3_SECRET_KEY", ""),
                getPrefs().getString("S3_STORE_ID", ""),
                getPrefs().getString("S3_DEVICE_ID", "")
            );
        startLog();
    }

    /**
     * Keys in the LOGCAT_PROCESS_SETTING preferences file. The string literals read in
     * startLogAsapIfNeeded must stay equal to these.
     */
    static public final String DISABLE_LOGCAT = "DISABLE_LOGCAT";
    static public final String S3_BUCKET = "S3_BUCKET";
    static public final String S3_REGION = "S3_REGION";
    static public final String S3_ACCESS_KEY = "S3_ACCESS_KEY";
    static public final String S3_SECRET_KEY = "S3_SECRET_KEY";
    static public final String S3_STORE_ID = "S3_STORE_ID";
    static public final String S3_DEVICE_ID = "S3_DEVICE_ID";

    /**
     * Settings are saved before the host check, so they are kept even when there is no process,
     * and startLogAsapIfNeeded replays them next time. commit writes synchronously before the
     * message is sent.
     */
    public void configureS3(
            String bucket,
            String region,
            String accessKey,
            String secretKey,
            String storeId,
            String deviceId
    ) {
        Log.d(TAG, "configureS3: bucket=" + bucket + " storeId=" + storeId + " deviceId=" + deviceId);
        // Store S3 configuration in SharedPreferences
        SharedPreferences.Editor prefsEditor = getPrefs().edit();
        prefsEditor.putString(S3_BUCKET, bucket);
        prefsEditor.putString(S3_REGION, region);
        prefsEditor.putString(S3_ACCESS_KEY, accessKey);
        prefsEditor.putString(S3_SECRET_KEY, secretKey);
        prefsEditor.putString(S3_STORE_ID, storeId);
        prefsEditor.putString(S3_DEVICE_ID, deviceId);
        prefsEditor.commit();

        if (host == null){
            Log.d(TAG, "configureS3: log process is null. skip");
            return;
        }

        JsonObject msg = new JsonObject();
        msg.addProperty("action", "configureS3");
        msg.addProperty("bucket", bucket);
        msg.addProperty("region", region);
        msg.addProperty("accessKey", accessKey);
        msg.addProperty("secretKey", secretKey);
        msg.addProperty("storeId", storeId);
        msg.addProperty("deviceId", deviceId);
        host.send(msg);
    }

    /**
     * The enabled flag is saved before the host check, so a later construction restarts logging
     * even if this call found no process. Each call replaces the periodic timer instead of adding
     * a second one.
     */
    public void startLog(){
        Log.d(TAG, "startLog: ");
        setLogDisable(false);

        if (host == null){
            Log.d(TAG, "startLog: log process is null. skip");
            return;
        }

        JsonObject msg = new JsonObject();
        msg.addProperty("action", "startLog");
        host.send(msg);

        startPeriodicUpload();
    }

    /**
     * The flag and the timer are cleared before the host check, so logging stays off after a
     * restart whether or not the stop message was sent.
     */
    public void stopLog(){
        Log.d(TAG, "stopLog: ");
        setLogDisable(true);
        stopPeriodicUpload();

        if (host == null){
            Log.d(TAG, "stopLog: log process is null. skip");
            return;
        }

        JsonObject msg = new JsonObject();
        msg.addProperty("action", "stopLog");
        host.send(msg);
    }

    /**
     * A non-null reporter is registered under its session before sending, so the progress lines
     * that come back can find it. Without a reporter nothing is registered and a different action
     * is sent. With no process, the reporter gets onFailed at once.
     */
    public void uploadLogs(String uploadSession, ILogFileUploadProgress progressReporter){
        Log.d(TAG, "uploadLogs with" + (progressReporter == null? "out" : "") + " progress report");
        if (host == null){
            Log.d(TAG, "uploadLogs: log process is null. skip");
            if (progressReporter != null) progressReporter.onFailed();
            return;
        }

        JsonObject msg = new JsonObject();
        // A null session becomes "", so all unnamed uploads share one map key.
        if (uploadSession == null) uploadSession = "";
        msg.addProperty("uploadSession", uploadSession);

        if (progressReporter != null) {
            msg.addProperty("action", "uploadLogs");
            uploadProgressReportMap.put(uploadSession, progressReporter);
        }else{
            msg.addProperty("action", "uploadLogsWithoutProgressReport");
        }

        // The reply is ignored; progress arrives only through the listener set up in
        // registerUploadLogResponse.
        host.send(msg, (response) -> {

        });
    }

    public void uploadLogsWithoutProgressReport(){
        uploadLogs("", null);
    }

    public void cleanOldLogs(){
        if (host == null){
            Log.d(TAG, "cleanOldLogs: log process is null. skip");
            return;
        }

        Log.d(TAG, "cleanOldLogs: ");
        JsonObject msg = new JsonObject();
        msg.addProperty("action", "cleanOldLogs");
        host.send(msg);
    }

    public void createCrashLog(String crashReport){
        if (host == null){
            Log.d(TAG, "createCrashLog: log null. skip log");
            return;
        }

        JsonObject msg = new JsonObject();
        msg.addProperty("action", "logCrash");
        msg.addProperty("crashReport", crashReport);
        host.send(msg);
    }

    /**
     * Cancels any existing timer first, so repeated startLog calls leave only one. The daemon
     * timer thread does not keep the process alive. The first run comes after one full interval,
     * not at once, and each run uploads without progress and then asks for cleanup.
     */
    private void startPeriodicUpload() {
        stopPeriodicUpload();

        periodicUploadTimer = new Timer("LogcatPeriodicUpload", true);
        periodicUploadTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "Periodic upload triggered");
                uploadLogsWithoutProgressReport();
                cleanOldLogs();
            }
        }, UPLOAD_INTERVAL_MS, UPLOAD_INTERVAL_MS);

        Log.d(TAG, "startPeriodicUpload: timer started with interval " + UPLOAD_INTERVAL_MS + "ms");
    }

    /**
     * A cancelled Timer cannot be reused, so startPeriodicUpload always builds a new one. Nulling
     * the field makes a second stop do nothing.
     */
    private void stopPeriodicUpload() {
        if (periodicUploadTimer != null) {
            periodicUploadTimer.cancel();
            periodicUploadTimer = null;
            Log.d(TAG, "stopPeriodicUpload: timer stopped");
        }
    }

    // flag to disable or enable log
    public void setLogDisable(Boolean isDisable){
        SharedPreferences.Editor prefsEditor = getPrefs().edit();
        prefsEditor.putBoolean(DISABLE_LOGCAT, isDisable);
        prefsEditor.commit();
    }
    /**
     * With no saved value, logging counts as disabled, so it stays off until startLog is first
     * called.
     */
    public boolean isLogDisable(){
        return getPrefs().getBoolean(DISABLE_LOGCAT, true);
    }

    /**
     * Looked up on every call; all settings share the one private LOGCAT_PROCESS_SETTING file.
     */
    public SharedPreferences getPrefs(){
        return context.getSharedPreferences("LOGCAT_PROCESS_SETTING", Context.MODE_PRIVATE);
    }
}

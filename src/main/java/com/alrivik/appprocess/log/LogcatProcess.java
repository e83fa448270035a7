/*
 * Runs as a separate process driven by AppProcess, dispatching JSON "action" commands to a
 * LogcatWriter and a LogcatS3Uploader kept in statics. "initLog" must come first, because it
 * creates the log directory and both helpers. Before that, start, stop and clean commands are
 * skipped, and uploads report failure. An upload first closes the current log file and opens a new
 * one, then hands the new file's path to the uploader. Progress goes back as res.log lines tagged
 * with the upload session, and a final empty JSON reply marks the end. Any exception thrown by a
 * handler is caught and logged, so the process keeps serving.
 */
package com.alrivik.appprocess.log;

import android.util.Log;

import com.google.gson.JsonObject;

import io.alrivik.appprocess.AppProcess;
import io.alrivik.appprocess.IResponder;

import java.io.File;

class LogcatProcess {

    private static final String TAG = "LogcatProcess";
    private static LogcatWriter logcatWriter;
    private static LogcatS3Uploader logcatS3Uploader;

    public static void main(String[] args) {
        AppProcess.start((data, res) -> {
            try {
                // Messages without "action" are ignored, and so are unknown action names, since
                // the switch has no default.
                if (data.has("action")) {
                    String action = data.get("action").getAsString();
                    switch (action) {
                        case "initLog":
                            initLog(data, res);
                            break;
                        case "startLog": {
                            if (logcatWriter != null) {
                                logcatWriter.startNewLogSession();
                            }
                            break;
                        }
                        case "stopLog": {
                            if (logcatWriter != null) {
                                logcatWriter.stopCurrentLogSession();
                            }
                            break;
                        }
                        case "configureS3": {
                            configureS3(data);
                            break;
                        }
                        case "uploadLogs": {
                            // Without uploadSession the tags lose their prefix, e.g. ":completed".
                            final String uploadSession = data.has("uploadSession") ? data.get("uploadSession").getAsString() : "";
                            // Only onCompleted and onFailed send the JSON reply, so the caller
                            // sees one reply per upload and any number of per-file log lines
                            // before it.
                            uploadLogs(new ILogFileUploadProgress() {
                                @Override
                                public void onFilUploaded() {
                                    Log.d(TAG, "onFilUploaded: " + uploadSession);
                                    res.log(uploadSession + ":onFileUploaded");
                                }

                                @Override
                                public void onCompleted() {
                                    Log.d(TAG, "onCompleted: " + uploadSession);
                                    res.log(uploadSession + ":completed");
                                    res.json(new JsonObject());
                                }

                                @Override
                                public void onFailed() {
                                    Log.d(TAG, "onFailed: " + uploadSession);
                                    res.log(uploadSession + ":onFailed");
                                    res.json(new JsonObject());
                                }
                            });
                            break;
                        }
                        // Same upload, but the callbacks do nothing, so the caller gets neither
                        // log lines nor a reply.
                        case "uploadLogsWithoutProgressReport": {
                            uploadLogs(new ILogFileUploadProgress() {
                                @Override
                                public void onFilUploaded() {

                                }

                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onFailed() {

                                }
                            });
                            break;
                        }
                        case "cleanOldLogs": {
                            if (logcatS3Uploader != null) {
                                logcatS3Uploader.cleanOldLogs(14);
                            }
                            break;
                        }
                        case "logCrash": {
                            // A missing crashReport field throws on getAsString, which the outer
                            // catch logs.
                            createCrashLog(data.get("crashReport").getAsString());
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "main: ");
            }
        });
    }

    private static void initLog(JsonObject data, IResponder res) {
        Log.d(TAG, "initLog: ");
        // The required logDirPath, processId and packageName fields are read here; a missing
        // logDirPath throws before any reply is sent.
        String logDirPath = data.get("logDirPath").getAsString();
        File logDirFile = new File(logDirPath);
        if (!logDirFile.exists()) {
            Log.d(TAG, "logDirPath does not exist. Creating.");
            try {
                // File.mkdir creates only the last directory level and reports failure by
                // returning false rather than throwing.
                logDirFile.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Each helper is created only once; a later initLog with another directory keeps the first
        // instances. If a constructor throws, that helper stays null and the dependent actions
        // keep skipping.
        if (logcatWriter == null) {
            try {
                logcatWriter = new LogcatWriter(logDirPath, data.get("processId").getAsString(), data.get("packageName").getAsString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (logcatS3Uploader == null) {
            try {
                logcatS3Uploader = new LogcatS3Uploader(logDirPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "initLog: Log init completed");
        // The empty reply is sent even if directory or helper creation failed, so it only signals
        // that the call finished.
        res.json(new JsonObject());
    }

    private static void configureS3(JsonObject data) {
        if (logcatS3Uploader == null) {
            Log.d(TAG, "configureS3: logcatS3Uploader is null. skip");
            return;
        }
        // All six fields are required; if any is absent, the uploader is left unchanged and only
        // an error is logged.
        if (data.has("bucket") && data.has("region") && data.has("accessKey") && data.has("secretKey") && data.has("storeId") && data.has("deviceId")) {
            try {
                logcatS3Uploader.configureS3(data.get("bucket").getAsString(), data.get("region").getAsString(), data.get("accessKey").getAsString(), data.get("secretKey").getAsString(), data.get("storeId").getAsString(), data.get("deviceId").getAsString());
            } catch (Exception e) {
                Log.e(TAG, "configureS3: failed to configure", e);
            }
        } else {
            Log.e(TAG, "configureS3: missing required fields in data");
        }
    }

    /**
     * The new file's path is returned so the uploader knows which file is now being written.
     */
    private static String createNewLogFile() {
        Log.d(TAG, "createNewLogFile: Close current log file.");
        logcatWriter.closeCurrentFile();
        Log.d(TAG, "createNewLogFile: Create new log file");
        return logcatWriter.createNewLogFile();
    }

    private static void uploadLogs(ILogFileUploadProgress callback) {
        Log.d(TAG, "uploadLogs:");
        if (logcatS3Uploader == null) {
            Log.d(TAG, "uploadLogs: logcatS3Uploader is null. skip");
            // The callback hears of a failure here, and also when an exception is thrown after
            // this point.
            callback.onFailed();
            return;
        }
        try {
            // If the writer was never created, this throws, and the catch below reports onFailed.
            String currentLogFilePath = createNewLogFile();
            logcatS3Uploader.uploadLogFiles(currentLogFilePath, callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailed();
        }
    }

    private static void createCrashLog(String crashReport) {
        try {
            // Any exception is logged only, including the case where the writer was never created.
            logcatWriter.createCrashLogFile(crashReport);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

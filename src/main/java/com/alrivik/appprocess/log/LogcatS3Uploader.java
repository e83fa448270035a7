/*
 * Moves finished log files from one local folder to an S3 bucket and prunes old local files.
 * configureS3 must run first: it keeps the settings and builds the client, and uploadLogFiles
 * reports failure while the client is null. Uploads go newest name first. Each .log file is
 * gzipped beside itself, sent under logs/<storeId>/<deviceId>/, and then both copies are deleted,
 * with progress reported to an ILogFileUploadProgress. cleanOldLogs deletes files whose
 * name-encoded time is older than a given number of days, plus .gz files left without their
 * source.
 */
package com.alrivik.appprocess.log;

import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public class LogcatS3Uploader {
    private final String TAG  = "LogcatS3Uploader";

    private final File logDir;

    /**
     * Null until configureS3 succeeds, and set back to null when it fails. uploadLogFiles uses it
     * to tell whether S3 is configured.
     */
    private AmazonS3Client s3Client;
    private String bucket;
    private String region;
    private String accessKey;
    private String secretKey;
    private String storeId;
    private String deviceId;

    public LogcatS3Uploader(String logDirPath){
        logDir = new File(logDirPath);
    }

    public void configureS3(String bucket, String region, String accessKey, String secretKey, String storeId, String deviceId){
        this.bucket = bucket;
        this.region = region;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.storeId = storeId;
        this.deviceId = deviceId;
        // Regions.fromName throws for an unknown region name. The error is logged and the client is left unset.
        try {
            BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
            s3Client = new AmazonS3Client(credentials);
            s3Client.setRegion(Region.getRegion(Regions.fromName(region)));
            // Off the device the S3 endpoint is the machine's setting s3.endpoint.
            if (System.getProperty("s3.endpoint") != null) s3Client.setEndpoint(System.getProperty("s3.endpoint"));
            Log.d(TAG, "configureS3: configured for bucket=" + bucket + " region=" + region);
        } catch (Exception e) {
            Log.e(TAG, "configureS3: failed", e);
            s3Client = null;
        }
    }

    /**
     * Writes a gzip copy next to the source as <name>.gz, replacing any file of that name, and
     * returns its path; the source is left untouched. The streams close in reverse order, so the
     * gzip stream writes its trailer before the file is closed.
     */
    private String gzipFile(File sourceFile) throws Exception {
        String gzPath = sourceFile.getAbsolutePath() + ".gz";
        try (FileInputStream fis = new FileInputStream(sourceFile);
             FileOutputStream fos = new FileOutputStream(gzPath);
             GZIPOutputStream gzos = new GZIPOutputStream(fos)) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                gzos.write(buffer, 0, len);
            }
        }
        return gzPath;
    }

    /**
     * The callback must be non-null. It gets onFailed when S3 is unconfigured and onCompleted when
     * the folder is empty or cannot be listed. Otherwise it gets one onFilUploaded per sent file
     * and then onCompleted, even if some files failed.
     */
    public void uploadLogFiles(String excludedFilePath, ILogFileUploadProgress logFileUploadProgress){
        if (s3Client == null) {
            Log.e(TAG, "uploadLogFiles: S3 not configured");
            logFileUploadProgress.onFailed();
            return;
        }

        File[] logFiles = logDir.listFiles();
        if (logFiles == null || logFiles.length == 0){
            Log.d(TAG, "uploadLogFiles: No log file found");
            logFileUploadProgress.onCompleted();
            return;
        }

        // Names begin with a yyyy-MM-dd HH-mm-ss timestamp, so descending name order sends the
        // newest files first.
        sortDescendingByFileName(logFiles);

        Log.d(TAG, "uploadLogFiles: Begin upload log files to S3.");
        for(File logFile: logFiles) {
            // Crash files written by LogcatWriter also end in .log and are uploaded the same way,
            // while leftover .gz copies fail the suffix test.
            String logFilePath = logFile.getAbsolutePath();

            // only take .log files
            if (!logFile.getName().endsWith(".log")) continue;

            // skip excluded file
            if (excludedFilePath != null && logFilePath.endsWith(excludedFilePath)){
                // The match is a path suffix, so the caller may pass either the full path or just
                // the name of the file still being written.
                Log.d(TAG, "uploadLogFiles: Skip active log file: " + excludedFilePath);
                continue;
            }

            try {
                Log.d(TAG, "uploadLogFiles: GZip file: " + logFilePath);
                String gzPath = gzipFile(logFile);
                File gzFile = new File(gzPath);

                // Example: storeId s1 and deviceId d1 turn app.log into the key
                // logs/s1/d1/app.log.gz.
                String s3Key = "logs/" + storeId + "/" + deviceId + "/" + gzFile.getName();
                Log.d(TAG, "uploadLogFiles: Upload to S3 key: " + s3Key);

                PutObjectRequest request = new PutObjectRequest(bucket, s3Key, gzFile);
                s3Client.putObject(request);
                // The original is deleted only after putObject returns, so a failed send leaves
                // the .log for the next run. If the delete itself fails, the file is sent again
                // next time.
                logFileUploadProgress.onFilUploaded();

                if(logFile.delete()) Log.d(TAG, "uploadLogFiles: Deleted original: " + logFilePath);
                if(gzFile.delete()) Log.d(TAG, "uploadLogFiles: Deleted gz: " + gzPath);

            } catch (Exception e) {
                Log.e(TAG, "uploadLogFiles: Could not upload file " + logFilePath + ": " + e.getMessage());
                e.printStackTrace();
                // Removes a partial or unsent .gz; the .log stays, and the loop moves on to the
                // next file.
                try {
                    File gzFile = new File(logFilePath + ".gz");
                    if (gzFile.exists()) gzFile.delete();
                } catch (Exception ex) {}
            }
        }

        Log.d(TAG, "uploadLogFiles: completed");
        logFileUploadProgress.onCompleted();
    }

    /**
     * keepDay counts whole days back from now, and a file is deleted when the timestamp in its
     * name is earlier. Example: keepDay 7 sets the cutoff at now minus 604800000 ms. The long
     * literal makes the product long, so large keepDay values do not overflow int.
     */
    public void cleanOldLogs(int keepDay){
        File[] logFiles = logDir.listFiles();
        if (logFiles == null) {
            Log.d(TAG, "cleanOldLogs: No log file found.");
            return;
        }

        long now = System.currentTimeMillis();
        long cutoff = now - keepDay * 86400000L; // one day in milliseconds
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);

        for (File file : logFiles) {
            String name = file.getName();

            // Clean up orphaned .gz files
            if (name.endsWith(".gz")) {
                // A .gz is deleted only when its .log is gone, as after an interrupted upload. One
                // that sits beside its source is kept, and the next gzip of that source overwrites
                // it.
                String originalName = name.substring(0, name.length() - 3); // remove .gz
                File originalFile = new File(logDir, originalName);
                if (!originalFile.exists()) {
                    Log.d(TAG, "cleanOldLogs: Delete orphaned gz file: " + name);
                    file.delete();
                }
                continue;
            }

            // Parse date from filename for both .log and crash_ files
            try {
                String namePart;
                // A crash name is "crash_" followed by the 19-character timestamp, so characters 6
                // to 25 hold the date; other names use their first 19. Names shorter than these
                // are left alone.
                if (name.startsWith("crash_") && name.length() >= 25) {
                    namePart = name.substring(6, 25); // "crash_" + 19 chars date
                } else if (name.length() >= 19) {
                    namePart = name.substring(0, 19);
                } else {
                    continue;
                }

                // A name that does not fit the pattern throws ParseException, which is caught
                // below, and the file is kept.
                Date date = formatter.parse(namePart);
                if (date == null) continue;

                if (date.getTime() < cutoff) {
                    Log.d(TAG, "cleanOldLogs: Delete old log file: " + name);
                    if (file.delete()) {
                        Log.d(TAG, "cleanOldLogs: File " + name + " deleted.");
                    } else {
                        Log.d(TAG, "cleanOldLogs: Could not delete " + name);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "cleanOldLogs: Could not parse date from filename: " + name);
            }
        }
    }

    /**
     * Reverses String.compareTo. Its result is a bounded char or length difference, so negating it
     * cannot overflow. The array is sorted in place for the caller.
     */
    private void sortDescendingByFileName(File[] files) {
        try {
            Arrays.sort(files, (left, right) -> {
                String n1 = left.getName();
                String n2 = right.getName();
                return n1.compareTo(n2) * -1;
            });
        } catch (Exception e) {
            Log.e(TAG, "sortDescendingByFileName: ", e);
        }
    }
}

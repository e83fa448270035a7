/*
 * Callbacks for a log upload: one per uploaded file, then completion or failure.
 */
package com.alrivik.appprocess.log;

public interface ILogFileUploadProgress {
    void onFilUploaded();
    void onCompleted();
    void onFailed();
}

// Stand-in for the upstream Logan library's SendLogCallback (not served): the outcome of sending a
// log file, as the HTTP status and the answer's body.
package com.dianping.logan;

public interface SendLogCallback {
    void onLogSendCompleted(int statusCode, byte[] data);
}

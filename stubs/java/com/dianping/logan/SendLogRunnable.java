// Stand-in for the upstream Logan library's SendLogRunnable (not served): the job that sends one
// log file, which the control center hands the file and runs.
package com.dianping.logan;

import java.io.File;

public abstract class SendLogRunnable implements Runnable {
    private File logFile;

    void setLogFile(File logFile) {
        this.logFile = logFile;
    }

    /** Sends the file; an implementation reports its outcome through its own callback. */
    public abstract void sendLog(File logFile);

    @Override
    public void run() {
        sendLog(logFile);
    }
}

// Stand-in for the upstream Logan library's Util (not served): the day of a time, as the log files
// are split by.
package com.dianping.logan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {
    /** The local date of a time in milliseconds, "yyyy-MM-dd". */
    public static String getDateStr(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(timeMillis));
    }
}

package com.alrivik.utils;

import java.util.Date;

import org.joda.time.DateTime;

public class DateUtil {
    public static String getDateYYYYMMddHHmmss() {
        DateTime dt = new DateTime();
        return dt.toString("YYYY-MM-dd HH-mm-ss");
    }

    /**
     * return true if date is before (now - 7days), or if it cannot be parsed
     *
     * @param dateString: starts with yyyy-MM-dd
     */
    public static boolean isLogFileCreated7DaysBefore(String dateString) {
        try {
            DateTime dt = new DateTime();
            dt = dt.minusDays(7);
            int year = Integer.parseInt(dateString.substring(0, 4)) - 1900;
            int month = Integer.parseInt(dateString.substring(5, 7)) - 1;
            int date = Integer.parseInt(dateString.substring(8, 10));
            Date d = new Date(year, month, date);
            DateTime targetDt = new DateTime(d);
            return targetDt.isBefore(dt);
        } catch (Exception ex) {
            return true;
        }
    }
}

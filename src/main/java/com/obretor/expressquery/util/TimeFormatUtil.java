/*
 * Converts between the tracking service's time text and epoch milliseconds, in the device's
 * default time zone.
 */
package com.obretor.expressquery.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatUtil {

    /**
     * The tracking service's time format, e.g. "2018-07-10 12:05:00".
     */
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static long dateToStamp(String date) throws ParseException {
        // A new formatter is built on each call because SimpleDateFormat is not safe to share
        // between threads. Malformed text throws ParseException.
        return new SimpleDateFormat(PATTERN, Locale.CHINA).parse(date).getTime();
    }

    public static String stampToDate(long stamp) {
        // Milliseconds are dropped, so 1500 ms past a second formats the same as that second.
        return new SimpleDateFormat(PATTERN, Locale.CHINA).format(new Date(stamp));
    }
}

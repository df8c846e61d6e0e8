/*
 * Converts server epoch seconds for display and measures the time left until the next local
 * midnight. Every method multiplies by 1000 before using Java's millisecond-based date types, and
 * all of them work in the device's default time zone.
 */
package com.fc.seltetia.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time helpers. Times from the server are epoch seconds.
 */
public class TimeUtil {

    /**
     * The current time in milliseconds. The server sends no clock of its own at start-up, so this is
     * the device clock.
     */
    public static long getServerTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Formats epoch seconds with the pattern, in the device's time zone. Example: 0 with
     * "yyyy-MM-dd" gives "1970-01-01" in UTC.
     */
    public static String formatTime(long seconds, String pattern) {
        // A new SimpleDateFormat is made on each call because that class is not thread-safe;
        // seconds become milliseconds first, so 90 becomes 90000.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000));
    }

    /**
     * Milliseconds from the given epoch-seconds time to the next local midnight.
     */
    public static long getMillisToNextDay(long seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000);
        // Adds one day first, then zeroes the time fields. A time of 23:00 local gives 3,600,000
        // ms, and exactly 00:00 gives a full 86,400,000 ms, not 0. Calendar.add handles month and
        // year rollover, so the 31st moves to the 1st.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() - seconds * 1000;
    }
}

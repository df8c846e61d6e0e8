/*
 * Writes to Android's log only while the static enabled flag is true, and it starts false.
 * Messages longer than 800 characters are split into consecutive pieces, each printed at the same
 * level.
 */
package com.brasarel.util;

import android.util.Log;

public class LogUtil {


    private static final int MAX_LOG_LEN = 800;

    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int WARN = 2;
    public static final int ERROR = 3;
    public static final int VERBOSE = 4;

    /**
     * Public and mutable, so callers switch all logging on or off through it.
     */
    public static boolean enabled = false;

    public static void log(String tag, String message) {
        log(tag, message, DEBUG);

    }

    public static void error(String tag, String message) {
        log(tag, message, ERROR);
    }


    private static void log(String tag, String message, int level) {
        if (enabled) {
            if (message.length() > MAX_LOG_LEN) {
                logChunked(tag, message, level);
            } else {
                printLog(tag, message, level);
            }
        }
    }

    private static void logChunked(String tag, String message, int level) {
        // A 2000-character message prints 0–800, 800–1600 and 1600–2000. Once the next end would
        // reach the last index, end jumps to the full length, so the last piece can run to 801
        // characters.
        for (int i = 0; i < message.length() - 1; ) {
            int end = i + MAX_LOG_LEN;
            if (end >= (message.length() - 1)) {
                end = message.length();
            }
            printLog(tag, message.substring(i, end), level);
            i = end;
        }
    }

    private static void printLog(String tag, String message, int level) {
        // Unknown levels fall back to debug.
        switch (level) {
            case INFO:
                Log.i(tag, message);
                break;
            case WARN:
                Log.w(tag, message);
                break;
            case ERROR:
                Log.e(tag, message);
                break;
            case DEBUG:
                Log.d(tag, message);
                break;
            case VERBOSE:
                Log.v(tag, message);
                break;
            default:
                Log.d(tag, message);
                break;
        }
    }


}

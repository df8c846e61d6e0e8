package com.lingku.apploadlib.log;

import android.util.Log;

/**
 * Stand-in for the app loader library's logger (com.lingku.apploadlib, not served): writes to the
 * Android log.
 */
public class LogUtil {

    public static void log(String message) {
        Log.d("apploader", "" + message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, "" + message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, "" + message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, "" + message);
    }
}

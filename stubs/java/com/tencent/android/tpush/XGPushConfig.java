package com.tencent.android.tpush;

import android.content.Context;

/**
 * Stand-in for XG push (com.tencent.android.tpush, not served): the push settings. The stand-in
 * only keeps what it is given; there is no push channel behind it.
 */
public class XGPushConfig {

    static boolean debug;
    static boolean huaweiDebug;
    static boolean otherPush;
    static boolean reportApplist;
    static String miPushAppId;
    static String miPushAppKey;
    static String mzPushAppId;
    static String mzPushAppKey;

    public static void enableDebug(Context context, boolean enable) {
        debug = enable;
    }

    public static void setHuaweiDebug(boolean enable) {
        huaweiDebug = enable;
    }

    public static void enableOtherPush(Context context, boolean enable) {
        otherPush = enable;
    }

    public static void setReportApplistEnable(Context context, boolean enable) {
        reportApplist = enable;
    }

    public static void setMiPushAppId(Context context, String appId) {
        miPushAppId = appId;
    }

    public static void setMiPushAppKey(Context context, String appKey) {
        miPushAppKey = appKey;
    }

    public static void setMzPushAppId(Context context, String appId) {
        mzPushAppId = appId;
    }

    public static void setMzPushAppKey(Context context, String appKey) {
        mzPushAppKey = appKey;
    }
}

/*
 * Stateless static helpers for storage, display units, network class, manifest meta-data, hashing,
 * clipboard, usage-stats access, package info and uninstalling. Most take a Context from the
 * caller. copyToClipboard instead uses FCApplication's context and reports through the Toaster
 * singleton. getAutoDownState builds on getNetworkType, turning its Wi-Fi result into a flag.
 */
package com.brasarel.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.brasarel.base.FCApplication;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class SystemUtil {

    protected static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * 判断是否有外存卡
     */
    public static boolean hasSdcard() {
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * 根据手机的分辨率从 dp(像素) 的单位 转成为 px
     */
    public static int dip2px(Context context, float value) {
        // Adds 0.5 before truncating in order to round. For example, 10dp at density 2.75 gives
        // 27.5 + 0.5 = 28px.
        float scale = context.getResources().getDisplayMetrics().density;
        return ((int) (value * scale + 0.5f));

    }

    /**
     * Maps the active connection to a code. No network gives 5 and Wi-Fi gives 1. On mobile, LTE
     * gives 2, the listed HSPA, UMTS, EVDO, eHRPD and HSPA+ subtypes give 3, and the listed CDMA,
     * 1xRTT, EDGE, iDEN and GPRS subtypes give 4. Anything else, including other connection types
     * and unlisted subtypes, gives 5.
     */
    public static int getNetworkType(final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (null == info) {
            return 5;
        }

        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int network = info.getSubtype();
            int ret = 5;
            switch(network) {
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    ret = 4;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    ret = 3;
                    break;
                default:
                    ret = 5;
                    break;
            }

            // The second switch only overrides the first for LTE, eHRPD and HSPA+, and every other
            // subtype keeps its first result. For example, HSPA+ falls to the default 5 above and
            // becomes 3 here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                switch(network) {
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        ret = 2;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        ret = 3;
                        break;
                    default:
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                if (network == TelephonyManager.NETWORK_TYPE_LTE) {
                    ret = 2;
                } else if (network == TelephonyManager.NETWORK_TYPE_EHRPD) {
                    ret = 3;
                }
            }
            return ret;
        }
        return 5;
    }

    /**
     * Returns null for a null context or key, an unknown package, an app without meta-data, or a
     * missing key.
     */
    public static String getMetaDataString(Context context, String key) {
        String value = null;
        if (context == null || key == null) {
            return value;
        }

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo ai = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = ai != null ? ai.metaData : null;
            value = meta != null ? meta.getString(key) : null;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return value;
    }

    /**
     * Hashes the UTF-8 bytes of code with MD5 and returns 32 lowercase hex characters, so the same
     * code maps to the same name each time.
     */
    public static String toFileName(String code) {

        byte[] source;
        try {
            source = MessageDigest.getInstance("MD5").digest(code.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder ret = new StringBuilder(source.length * 2);
        for (byte b : source) {
            // Masking with 0xFF turns a signed byte such as -1 into 255, printed as ff. Values
            // below 16 get a leading zero, so 10 gives 0a.
            int i = b & 0xFF;
            if (i < 0x10) {
                ret.append('0');
            }
            ret.append(Integer.toHexString(i));
        }
        return ret.toString();
    }

    /**
     * Uses the application context, so FCApplication must be running. A confirmation toast shows
     * only when the toast text is non-empty. Any exception while copying or toasting shows a fixed
     * failure message instead.
     */
    public static void copyToClipboard(String content, String toast) {
        try {
            Context context = FCApplication.getInstance().getApplicationContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The label "url" is attached to the clip whatever content holds.
                ClipData clip = ClipData.newPlainText("url", content);
                cm.setPrimaryClip(clip);
            } else {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(content);
                }
            }
            if (!TextUtils.isEmpty(toast)) {
                Toaster.getInstance().show(toast, Toast.LENGTH_SHORT);
            }
        } catch (Exception ex) {
            Toaster.getInstance().show("复制失败", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Reports false below API 21. Otherwise it returns true only when the usage-stats app op for
     * this uid and package is in the allowed mode, so the default mode also reads as false.
     */
    public static boolean checkUsageStatsOp(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * API 21 uses the app-op check. API 22 and up instead queries all usage stats from time 0 to
     * now and treats a non-empty list as access granted, because the query yields an empty list
     * without access. Below API 21 the result is false.
     */
    public static boolean hasUsageAccess(Context context) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            return checkUsageStatsOp(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            long time = System.currentTimeMillis();
            UsageStatsManager statsManager = (UsageStatsManager) context.getApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE);
            List<UsageStats > stats = statsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, 0, time);
            if (stats == null || stats.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the package's first install time in epoch milliseconds, or 0 when the package is not
     * installed.
     */
    public static long getFirstInstallTime(Context context, String packName) {
        long firstInstallTime = 0;
        PackageManager packMan = context.getPackageManager();
        try {
            PackageInfo packInfo = packMan.getPackageInfo(packName, 0);
            firstInstallTime = packInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return firstInstallTime;
    }

    /**
     * Tries the system uninstall screen first. If starting it throws, it opens the app's details
     * settings page instead, with NEW_TASK set. An exception from that second start is not caught.
     */
    public static void uninstallApp(Activity activity, String packname) {
        try {
            Uri packageURI = Uri.parse("package:" + packname);
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
            activity.startActivity(uninstallIntent);
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + packname));
            activity.startActivity(intent);
        }
    }

    /**
     * 抢到任务后是否自动下载: 1 on Wi-Fi, 0 on any other network or none.
     */
    public static int getAutoDownState(Context context) {
        return getNetworkType(context) == 1 ? 1 : 0;
    }
}

package com.fc.seltetia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.brasarel.base.FCApplication;
import com.brasarel.util.AppPreferences;
import com.brasarel.util.SystemUtil;
import com.lingku.apploadlib.log.LogUtil;

import java.io.File;
import java.security.MessageDigest;

/**
 * Package and app-identity helpers.
 */
public class AppUtils {

    /**
     * versionName of this app, "" if it can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The distribution channel, from the UMENG_CHANNEL meta-data; "" when there is none.
     */
    public static String getChannel(Context context) {
        String channel = SystemUtil.getMetaDataString(context, "UMENG_CHANNEL");
        return channel == null ? "" : channel;
    }

    /**
     * MD5 of this app's signing certificate, as 32 lower-case hex characters; "" if it can't be
     * read.
     */
    public static String getAppSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Folder for images to share and for picked/cropped pictures: "share" under the app's root
     * folder on the SD card, or under the app's own files folder when there is no root folder.
     * Created when missing.
     */
    public static String getShareImageDir() {
        String root = AppPreferences.getInstance().getString(AppPreferences.ROOT_PATH_KEY, "");
        if (TextUtils.isEmpty(root)) {
            root = FCApplication.getInstance().getFilesDir().getAbsolutePath();
        }
        File dir = new File(root, "share");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the app's launcher screen. Returns false when it has none or can't be started.
     */
    public static boolean launchApp(Activity activity, String packageName) {
        try {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                LogUtil.log("tag", "no launch intent for " + packageName);
                return false;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}

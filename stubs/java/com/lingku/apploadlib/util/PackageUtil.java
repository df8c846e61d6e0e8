package com.lingku.apploadlib.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.lingku.apploadlib.apploader.AppLoader;
import com.lingku.apploadlib.base.AppLoadManager;

/**
 * Stand-in for the app loader library com.lingku.apploadlib (not served): installed apps from the
 * PackageManager, opening and uninstalling them.
 */
public class PackageUtil {

    public static boolean isInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            AppLoadManager.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Starts the app's launcher activity; the loader's listeners hear onAppLaunched. */
    public static void openApp(Activity activity, String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        AppLoader.appLaunched(packageName);
    }

    /** Asks the system to uninstall the package. */
    public static void uninstall(Activity activity, String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        activity.startActivity(intent);
    }
}

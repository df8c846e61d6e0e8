/*
 * Static helpers for runtime permissions. requestPermissions filters out what is already held and
 * passes only the missing names to a headless PermissionRequestFragment, which reports back
 * through the callback later. hasPermission and openAppSettings are called directly by callers.
 */
package com.fc.seltetia.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

public class PermissionHelper {
    //请求权限
    public static void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        //需要请求的权限
        if (permissions == null || permissions.length == 0) {
            return;
        }
        //低版本回去
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) {
                callback.onAllGranted();
            }
            return;
        }
        ArrayList<String> allowedPermissions = new ArrayList<>(); //已经允许了
        ArrayList<String> rejectedPermissions = new ArrayList<>();//未取得的权限
        for (String permission : permissions) {
            //如果授权了，就将权限添加到allowedPermissions中，
            // 没有授权就将权限添加到rejectedPermissions中
            if (PermissionHelper.hasPermission(activity.getApplicationContext(), permission)) {
                allowedPermissions.add(permission);
            } else {
                rejectedPermissions.add(permission);
            }
        }
        //全部授权
        if (rejectedPermissions.size() == 0) {
            //返回一个所有权限都允许了的回到给调用者
            if (callback != null) {
                callback.onAllGranted();
            }
            return;
        }
        // Only the missing names are requested, so a later onDenied list never contains ones that
        // were already held.
        PermissionRequestFragment fragment = PermissionRequestFragment.newInstance(rejectedPermissions);
        fragment.requestFor(activity, callback);
    }

    /**
     * 检测权限
     */
    public static boolean hasPermission(Context context, String permission) {
        // checkSelfPermission exists only from API 23; on earlier versions install-time grants
        // make true correct.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void openAppSettings(Context mContext) {
        AppSettingsLauncher.open(mContext, true);
    }
}

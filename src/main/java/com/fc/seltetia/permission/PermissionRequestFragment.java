/*
 * Headless fragment that runs one system permission request and turns the result into a
 * PermissionCallback call. The names and request code travel in the arguments bundle. requestFor
 * stores the callback and attaches the fragment, and the request starts in onActivityCreated once
 * the fragment is attached. After handling the result the fragment removes itself, so each request
 * uses a fresh instance.
 */
package com.fc.seltetia.permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

public final class PermissionRequestFragment extends Fragment {
    private ArrayList<String> permissions;
    private PermissionCallback callback;

    public static PermissionRequestFragment newInstance(ArrayList<String> permissionList) {
        PermissionRequestFragment fragment = new PermissionRequestFragment();
        Bundle bundle = new Bundle();

        // 110 is checked again in onRequestPermissionsResult; results with any other code reach no
        // callback and only remove the fragment.
        bundle.putInt("request_code", 110);
        bundle.putStringArrayList("request_permissions", permissionList);

        fragment.setArguments(bundle);
        return fragment;
    }

    public void requestFor(Activity activity, PermissionCallback callback) {
        this.callback = callback;
        FragmentManager manager = activity.getFragmentManager();
        // The tag is the activity's class name; commit is asynchronous, so the request starts
        // later, in onActivityCreated.
        manager.beginTransaction().add(this, activity.getClass().getName()).commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        permissions = getArguments().getStringArrayList("request_permissions");
        if (permissions == null || permissions.size() == 0) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below Android 6 nothing is requested and no callback fires; PermissionHelper answers
            // those versions itself and never reaches this point.
            requestPermissions(permissions.toArray(new String[permissions.size()]), getArguments().getInt("request_code"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        if (callback == null) {
            return;
        }
        if (requestCode == 110) { // = 获取权限的请求码
            if (permission.length > 0) { //用户交互
                ArrayList<String> deniedPermissions = new ArrayList<>(); // 返回为-1被拒绝的权限,0是允许
                // grantResults is read at the same index as permission: for example, [phone,
                // storage] with [0, -1] gives a denied list holding only storage.
                for (int i = 0; i < permission.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        deniedPermissions.add(permission[i]);
                    }
                }
                if (deniedPermissions.size() > 0) { // 被拒绝的集合
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Only the first denied name decides the never-ask-again flag for the
                        // whole list.
                        if (shouldShowRequestPermissionRationale(deniedPermissions.get(0))) {
                            // 选择拒绝但未勾选再次提示
                            callback.onDenied(deniedPermissions, false);
                        } else {
                            // 勾选了，不在提示，需要跳转到设置页面开启权限
                            callback.onDenied(deniedPermissions, true);
                        }
                    }
                } else { // 全部获取权限
                    callback.onAllGranted();
                }
            } else { //结果为空
                // An empty result, which the system returns when the interaction is cancelled, is
                // reported as a denial of every requested name with the settings flag set.
                callback.onDenied(permissions, true);
            }
        }
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}

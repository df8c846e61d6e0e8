/*
 * Walks an activity through granting storage permissions, plus phone state below Android 10,
 * before calling its onPermissionsGranted. checkPermissions is the entry point: when everything is
 * held it reports at once, otherwise a persisted flag chooses between the one-time guide dialog
 * and a direct request. The guide's button saves that flag and requests through PermissionHelper.
 * Each denial opens a non-cancelable rationale dialog whose confirm either retries the request or,
 * when the system will no longer prompt, sends the user to app settings. The flow therefore
 * repeats until the permissions are granted or settings are opened.
 */
package com.fc.seltetia.permission;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.utils.AppUtils;
import com.fc.seltetia.utils.PrefsHelper;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.brasarel.util.SystemUtil;
import com.brasarel.util.ImageUtil;
import com.lingku.apploadlib.log.LogUtil;

import java.util.List;

/**
 * Asks for phone-state and storage permissions. It shows a one-time guide first, then a rationale
 * dialog after each denial, and calls activity.onPermissionsGranted() once everything is granted.
 */
public class PermissionGuideDialog {

    private ZKBaseActivity activity;
    /**
     * Built once in the constructor and reused for every showDialog call, while activity receives
     * the grant and settings callbacks.
     */
    private Dialog dialog;

    public PermissionGuideDialog(ZKBaseActivity activity){
        this.activity = activity;
        dialog = new Dialog(activity, R.style.dialogStyle);

        setupDialog();
    }

    private void setupDialog(){
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // 70% of screen width in pixels, for example 756 on a 1080 px screen; it sets both the
        // window width and the picture scaling.
        int DIALOG_WIDTH = (int)(screenWidth*0.7);

        dialog.setContentView(R.layout.dialog_permission_guide);

        TextView userProtocol = dialog.findViewById(R.id.userProtocol);
        // The four numbers match the start and end-exclusive character positions of the two
        // bracketed titles (8 to 14 and 17 to 23), so rewording the text shifts them.
        AppUtils.setProtocolText(activity,userProtocol, "授权代表你同意 《用户协议》 与 《隐私政策》 ",new int[]{8,14,17,23});


        // From Android 10 the phone-state permission is neither checked nor requested, so its row
        // is hidden; this SDK test has to stay in step with hasAllPermissions and
        // requestPermissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            RelativeLayout rl_phone = dialog.findViewById(R.id.rl_phone);
            rl_phone.setVisibility(View.GONE);
        }

        ImageView imageView = (ImageView) dialog.findViewById(R.id.dialog_image);
        Bitmap bitmap;
        // Any package other than cn.seltetia.seltetiaAPP gets the alternate picture.
        if (!activity.getPackageName().equals("cn.seltetia.seltetiaAPP")){
            bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pop_pic_other);
        }else {
            bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pop_pic);
        }
        int height = bitmap.getHeight();
        int width =bitmap.getWidth();
        // Scales the picture to the dialog width while keeping its aspect ratio: a 600x400 bitmap
        // in a 756 px dialog gives d = 1.26 and a height of 504.
        float d=DIALOG_WIDTH*1.0f/width;
        imageView.getLayoutParams().height = (int) (d*height);
        // Both branches set the same drawable, rounded on the top corners only with a 5 dp radius;
        // setBackground needs API 16, so older devices use the deprecated setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setBackground(new BitmapDrawable(ImageUtil.toRoundCorner(bitmap,
                    SystemUtil.dip2px(activity.getApplicationContext(), 5.0F), ImageUtil.CORNER_TOP_LEFT | ImageUtil.CORNER_TOP_RIGHT)));
        }else {
            imageView.setBackgroundDrawable(new BitmapDrawable(ImageUtil.toRoundCorner(bitmap,
                    SystemUtil.dip2px(activity.getApplicationContext(), 5.0F), ImageUtil.CORNER_TOP_LEFT | ImageUtil.CORNER_TOP_RIGHT)));
        }

        // The guide can only be left through its button, so the request flow always starts from
        // there.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = DIALOG_WIDTH;
        dialog.getWindow().setAttributes(lp);
        TextView dialogBtn = (TextView) dialog.findViewById(R.id.dialog_btn);
        dialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving the flag before requesting means later checkPermissions calls skip the
                // guide and go straight to the system prompt, even if this request is denied.
                PrefsHelper.getInstance().putBoolean(AppConstants.permissionGuideShownKey, true);
                dialog.cancel();

                requestPermissions();
            }
        });
    }

    private void showDialog(){
        dialog.show();
    }

    /**
     * Requires every permission of the current SDK's set; below Android 6 PermissionHelper reports
     * each one as held, so this returns true there.
     */
    private boolean hasAllPermissions(){
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            return PermissionHelper.hasPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    PermissionHelper.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        }else {
            return PermissionHelper.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) &&
                    PermissionHelper.hasPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    PermissionHelper.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * 检查权限：
     * 已有全部权限时直接回调页面；
     * 否则首次弹出引导弹窗，之后直接请求权限。
     */
    public void checkPermissions(){

        if (hasAllPermissions()){ //有全部权限
            LogUtil.log("tag","MainActivity onResume() has permission");
            activity.onPermissionsGranted();
        } else{
            // Defaults to false, so a fresh install sees the guide first.
            boolean hasShownPermissionGuide = PrefsHelper.getInstance().getBoolean(AppConstants.permissionGuideShownKey, false);
            LogUtil.log("tag","MainActivity onResume() prefer permission flag="+hasShownPermissionGuide);

            if (hasShownPermissionGuide){ //已显示过权限引导遮罩
                requestPermissions();
            } else{
                showDialog();
            }
        }
    }

    /**
     * Builds the SDK-specific list and hands it to PermissionHelper, which answers through the
     * callback right away when nothing is missing.
     */
    private void requestPermissions(){
        String[] permissions;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { //android 10及以上
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }else{//android 10以下
            permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        PermissionHelper.requestPermissions(activity, permissions, new PermissionCallback() {
            @Override
            public void onAllGranted() {
                activity.onPermissionsGranted();
            }

            @Override
            public void onDenied(List<String> permissions,boolean isNeverAskAgainChecked) {
                // Only the first denied name drives the rationale text; a null or empty list falls
                // back to the first permission of the current set.
                if (permissions!=null && permissions.size()>0){
                    //取得所有不允许了的权限，展示第一个被拒绝的
                    showRationale(permissions.get(0),isNeverAskAgainChecked);
                }else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        showRationale(Manifest.permission.READ_EXTERNAL_STORAGE,isNeverAskAgainChecked);
                    }else {
                        showRationale(Manifest.permission.READ_PHONE_STATE,isNeverAskAgainChecked);
                    }
                }
            }
        });
    }

    /**
     * openSettings carries isNeverAskAgainChecked: when it is true the system would not show the
     * prompt again, so confirm goes to app settings instead of retrying.
     */
    private void showRationale(String permission,boolean openSettings){
        DialogHelper dialogHelper = new DialogHelper(activity);
        dialogHelper.show(12, new DialogListener() {
            @Override
            public void onConfirm() {
                dialogHelper.dismiss();
                if(openSettings){
                    activity.onPermissionSettingsOpened();
                    PermissionHelper.openAppSettings(activity.getApplicationContext());
                }else {
                    requestPermissions();
                }
            }
        });
        String permissionLabel;
        // Any name other than phone state gets the storage label, which covers both storage
        // permissions.
        if(permission.equals(Manifest.permission.READ_PHONE_STATE)){
            permissionLabel="手机识别码";
        }else {
            permissionLabel="存储空间";
        }

        // The alternate string takes the app name as a second format argument after the label.
        if(!activity.getPackageName().equals("cn.seltetia.seltetiaAPP")){//其余应用用自己的名字
            dialogHelper.setContentHtml(String.format(activity.getResources().getString(R.string.dialog_content_permission_other),
                    permissionLabel, AppUtils.getAppName(activity.getApplicationContext())));
        }else{
            dialogHelper.setContentHtml(String.format(activity.getResources().getString(R.string.dialog_content_permission), permissionLabel));
        }

        //用户协议和隐私政策
        TextView userProtocol = dialogHelper.getDialog().findViewById(R.id.userProtocol);
        AppUtils.setProtocolText(activity,userProtocol, "授权代表你同意 《用户协议》 与 《隐私政策》 ",new int[]{8,14,17,23});
        // Like the guide, the rationale can only be closed by confirming, which always leads to a
        // retry or to settings.
        dialogHelper.setCancelable(false);
        dialogHelper.setCancelableOnTouchOutside(false);
        dialogHelper.showDialog();
    }
}

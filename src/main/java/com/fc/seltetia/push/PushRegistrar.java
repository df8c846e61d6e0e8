/*
 * Starts and stops the Tencent push service through static calls. register stops early in two
 * cases: when the stored "baiduPush" preference is false (it defaults to true), or when the
 * package is not cn.seltetia.seltetiaAPP and the device maker is one of the two excluded names.
 * Otherwise it configures the extra vendor channels and registers under the logged-in user id. The
 * resulting device token goes to the application push handler as message what 1. unregister
 * applies the same package and maker check as register.
 */
package com.fc.seltetia.push;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.fc.seltetia.base.ZKApplication;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.utils.PrefsHelper;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

public class PushRegistrar {

    public static void register(Context ctx){
        if(!PrefsHelper.getInstance().getBoolean("baiduPush", true)){
            return;
        }

        if(!ctx.getPackageName().equals("cn.seltetia.seltetiaAPP")){
            //普通包在华为和魅族设备上不初始化推送
            String manufacturer = getManufacturer();
            if("huawei".equals(manufacturer)){
                return;
            }else if("meizu".equals(manufacturer)) {
                return;
            }
        }

        XGPushConfig.enableDebug(ctx, false);

        XGPushConfig.setHuaweiDebug(false);

        XGPushConfig.enableOtherPush(ctx, true);
        XGPushConfig.setReportApplistEnable(ctx, false);

        XGPushConfig.setMiPushAppId(ctx, "YOUR_MIPUSH_APP_ID");
        XGPushConfig.setMiPushAppKey(ctx, "YOUR_MIPUSH_APP_KEY");
        XGPushConfig.setMzPushAppId(ctx, "YOUR_MZPUSH_APP_ID");
        XGPushConfig.setMzPushAppKey(ctx, "YOUR_MZPUSH_APP_KEY");

        // Registration needs a non-empty userId. Without a login nothing is registered and no
        // token message is sent.
        if(AppState.loginInfo != null && !TextUtils.isEmpty(AppState.loginInfo.userId)){
            XGPushManager.registerPush(ctx, AppState.loginInfo.userId, new XGIOperateCallback() {

                @Override
                public void onSuccess(Object data, int flag) {
                    Log.e("TPush","注册成功，设备token为：" + data);

                    Message msg = new Message();
                    msg.what = 1;
                    // The token object from the library is passed to the handler as it is, without
                    // conversion.
                    msg.obj = data;
                    ZKApplication.getPushHandler().sendMessage(msg);
                }
                @Override
                public void onFail(Object data, int errCode, String msg) {
                    Log.e("TPush","注册失败，错误码：" + errCode +",错误信息：" + msg);
                }
            });
        }
    }

    public static void unregister(Context ctx){
        if(!ctx.getPackageName().equals("cn.seltetia.seltetiaAPP")){
            //普通包在华为和魅族设备上不初始化推送
            String manufacturer = getManufacturer();
            if("huawei".equals(manufacturer)){
                return;
            }else if("meizu".equals(manufacturer)) {
                return;
            }
        }

        XGPushManager.unregisterPush(ctx);
    }

    /**
     * Trims and lowercases Build.MANUFACTURER so that " Some Maker" compares equal to "some
     * maker". An empty or null value is returned unchanged and matches neither excluded name.
     */
    public static String getManufacturer(){
        String manufacturer = Build.MANUFACTURER;
        if (!TextUtils.isEmpty(manufacturer)) {
            manufacturer = manufacturer.trim().toLowerCase();
        }
        return manufacturer;
    }
}

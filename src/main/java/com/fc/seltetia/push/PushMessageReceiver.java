/*
 * Handles callbacks from the Tencent push library, and only the notification-shown and
 * notification-clicked events do anything. Both pass their custom content to dispatchExtra. It
 * reads the JSON field "intent_uri", parses that as a URI and forwards its "extra" query parameter
 * to the application push handler as a Message. The message's what is 2 for shown and 3 for
 * clicked. The registration, tag and plain text message callbacks are left empty.
 */
package com.fc.seltetia.push;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import com.fc.seltetia.base.ZKApplication;
import com.lingku.apploadlib.log.LogUtil;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONObject;

public class PushMessageReceiver extends XGPushBaseReceiver {

    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult registerResult) {
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {
    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
    }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
        LogUtil.debug("tag", "onNotifactionClickedResult data :" + message.getCustomContent());

        dispatchExtra(3, message.getCustomContent());
    }

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult showedResult) {
        LogUtil.debug("tag", "onNotifactionShowedResult data :" + showedResult.getCustomContent());

        dispatchExtra(2, showedResult.getCustomContent());
    }

    private void dispatchExtra(int what, String data){
        if(TextUtils.isEmpty(data)){
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            String extra = jsonObject.optString("intent_uri", "");
            if(TextUtils.isEmpty(extra)){
                return;
            }

            Uri uri = Uri.parse(extra);
            if(uri != null){
                String uriExtra = uri.getQueryParameter("extra");
                if(!TextUtils.isEmpty(uriExtra)){
                    // A new Message is built per call, because a sent Message belongs to the queue
                    // until it is handled.
                    Message msg = new Message();
                    msg.what = what;
                    msg.obj = uriExtra;
                    ZKApplication.getPushHandler().sendMessage(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

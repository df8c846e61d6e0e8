/*
 * Receives MiPush callbacks for pass-through messages, notification arrival and clicks, command
 * results and registration results. Arrived notifications, clicked notifications and successful
 * registrations are forwarded as android.os.Message objects to the handler from
 * ZKApplication.getHelper(), with what set to 2, 3 and 1. A click also opens MainActivityNew with
 * the message attached. Command results update the cached registration id, alias, account, topic
 * and accepted time window, and only when the result code is 0.
 */
package cn.seltetia.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import cn.seltetia.base.ZKApplication;
import cn.seltetia.ui.MainActivityNew;

import com.brasarel.util.Logger;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class ZKPushMessageReceiver extends PushMessageReceiver {

    /**
     * These fields hold the last values reported by a successful command or a pass-through
     * message; each callback overwrites them rather than merging.
     */
    private String mRegId;
    private String mTopic;
    private String mAlias;
    private String mAccount;
    private String mStartTime;
    private String mEndTime;

    private static final String TAG = "XyouPushMessageReceiver";

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Logger.d(TAG, "onReceivePassThroughMessage is called." + message.toString());

        // The topic takes precedence: when a message has both a topic and an alias, only mTopic is
        // updated.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Logger.i(TAG, "onNotificationMessageClicked is called." + message.toString());
        // What 3 marks a clicked notification, and the handler gets the whole MiPushMessage as
        // obj.
        Message msg = new Message();
        msg.what = 3;
        msg.obj = message;
        ZKApplication.getHelper().sendMessage(msg);

        // 跳转到具体页面
        Intent intent = new Intent(context, MainActivityNew.class);
        // NEW_TASK is needed because the start comes from a receiver context rather than an
        // activity; SINGLE_TOP lets a MainActivityNew already on top receive the intent instead of
        // a new instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        // The message travels as a Serializable under key_message, so the receiving activity must
        // read it back with that key.
        bundle.putSerializable("key_message", message);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Logger.i(TAG, "onNotificationMessageArrived is called." + message.toString());
        Message msg = new Message();
        // What 2 marks an arrived notification; unlike a click, no activity is started.
        msg.what = 2;
        msg.obj = message;
        ZKApplication.getHelper().sendMessage(msg);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Logger.d(TAG, "onCommandResult is called." + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // A missing or short argument list gives null, so a one-argument list leaves cmdArg2 null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // A result code of 0 is the only one treated as success; any other code leaves every
            // field unchanged.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                // The unset commands also store their argument, so after a successful unset-alias
                // mAlias holds the alias named in the command, not null.
                mAlias = cmdArg1;
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                // accept-time carries two arguments, stored as the start and end of the window.
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        } else {
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Logger.d(TAG, "onReceiveRegisterResult is called." + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        // Only a successful register result is forwarded, and the id reaches the handler as a
        // String with what 1.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                Message msg = new Message();
                msg.what = 1;
                msg.obj = mRegId;
                ZKApplication.getHelper().sendMessage(msg);
            }
        } else {
        }
    }

}

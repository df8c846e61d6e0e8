package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for XG push (com.tencent.android.tpush, not served): registration hands back a device
 * token, as the push service does on a phone. The token is made once per install and kept in the
 * stand-in's own preferences; tags are kept in memory.
 */
public class XGPushManager {

    private static final String PREFS = "xg_push_stub";

    private static String account;
    private static final Set<String> tags = new HashSet<String>();

    /**
     * Calls back onSuccess(token, 0) on the main thread.
     */
    public static void registerPush(Context context, String account, final XGIOperateCallback callback) {
        XGPushManager.account = account;
        final String token = getToken(context);
        // Always answers onSuccess and never onFail, without reaching any service, unlike XG push,
        // whose registerPush contacts the push service and reports a failed registration through
        // onFail.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(token, 0);
                }
            }
        });
    }

    public static void unregisterPush(Context context) {
        account = null;
        synchronized (tags) {
            tags.clear();
        }
    }

    public static void setTags(Context context, String operateName, Set<String> newTags) {
        synchronized (tags) {
            tags.clear();
            tags.addAll(newTags);
        }
    }

    /** The tags the service holds for this device (the service's side of setTags). */
    public static Set<String> getTags() {
        synchronized (tags) {
            return new HashSet<String>(tags);
        }
    }

    public static String getToken(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}

/*
 * Sets up process-wide services when the application starts and tracks whether any of its
 * activities is visible. onCreate starts the app-load library and stores the singleton. Only in
 * the main process does it prepare the X5 web engine, whose result is published through
 * x5InitState and MessageCenter. A lifecycle callback counts started activities and records the
 * last resume time, which isInForeground and isResumedLongEnough read. A static PushMessageHandler
 * turns push messages into backend requests: a token message fetches tags and applies them through
 * XGPushManager, and content messages are reported to push/count.
 */
package com.fc.seltetia.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bun.miitmdid.core.JLibrary;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.model.tagPushTags;
import com.fc.seltetia.utils.FileUtils;
import com.fc.seltetia.utils.JsonParser;
import com.fc.seltetia.utils.PrefsHelper;
import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestCallback;
import com.brasarel.request.RequestDispatcher;
import com.brasarel.base.FCApplication;
import com.brasarel.event.MessageCenter;
import com.lingku.apploadlib.base.AppLoadManager;
import com.lingku.apploadlib.log.LogUtil;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.smtt.sdk.QbSdk;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZKApplication extends FCApplication {

    /**
     * Stays -1 until the X5 view-init callback fires, then becomes 1 on success or 0 on failure.
     */
    public static int x5InitState = -1;

    private static ZKApplication instance;
    private boolean inForeground;
    private long lastResumeTime;
    /**
     * Counts activities between onStart and onStop; when it drops to zero the app is treated as
     * backgrounded.
     */
    private int startedActivities;

    private static PushMessageHandler pushHandler;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            JLibrary.InitEntry(this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before instance is assigned, so getInstance() still returns null during this call.
        initAppLoad();
        instance = this;
        MessageCenter.getInstance();
        LogUtil.log("tag", "application time1==" + System.currentTimeMillis());
        // Secondary processes skip X5 setup entirely, so x5InitState stays -1 in them.
        if (this.isMainProcess()) {
            LogUtil.log("tag", "init x5");
            initX5();
        }

        // the setting "seltetia.apiBaseUrl" points the app at another backend (the stand-in in stubs/server)
        AppConstants.apiBaseUrl = System.getProperty("seltetia.apiBaseUrl", "https://api.taskapp.example/api/lee/v1/");

        // Created once in onCreate on the main thread, so the no-argument Handler constructor
        // binds it to the main looper.
        if (pushHandler == null) {
            pushHandler = new PushMessageHandler(getApplicationContext());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            registerActivityLifecycleCallbacks(
                    new Application.ActivityLifecycleCallbacks() {
                        @Override
                        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                        }

                        @Override
                        public void onActivityStarted(Activity activity) {
                            // The flag is not set here; inForeground turns true only when an
                            // activity resumes.
                            startedActivities++;
                        }

                        @Override
                        public void onActivityResumed(Activity activity) {
                            inForeground = true;
                            lastResumeTime = System.currentTimeMillis();
                            LogUtil.log("ZKApplication", "onActivityResumed");
                        }

                        @Override
                        public void onActivityPaused(Activity activity) {
                        }

                        @Override
                        public void onActivityStopped(Activity activity) {
                            // Example: two activities started gives a count of 2; stopping one
                            // leaves 1, still in the foreground; stopping the second reaches 0 and
                            // clears the flag.
                            if (--startedActivities == 0) {
                                inForeground = false;//当按Back键或Home键的时候，将前台标志位设置为false.
                            }
                            LogUtil.log("ZKApplication", "onActivityStopped");
                        }

                        @Override
                        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                        }

                        @Override
                        public void onActivityDestroyed(Activity activity) {
                        }
                    }
            );
        }
    }

    public static ZKApplication getInstance() {
        return instance;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    /**
     * Clears only the flag and leaves the counter alone; the next onActivityResumed sets the flag
     * true again.
     */
    public void markBackground() {
        inForeground = false;
    }

    private void initAppLoad() {
        AppLoadManager.init(this);
    }


    private void initX5() {
        // Clear stale x5 core files until the new initialization flag has been stored
        if (PrefsHelper.getInstance().getInt("newinitX5", -1) == -1) {
            // The parent of the files directory is the app's data directory, so the targets are
            // <data>/app_tbs and <data>/shared_prefs/tbs_download_config.xml.
            String path = this.getFilesDir().getParentFile().getAbsolutePath();
            File tbsDir = new File(path + "/app_tbs");
            File tbsDownloadConfig = new File(path + "/shared_prefs/tbs_download_config.xml");
            FileUtils.delete(tbsDir);
            FileUtils.delete(tbsDownloadConfig);
        }

        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean success) {
                // 导致x5加载的状态更新
                LogUtil.log("x5", "Application onViewInitFinished:" + success);
                if (success) {
                    // Event 14 carries 1 or 0 as its first argument, mirroring x5InitState, so
                    // listeners get the outcome without polling the static field.
                    MessageCenter.getInstance().post(14, 1, 0, null);
                    x5InitState = 1;
                } else {
                    MessageCenter.getInstance().post(14, 0, 0, null);
                    x5InitState = 0;
                }
            }

            @Override
            public void onCoreInitFinished() {
                LogUtil.log("x5", "Application onCoreInitFinished");
            }
        };
        // Initialization is asynchronous; the callbacks above fire later, and x5InitState stays -1
        // until then.
        QbSdk.initX5Environment(getApplicationContext(), cb);
    }

    public boolean isResumedLongEnough() {
        // Example: if resumed at 10000 ms, a check at 11400 gives 1400, which is not above 1500,
        // so false; a check at 11600 returns true. Exactly 1500 also returns false.
        if (inForeground && (System.currentTimeMillis() - lastResumeTime > 1500)) {
            return true;
        }
        return false;
    }

    public static PushMessageHandler getPushHandler() {
        return pushHandler;
    }

    /**
     * Dispatches by msg.what: 1 carries a push token, and 2 or 3 carry push content as JSON text;
     * other values are ignored.
     */
    public static class PushMessageHandler extends Handler {
        private Context context;

        public PushMessageHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Unlike the content branch, obj is not null-checked here, so a token message must
                // always carry an object.
                String token = msg.obj.toString();
                uploadPushTags(token);
            } else if (msg.what == 2 || msg.what == 3) {
                // what 2 is sent to the server as action "1", and what 3 as action "2".
                int action = 1;
                if (msg.what != 2) {
                    action = 2;
                }
                try {
                    if (msg.obj != null) {
                        String pushContent = msg.obj.toString();
                        LogUtil.log("tag", "push content==" + pushContent);
                        // If the text is not a JSON object, the JSONException is caught and
                        // printed, and no request is sent.
                        JSONObject pushExtra = new JSONObject(pushContent);

                        Map<String, Object> moduleParam = new HashMap<>();
                        moduleParam.put("pushExtra", pushExtra);
                        moduleParam.put("action", action + "");
                        // Fire-and-forget: the callback is null, so the response and any failure
                        // are ignored.
                        RequestDispatcher.getInstance().request(null, AppConstants.apiBaseUrl + "push/count", HttpRequest.buildParams(moduleParam, "leeencry"), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Static so the static handler can call it; it reaches a Context through the static instance,
     * so onCreate must have run first.
     */
    private static void uploadPushTags(String token) {
        Map<String, Object> moduleParam = new HashMap<>();
        moduleParam.put("Token", token);
        RequestDispatcher.getInstance().request(null, AppConstants.apiBaseUrl + "push/TagList", HttpRequest.buildParams(moduleParam, "leeencry"), new RequestCallback() {
            @Override
            public void onSuccess(Object data) {
                // The response data is cast to JSONObject; tags are applied only when the parsed
                // list is non-empty, and the HashSet drops duplicate tags.
                tagPushTags pushTags = JsonParser.fromJson((JSONObject) data, tagPushTags.class);
                if (pushTags != null && pushTags.TagList != null && pushTags.TagList.size() > 0) {
                    HashSet tags = new HashSet(pushTags.TagList);
                    XGPushManager.setTags(instance.getApplicationContext(), "setTags", tags);
                }
            }

            // Login expiry and errors are both ignored: there is no retry, and no tags are set.
            @Override
            public void onLoginExpired() {

            }

            @Override
            public void onError(int errorCode, String errorMsg, HttpRequest request) {

            }
        });
    }

    private boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            // Both the pid and the package-derived name must match; if no listed entry matches,
            // the method returns false.
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Sets up process-wide state when the app starts: the instance publishes itself as a static
 * singleton, creates one shared AppHelper, starts the X5 web engine with an init callback and a
 * state listener, and registers an ActivityTracker on API 14 and above. The inBackground and
 * backgroundSince fields are read by the accessors below. updatePushToken compares a push
 * registration id against the one in Prefs before uploading it.
 */
package cn.seltetia.base;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import cn.seltetia.utils.Prefs;

import com.brasarel.base.FCApplication;
import com.brasarel.net.HttpClient;
import com.brasarel.net.RequestEncryptor;
import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;
import java.util.Map;

public class ZKApplication extends FCApplication {
    boolean inBackground;
    long backgroundSince;

    public final boolean isInBackground() {
        return inBackground;
    }

    public final void clearBackground() {
        inBackground = false;
    }

    /**
     * True only while inBackground is set and more than 1500 ms have passed since backgroundSince.
     * For example, since=10000 and now=11600 gives 1600 > 1500, so true; exactly 1500 ms is false.
     */
    public final boolean wasBackgroundLongEnough() {
        return inBackground && System.currentTimeMillis() - backgroundSince > 1500L;
    }

    static ZKApplication instance;
    private static AppHelper helper;

    public static ZKApplication getInstance() {
        return instance;
    }

    /** Uploads the push registration id when it differs from the stored one. */
    static void updatePushToken(String regId) {
        // An empty stored id, or one different from regId, triggers the upload; an identical id
        // sends nothing. This method does not write the stored id.
        String savedId = Prefs.getInstance().getString("push_regId", "");
        if (TextUtils.isEmpty(savedId) || !savedId.equals(regId)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("userId", "");
            params.put("chanelId", regId);
            HttpClient.getInstance().request(null,
                    "http://api.demoapp.example/api/app/v1/update_push_token",
                    RequestEncryptor.encrypt(params, "ENCRYPT_KEY_PLACEHOLDER"),
                    new PushTokenCallback(regId));
        }
    }

    public static AppHelper getHelper() {
        return helper;
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();
        // Assigned first so that getInstance already returns this object while the listeners below
        // are built.
        instance = this;
        // The helper is static, so it is created once per process even if onCreate runs again.
        if (null == helper)
            helper = new AppHelper(getApplicationContext());
        com.a.a.a.a.a().a().b();
        X5InitCallback x5Listener = new X5InitCallback(this);
        QbSdk.setTbsListener(new TbsStateListener(this));
        QbSdk.initX5Environment(getApplicationContext(), x5Listener);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            registerActivityLifecycleCallbacks(new ActivityTracker(this));
        }
    }

}

/*
 * Logs the user in. On Android 10 and later, startLogin asks DeviceIdHelper for identifiers and
 * races it against a 3-second timeout, and loginState lets only the first outcome act. When
 * identifiers fail, a saved encryptId lets login go ahead with empty ids and an oaidState code;
 * without one, a dialog that cannot be dismissed appears and login stops. postLoginRequest gathers
 * device, app and screen data and posts it with a LoginCallback. onLoginResponse then requires an
 * SD card and either stores the response in AppState and marks the user logged in, or sends a
 * forced update to AppUpdater.
 */
package com.fc.seltetia.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.widget.Toast;

import com.fc.seltetia.base.DeviceIdHelper;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.model.tagLoginInfor;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestDispatcher;
import com.brasarel.util.AppPreferences;
import com.brasarel.util.DeviceInfo;
import com.brasarel.util.SystemUtil;
import com.brasarel.util.Toaster;

import java.util.HashMap;
import java.util.Objects;

// Collects device identifiers, posts the login request and handles its response.
public class LoginManager {

    /**
     * Loaded from UidStore at each startLogin; empty means no earlier login, which turns
     * identifier failures into a dialog that stops login.
     */
    private String encryptId;
    /**
     * 0 while waiting for identifiers and 1 once the timeout, the callback or the init result has
     * acted; later outcomes see 1 and do nothing.
     */
    private int loginState;
    /**
     * Set by showLoginError: 1 for error type 0, 2 for type 4, 3 for any other type; sent only
     * when oaid is empty.
     */
    private int oaidState;
    ZKBaseActivity activity;
    /**
     * Passed to AppUpdater.checkUpdate when the response carries a forced update.
     */
    private int updateMode;
    private int batteryLevel;
    /**
     * Bound to the thread that built the manager; identifier outcomes are posted here, so their
     * dialogs and the request run on that thread.
     */
    private Handler handler;

    public LoginManager(ZKBaseActivity activity, int loginUpdateMode) {
        this.activity = activity;
        this.updateMode = loginUpdateMode;
        this.handler = new Handler();
    }

    public void startLogin(final int batteryLevel) {
        this.batteryLevel = batteryLevel;
        this.encryptId = UidStore.getUid();
        // Older versions skip the identifier lookup and post at once; postLoginRequest then sends
        // serial number, IMEI and IMSI instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // If nothing has acted after 3000 ms, error type 3 is raised.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loginState == 0) {
                        loginState = 1;
                        showLoginError(3, 0);
                    }
                }
            }, 3000);
            try {
                DeviceIdHelper helper = new DeviceIdHelper(new DeviceIdHelper.DeviceIdCallback() {
                    @Override
                    public void onDeviceIdsReceived(boolean success, final String udid, final String oaid,
                                            final String vaid, final String aaid) {
                        // Every branch sets loginState to 1 first, so a late callback after the
                        // timeout or an init failure is ignored.
                        if (loginState == 0) {
                            loginState = 1;
                            if (success) {
                                // A success with an empty oaid is handled as error type 6.
                                if (TextUtils.isEmpty(oaid)) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showLoginError(6, -1008612);
                                        }
                                    });
                                } else if (oaid.equalsIgnoreCase("")) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showLoginError(4, -1008612);
                                        }
                                    });
                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            postLoginRequest(batteryLevel, udid, oaid, vaid, aaid);
                                        }
                                    });
                                }
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLoginError(0, -1008612);
                                    }
                                });
                            }
                        }
                    }
                });
                // Reset after the helper is built and before initDeviceIds, so a repeat startLogin
                // is not blocked by the state left by an earlier run.
                loginState = 0;
                // 1008611 and 1008612 map to error type 0, 1008613 to type 2 and 1008615 to type
                // 1; any other value leaves the outcome to the callback or the timeout.
                int initReturn = helper.initDeviceIds(activity.getApplication());
                if (initReturn == 1008611) {
                    if (this.loginState != 1) {
                        loginState = 1;
                        showLoginError(0, initReturn);
                    }
                } else if (initReturn == 1008613) {
                    if (this.loginState != 1) {
                        loginState = 1;
                        showLoginError(2, initReturn);
                    }
                } else if (initReturn == 1008612) {
                    if (this.loginState != 1) {
                        loginState = 1;
                        showLoginError(0, initReturn);
                    }
                } else if (initReturn == 1008615 && this.loginState != 1) {
                    loginState = 1;
                    showLoginError(1, initReturn);
                }
            } catch (Exception e) {
                e.printStackTrace();
                loginState = 1;
                showLoginError(5, 0);
            }
        } else {
            this.postLoginRequest(batteryLevel, "", "", "", "");
        }
    }

    /**
     * With a saved encryptId, the error only chooses oaidState and login goes on with empty ids;
     * for example a timeout (type 3) sends oaidState 3. Without one, a dialog that cannot be
     * dismissed is shown with a title chosen by type, and no request is made.
     */
    private void showLoginError(int errorType, int errorCode) {
        if (!TextUtils.isEmpty(this.encryptId)) {
            if (errorType == 0) {
                this.oaidState = 1;
            } else if (errorType == 4) {
                this.oaidState = 2;
            } else {
                this.oaidState = 3;
            }
            this.postLoginRequest(this.batteryLevel, "", "", "", "");
            return;
        }
        final DialogHelper dialog = new DialogHelper(this.activity);
        // A plain DialogListener is passed, so the buttons do nothing beyond its defaults.
        dialog.show(2, new DialogListener());
        dialog.setCancelable(false);
        dialog.setCancelableOnTouchOutside(false);
        if (errorType == 0) {
            dialog.setTitle("");
        } else if (errorType == 1) {
            dialog.setTitle("");
        } else if (errorType == 2) {
            dialog.setTitle("");
        } else if (errorType == 3) {
            dialog.setTitle("");
        } else if (errorType == 4) {
            dialog.setTitle("请先开启广告标识，再登陆应用（不知如何开启？请联系QQ客服：123456789）");
        } else if (errorType == 5) {
            dialog.setTitle("广告标识SDK发生异常（请联系QQ客服：123456789）");
        } else {
            dialog.setTitle("");
        }
        dialog.setContent("");
        dialog.setButtonText("");
        dialog.showDialog();
    }

    private void postLoginRequest(int batteryLevel, String udid, String oaid, String vaid, String aaid) {
        HashMap<String, String> params = new HashMap<>();
        params.put("encryptId", this.encryptId);
        Context applicationContext = this.activity.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            params.put("udid", udid);
            params.put("oaid", oaid);
            params.put("vaid", vaid);
            params.put("aaid", aaid);
            // oaidState is added only when oaid is empty, which on this path means the fallback
            // after showLoginError.
            if (TextUtils.isEmpty(oaid)) {
                params.put("oaidState", String.valueOf(this.oaidState));
            }
        } else {
            params.put("serialNumber", DeviceInfo.getSerialNumber());
            // The IMEI is also cached in AppState for other code to read.
            AppState.imei = DeviceInfo.getImei(applicationContext);
            params.put("imei", AppState.imei);
            params.put("getIMEI", DeviceInfo.getDeviceId(applicationContext));
            params.put("imsi", DeviceInfo.getImsi(applicationContext));
        }
        params.put("mainUrlRouterName", "newHome");
        params.put("token", DeviceInfo.getToken(applicationContext));
        params.put("mac", DeviceInfo.getMacAddress(applicationContext));
        params.put("versionName", AppUtils.getVersionName(applicationContext));
        params.put("model", DeviceInfo.getModel());
        params.put("channel", AppUtils.getChannel(applicationContext));
        params.put("android_id", DeviceInfo.getAndroidId(applicationContext));
        params.put("", DeviceInfo.getDeviceExtra(applicationContext));
        params.put("", Build.VERSION.SDK_INT + "");
        params.put("screen_size", DeviceInfo.getScreenInches(this.activity));
        // Height and width are joined with nothing between them.
        params.put("screen_resolution", AppState.screenHeight + "" + AppState.screenWidth);
        params.put("sign", AppUtils.getAppSignature(applicationContext));
        params.put("battery", batteryLevel + "");
        // The manufacturer is sent in lowercase, or empty when the build gives none.
        if (TextUtils.isEmpty(Build.MANUFACTURER)) {
            params.put("manufacturer", "");
        } else {
            params.put("manufacturer", Build.MANUFACTURER.toLowerCase());
        }
        // Two listed package names send an empty platform; any other package sends its own name.
        if (applicationContext.getPackageName().equals("com.mianfei6.liuliang")) {
            params.put("platform", "");
        } else if (applicationContext.getPackageName().equals("com.keyrun.taojin91")) {
            params.put("platform", "");
        } else {
            params.put("platform", applicationContext.getPackageName());
        }
        // isSsl is "1" unless the API base URL does not start with https.
        params.put("isSsl", "1");
        if (!AppConstants.apiBaseUrl.startsWith("https")) {
            params.put("isSsl", "0");
        }
        params.put("", AppUtils.getSystemProperty(""));
        params.put("sdcard_path", AppPreferences.getInstance().getString(AppPreferences.ROOT_PATH_KEY, ""));
        // The login URL is registered with HttpRequest before the request is dispatched.
        HttpRequest.setLoginApi(AppConstants.apiBaseUrl + "login");
        // requireNonNull throws if the activity is null, before any request is sent.
        RequestDispatcher.getInstance().request(this.activity, AppConstants.apiBaseUrl + "login",
                HttpRequest.buildParams(params, "leeencry"), new
                LoginCallback(this, Objects.requireNonNull(this.activity)));
    }

    // Handles the parsed login response.
    public void onLoginResponse(tagLoginInfor loginInfo, Object obj) {
        // A null result (failed parse) only shows a toast. Without an SD card nothing is saved and
        // a dialog appears. A response with no update info, or with an updateType other than 0, is
        // stored and completes login. A forced update (type 0) goes to AppUpdater, and the user is
        // not marked logged in.
        if (loginInfo != null) {
            if (!SystemUtil.hasSdcard()) {
                this.showNoSdcardDialog();
            } else if (loginInfo.updateInfo == null || loginInfo.updateInfo.updateType != 0) {
                UidStore.saveUid(loginInfo.encryptId);
                AppState.loginInfo = loginInfo;
                AppState.pageRefreshSeconds = loginInfo.viewFreshTime;
                AppState.reviewProgressUrl = loginInfo.PUrl;
                AppState.closeDialogReasons = loginInfo.HomeKey;
                // statusBar is read only when noticeBar is 1, so the ongoing flag needs both.
                if (loginInfo.noticeBar == 1) {
                    NotificationHelper.getInstance().setEnabled(true);
                    if (loginInfo.statusBar == 1) {
                        NotificationHelper.getInstance().setOngoing(true);
                    }
                }
                this.markLoggedIn();
            } else {
                AppUpdater.getInstance().checkUpdate(this.activity, loginInfo.updateInfo, this.updateMode);
            }
        } else {
            Toaster.getInstance().show("", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Cancelling this dialog kills the process, so the app cannot continue without an SD card.
     */
    private void showNoSdcardDialog() {
        final DialogHelper dialog = new DialogHelper(this.activity);
        dialog.show(3, new DialogListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
                Process.killProcess(Process.myPid());
            }
        });
        dialog.showNoSdWarning();
        dialog.showDialog();
    }

    /**
     * Sets the global logged-in flag and lets the activity clear its verifying state.
     */
    private void markLoggedIn() {
        AppState.isLoggedIn = true;
        this.activity.clearVerifying();
    }


}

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

    private String encryptId;
    private int loginState;
    private int oaidState;
    ZKBaseActivity activity;
    private int mode;
    private int source;
    private Handler handler;

    public LoginManager(ZKBaseActivity activity, int loginUpdateMode) {
        this.activity = activity;
        this.mode = loginUpdateMode;
        this.handler = new Handler();
    }

    public void startLogin(final int loginSource) {
        this.source = loginSource;
        this.encryptId = UidStore.getUid();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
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
                        if (loginState == 0) {
                            loginState = 1;
                            if (success) {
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
                                            postLoginRequest(loginSource, udid, oaid, vaid, aaid);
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
                loginState = 0;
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
            this.postLoginRequest(loginSource, "", "", "", "");
        }
    }

    private void showLoginError(int errorType, int errorCode) {
        if (!TextUtils.isEmpty(this.encryptId)) {
            if (errorType == 0) {
                this.oaidState = 1;
            } else if (errorType == 4) {
                this.oaidState = 2;
            } else {
                this.oaidState = 3;
            }
            this.postLoginRequest(this.source, "", "", "", "");
            return;
        }
        final DialogHelper dialog = new DialogHelper(this.activity);
        dialog.show(2, new DialogListener() {
            @Override
            public void onConfirm() {
                super.onConfirm();
            }
        });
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

    private void postLoginRequest(int loginSource, String udid, String oaid, String vaid, String aaid) {
        HashMap<String, String> hashMap = new HashMap();
        hashMap.put("encryptId", this.encryptId);
        Context applicationContext = this.activity.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hashMap.put("udid", udid);
            hashMap.put("oaid", oaid);
            hashMap.put("vaid", vaid);
            hashMap.put("aaid", aaid);
            if (TextUtils.isEmpty(oaid)) {
                hashMap.put("oaidState", String.valueOf(this.oaidState));
            }
        } else {
            hashMap.put("serialNumber", DeviceInfo.getSerialNumber());
            AppState.imei = DeviceInfo.getImei(applicationContext);
            hashMap.put("imei", AppState.imei);
            hashMap.put("getIMEI", DeviceInfo.getDeviceId(applicationContext));
            hashMap.put("imsi", DeviceInfo.getImsi(applicationContext));
        }
        hashMap.put("mainUrlRouterName", "newHome");
        hashMap.put("token", DeviceInfo.getToken(applicationContext));
        hashMap.put("mac", DeviceInfo.getMacAddress(applicationContext));
        hashMap.put("versionName", AppUtils.getVersionName(applicationContext));
        hashMap.put("model", DeviceInfo.getModel());
        hashMap.put("channel", AppUtils.getChannel(applicationContext));
        hashMap.put("android_id", DeviceInfo.getAndroidId(applicationContext));
        hashMap.put("", DeviceInfo.getDeviceExtra(applicationContext));
        hashMap.put("", Build.VERSION.SDK_INT + "");
        hashMap.put("screen_size", DeviceInfo.getScreenInches(this.activity));
        hashMap.put("screen_resolution", AppState.screenHeight + "" + AppState.screenWidth);
        hashMap.put("sign", AppUtils.getAppSignature(applicationContext));
        hashMap.put("battery", loginSource + "");
        if (TextUtils.isEmpty(Build.MANUFACTURER)) {
            hashMap.put("manufacturer", "");
        } else {
            hashMap.put("manufacturer", Build.MANUFACTURER.toLowerCase());
        }
        if (applicationContext.getPackageName().equals("com.mianfei6.liuliang")) {
            hashMap.put("platform", "");
        } else if (applicationContext.getPackageName().equals("com.keyrun.taojin91")) {
            hashMap.put("platform", "");
        } else {
            hashMap.put("platform", applicationContext.getPackageName());
        }
        hashMap.put("isSsl", "1");
        if (!AppConstants.apiBaseUrl.startsWith("https")) {
            hashMap.put("isSsl", "0");
        }
        hashMap.put("", AppUtils2.getSystemProperty(""));
        hashMap.put("sdcard_path", AppPreferences.getInstance().getString(AppPreferences.ROOT_PATH_KEY, ""));
        HttpRequest.setLoginApi(AppConstants.apiBaseUrl + "login");
        RequestDispatcher.getInstance().request(this.activity, AppConstants.apiBaseUrl + "login",
                HttpRequest.buildParams(hashMap, "leeencry"), new
                LoginCallback(this, Objects.requireNonNull(this.activity)));
    }

    // Handles the parsed login response.
    public void onLoginResponse(tagLoginInfor log, Object obj) {
        if (log != null) {
            if (!SystemUtil.hasSdcard()) {
                this.showExitDialog();
            } else if (log.updateInfo == null || log.updateInfo.updateType != 0) {
                UidStore.saveUid(log.encryptId);
                AppState.loginInfo = log;
                AppState.pageRefreshSeconds = log.viewFreshTime;
                AppState.reviewProgressUrl = log.PUrl;
                AppState.closeDialogReasons = log.HomeKey;
                if (log.noticeBar == 1) {
                    NotificationHelper.getInstance().setEnabled(true);
                    if (log.statusBar == 1) {
                        NotificationHelper.getInstance().setOngoing(true);
                    }
                }
                this.markLoggedIn();
            } else {
                AppUpdater.getInstance().checkUpdate(this.activity, log.updateInfo, this.mode);
            }
        } else {
            Toaster.getInstance().show("", Toast.LENGTH_SHORT);
        }
    }

    private void showExitDialog() {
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

    private void markLoggedIn() {
        AppState.isLoggedIn = true;
        this.activity.clearVerifying();
    }


}

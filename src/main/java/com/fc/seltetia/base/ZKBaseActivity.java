/*
 * Base screen for the app. It keeps the shared static state: a stack of open screens (excluding
 * MainActivityNew), the current and main activity, and a session-reset guard. onCreate runs the
 * subclass hooks in the order initView, initData, initListener, and sets up the loading views and
 * status bar colour between them. The inner ApiCallback routes request errors. It shows toasts,
 * reports errors to the server, offers a throttled network-verify dialog, or finishes all stacked
 * screens and asks the main screen to log in again.
 */
package com.fc.seltetia.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.model.tagPicTaskDetaileInfo;
import com.fc.seltetia.redpack.LargeRedpackDialog;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.utils.AppUpdater;
import com.fc.seltetia.utils.AppUtils;
import com.fc.seltetia.utils.NotificationHelper;
import com.fc.seltetia.utils.PrefsHelper;
import com.fc.seltetia.utils.WebImageSaver;
import com.fc.seltetia.utils.ZKJsBridgeHelper;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.fc.seltetia.view.LoadingView;
import com.fc.seltetia.view.ViewWebNew;
import com.fc.seltetia.view.WebLoadingView;
import com.brasarel.cache.ImageLoader;
import com.brasarel.cache.ImageRequest;
import com.brasarel.cache.LoadCallback;
import com.brasarel.base.BaseActivity;
import com.brasarel.event.MessageCenter;
import com.brasarel.util.Toaster;
import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestCallback;
import com.brasarel.request.RequestDispatcher;
import com.lingku.apploadlib.apploader.AppLoader;
import com.lingku.apploadlib.log.LogUtil;
import com.tencent.smtt.sdk.WebView;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

public abstract class ZKBaseActivity extends BaseActivity {

    /**
     * Set in onCreate to the latest fully created screen; onDestroy does not reset it.
     * saveTopActivityName reads its class name.
     */
    public static ZKBaseActivity currentActivity;
    /**
     * Holds every created screen except MainActivityNew, so finishAllActivities never closes the
     * main screen.
     */
    private static Stack<ZKBaseActivity> activityStack = new Stack<>();
    /**
     * Static so one session reset covers all screens. onSessionExpired sets it, and only
     * clearVerifying clears it.
     */
    private static boolean verifying;

    private LoadingView loadingBar;
    private WebLoadingView loadingView;
    /**
     * Per-instance guard so a second network-verify dialog is not stacked on an open one.
     */
    private boolean verifyShowing;
    /**
     * Set when the verify dialog is confirmed and consumed by the next onResume.
     */
    private boolean needRefresh;
    private ViewWebNew webView;
    private WebImageSaver imageSaver;
    private ZKJsBridgeHelper jsBridgeHelper;

    /**
     * Assigned in MainActivityNew's onCreate; onSessionExpired calls onRelogin on it.
     */
    public static ZKBaseActivity mainActivity;

    /**
     * Read in onCreate, so a subclass must call setMemoryCheckEnabled(false) before super.onCreate
     * to skip the logged-out check.
     */
    private boolean memoryCheckEnabled = true;

    protected abstract void initData(Bundle savedInstanceState);
    protected abstract void initView();
    protected abstract void initListener();

    public abstract void setNeedReload(boolean reload);

    public abstract void onBack();

    public void onWeChatIconLoaded(Bitmap bitmap) {}

    public void onJeImageLoaded(Bitmap bitmap) {}

    public void onTopTextChanged(String text) {}

    public void onLocaleChanged(){}

    public void onPermissionsGranted() {}

    public void onExitApp() {}

    public void onPermissionSettingsOpened() {}

    public void onRefreshInterval(int seconds) {}

    public void onPageLoaded(boolean success, String url) {}

    public void onLoginFailed() {}

    public void onPageStop() {}

    public void onShowDownloadButton() {}

    public void onNoLargeData() {}

    public void onRelogin() {}

    /**
     * After this, the next -999 error can trigger a session reset again.
     */
    public void clearVerifying() {
        verifying = false;
    }

    public void setMemoryCheckEnabled(boolean flag) {
        memoryCheckEnabled = flag;
    }

    /**
     * When this finishes early, none of the set-up below runs. loadingBar and loadingView stay
     * null, and the screen is neither stacked nor made current.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String simpleName = getClass().getSimpleName();
        LogUtil.log("ZKBaseActivity", "oncreate:" + simpleName);
        // Activities restored after the in-memory state was lost are closed right away
        if (memoryCheckEnabled && !AppState.isLoggedIn && !simpleName.equals("MainActivityNew")) {
            LogUtil.log("ZKBaseActivity", "memory data has cleared," + simpleName + " finish()");
            finish();
        } else {
            // MainActivityNew is kept out of the stack and stored in mainActivity instead.
            if (!simpleName.equals("MainActivityNew")) {
                if (activityStack != null && !activityStack.contains(this)) {
                    activityStack.add(this);
                }
            } else {
                mainActivity = this;
            }
            currentActivity = this;
            loadingBar = new LoadingView(this);
            loadingView = new WebLoadingView(this);
            initView();
            // Runs after initView, so the window flags change once the content is set, and before
            // setStatusBarColor so the colour is drawn.
            drawStatusBarBackground();
            initData(savedInstanceState);
            if (simpleName.equals("MainActivityNew")) {
                setStatusBarColor(Color.parseColor("#fafafa"));
            } else if (AppState.titleBarColor == 0) {
                setStatusBarColor(Color.parseColor("#464664"));
            } else {
                setStatusBarColor(AppState.titleBarColor);
            }
            initListener();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        NotificationHelper.getInstance().cancelNotification();
        // Set only by confirming the network-verify dialog. It is cleared even when
        // refreshAfterResume() does nothing, so a refresh skipped while logged in is dropped, not
        // deferred.
        if (this.needRefresh) {
            refreshAfterResume();
            this.needRefresh = false;
        }
        if (this.jsBridgeHelper != null) {
            this.jsBridgeHelper.checkPendingShare();
        }
    }

    public void refreshAfterResume() {
        if (!AppState.isLoggedIn) {
            // Only acts when logged out: it closes every stacked screen, then calls this screen's
            // onRelogin hook (empty by default).
            finishAllActivities();
            onRelogin();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!getClass().getSimpleName().equals("MainActivityNew")) {
            if (activityStack != null && activityStack.contains(this)) {
                activityStack.remove(this);
            }
            // The "nonWifiDown" preference defaults to true, so AppLoader.cleanUp runs when the
            // key is absent; the main screen never triggers it.
            if (PrefsHelper.getInstance().getBoolean("nonWifiDown", true)) {
                AppLoader.cleanUp();
            }
        }
        // Guarded because loadingBar is null when onCreate finished early.
        if (this.loadingBar != null) {
            this.loadingBar.hide();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The JS bridge sees the result before the superclass. It only gets it once
        // share() has created the bridge.
        if (this.jsBridgeHelper != null) {
            this.jsBridgeHelper.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void finishAllActivities() {
        while (true) {
            if (activityStack != null && !activityStack.isEmpty()) {
                // finish() does not destroy at once, so onDestroy would remove the entry too late.
                // removeAndFinish removes it first, or this loop would never end.
                removeAndFinish(activityStack.lastElement());
            } else {
                return;
            }
        }
    }

    private void removeAndFinish(BaseActivity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            activity.finish();
        }
    }

    private void drawStatusBarBackground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            // Makes the window draw the status bar itself and drops translucency, so the colour
            // from setStatusBarColor shows; below API 23 nothing changes.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(color);
            // Dark status bar icons on light backgrounds
            if (isLightColor(color)) {
                // Example: #fafafa has 250 in every channel, so icons turn dark; #464664 has red
                // 70, so the flags are reset to 0. That reset also clears any other system UI
                // flags.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(0);
            }
        }
    }

    public boolean isActivityStackEmpty() {
        // The stack is created statically, so in practice this checks for emptiness.
        return activityStack == null || activityStack.size() <= 0;
    }

    public boolean isLoading() {
        if (this.loadingView == null) {
            return false;
        }
        // Reports the loading view's cancelable state rather than whether it is showing. It is
        // false before onCreate has made the view.
        return this.loadingView.isCancelable();
    }

    public void setLoading(boolean blockTouch, boolean cancelable) {
        if (this.loadingView != null) {
            this.loadingView.show(blockTouch, cancelable);
        }
    }

    public void hideLoading() {
        if (this.loadingView != null) {
            this.loadingView.hide();
        }
    }

    public void loadBgImage(final boolean showRedpack) {
        // Only runs when large red-pack info exists with JeTime above 0. Load failures are
        // ignored, and the red-pack request needs both a loaded BgImg and showRedpack.
        if (AppState.largeHbInfo != null && AppState.largeHbInfo.JeTime > 0) {
            ImageLoader.getInstance().load(new ImageRequest(AppState.largeHbInfo.BgImg, 0, 0, 0, 0), new LoadCallback() {
                @Override
                public void onLoadProgress(ImageRequest request, int percent) {
                }

                @Override
                public void onImageLoaded(ImageRequest request, Bitmap bitmap) {
                    if (showRedpack) {
                        ZKBaseActivity.this.requestDailyRedPack(bitmap);
                    }
                }

                @Override
                public void onLoadFailed(ImageRequest request, int errorCode) {
                }
            });
        }
    }

    public void loadJeImage() {
        if (AppState.largeHbInfo != null && AppState.largeHbInfo.JeTime > 0) {
            // Same guard as loadBgImage, but loads Pic and hands the bitmap to the onJeImageLoaded
            // hook.
            ImageLoader.getInstance().load(new ImageRequest(AppState.largeHbInfo.Pic, 0, 0, 0, 0), new LoadCallback() {
                @Override
                public void onLoadProgress(ImageRequest request, int percent) {
                }

                @Override
                public void onImageLoaded(ImageRequest request, Bitmap bitmap) {
                    ZKBaseActivity.this.onJeImageLoaded(bitmap);
                }

                @Override
                public void onLoadFailed(ImageRequest request, int errorCode) {
                }
            });
        }
    }

    public void requestDailyRedPack(final Bitmap bitmap) {
        // No extra parameters are sent. A missing Flag counts as 0, and then no dialog is built.
        RequestDispatcher.getInstance().request(this, AppConstants.apiBaseUrl + "je/daily_redpack", HttpRequest.buildParams(null, "leeencry"), new ApiCallback() {
            @Override
            public void onSuccess(Object js) {
                int flag = ((JSONObject) js).optInt("Flag", 0);
                if (flag != 0) {
                    LargeRedpackDialog dialog = new LargeRedpackDialog(ZKBaseActivity.this);
                    dialog.setImage(bitmap);
                    dialog.updateButton(flag);
                }
            }

            @Override
            public void onError(int errorCode, String error, HttpRequest request) {
                // The base onError never toasts code 51, so this network toast is the only message
                // for it.
                super.onError(errorCode, error, request);
                if (errorCode == 51) {
                    Toaster.getInstance().show("网络异常，请稍后重试", Toast.LENGTH_SHORT);
                }
            }
        });
    }

    public void loadWeChatIcon() {
        // When weChatService is null no hook is called at all. When isShow is not 1, the hook gets
        // null, so a subclass can hide the icon.
        if (AppState.weChatService != null) {
            if (AppState.weChatService.isShow == 1) {
                ImageLoader.getInstance().load(new ImageRequest(AppState.weChatService.iconUrl, 0, 0, 0, 0), new LoadCallback() {
                    @Override
                    public void onLoadProgress(ImageRequest request, int percent) {
                    }

                    @Override
                    public void onImageLoaded(ImageRequest request, Bitmap bitmap) {
                        ZKBaseActivity.this.onWeChatIconLoaded(bitmap);
                    }

                    @Override
                    public void onLoadFailed(ImageRequest request, int errorCode) {
                    }
                });
            } else {
                onWeChatIconLoaded(null);
            }
        }
    }

    public boolean matchesDeviceVersion(List<tagPicTaskDetaileInfo.TagModelVersion> versions) {
        // Both tests are prefix matches, with the model compared case-insensitively. Example:
        // model "SM-G" and version "10" match Build.MODEL "SM-G9730" on release "10"; version "1"
        // would also match release "11". A null or empty list gives false.
        if (versions != null && versions.size() > 0) {
            for (tagPicTaskDetaileInfo.TagModelVersion ver : versions) {
                String model = Build.MODEL.toLowerCase(Locale.getDefault());
                String system = Build.VERSION.RELEASE;
                if (model.startsWith(ver.model.toLowerCase(Locale.getDefault())) && system.startsWith(ver.version)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void reportError(String api, String errorResult, int type) {
        Map<String, String> params = new HashMap<>();
        params.put("api", api);
        // The time is sent in whole seconds.
        params.put("time", "" + (System.currentTimeMillis() / 1000));
        params.put("errorResult", errorResult);
        params.put("type", type + "");
        // The callback overrides onError without calling super. An error on this request therefore
        // shows no toast and does not call reportError again.
        RequestDispatcher.getInstance().request(null, AppConstants.apiBaseUrl + "log/error_data", HttpRequest.buildParams(params, "leeencry"), new ApiCallback() {
            @Override
            public void onSuccess(Object js) {
            }

            @Override
            public void onError(int errorCode, String error, HttpRequest request) {
            }
        });
    }

    private void showNetVerifyDialog() {
        // On confirm, the time in seconds is stored as "netVerify" for onLoginExpired's throttle,
        // and the browser is opened. needRefresh is set so onResume re-checks login on return.
        // Cancel only dismisses.
        if (!this.verifyShowing) {
            this.verifyShowing = true;
            final DialogHelper dialogHelper = new DialogHelper(this);
            dialogHelper.show(2, new DialogListener() {
                @Override
                public void onConfirm() {
                    dialogHelper.dismiss();
                    PrefsHelper.getInstance().putString("netVerify", "" + (System.currentTimeMillis() / 1000));
                    ZKBaseActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.earnapp.example/")));
                    ZKBaseActivity.this.needRefresh = true;
                    ZKBaseActivity.this.verifyShowing = false;
                }

                @Override
                public void onCancel() {
                    dialogHelper.dismiss();
                    ZKBaseActivity.this.verifyShowing = false;
                }
            });
            dialogHelper.showNetVerify();
            dialogHelper.showDialog();
        }
    }

    public void setWebView(ViewWebNew web) {
        this.webView = web;
    }

    public void pauseWebView() {
        // Both web calls do nothing until setWebView has been called.
        if (this.webView != null) {
            this.webView.callUserBack();
        }
    }

    public void resumeWebView() {
        if (this.webView != null) {
            this.webView.callRefresh();
        }
    }

    public static void saveTopActivityName() {
        if (currentActivity != null) {
            // Stores only the simple class name under "topAtyName".
            PrefsHelper.getInstance().putString("topAtyName", currentActivity.getClass().getSimpleName());
        }
    }

    /**
     * Clears the entry started by showLoadingBar() with the same tag, as giveUpTask() does with
     * "giveup".
     */
    public void hideLoadingBar(String tag) {
        // Needs onCreate to have run fully; loadingBar is null otherwise.
        this.loadingBar.hideByTag(tag);
    }

    public void dismissProgress() {
        this.loadingBar.hide();
    }

    public void showProgress() {
        this.loadingBar.show();
    }

    public void setLoadingProgress(int percent) {
        this.loadingBar.setProgress(percent);
    }

    public void showLoadingBar(String tag, int stage) {
        // giveUpTask calls this with tag "giveup" and stage 1.
        this.loadingBar.startLoading(tag, stage);
    }

    public void checkForUpdate() {
        if (AppState.loginInfo == null || AppState.loginInfo.updateInfo == null) {
            // No update info from login means the user is simply told there is no newer version.
            Toaster.getInstance().show("已是最新版本", Toast.LENGTH_SHORT);
        } else {
            AppUpdater.getInstance().checkUpdate(this, AppState.loginInfo.updateInfo, 3);
        }
    }

    public void share(String data, com.tbs.jsbridge.CallBackFunction response) {
        // The bridge is created on the first share and reused. From then on, onActivityResult and
        // onResume's pending-share check reach it.
        if (this.jsBridgeHelper == null) {
            this.jsBridgeHelper = new ZKJsBridgeHelper(this);
        }
        this.jsBridgeHelper.share(data, response);
    }

    public void pushJump(String data) {
        if (this.webView != null) {
            this.webView.pushJump(data);
        }
    }

    public void confirmGiveUp(final String taskId) {
        final DialogHelper dialogHelper = new DialogHelper(this);
        // Left button gives the task up; right button only closes the dialog.
        dialogHelper.show(1, new DialogListener() {
            @Override
            public void onLeftClick() {
                super.onLeftClick();
                dialogHelper.dismiss();
                ZKBaseActivity.this.giveUpTask(taskId);
            }

            @Override
            public void onRightClick() {
                super.onRightClick();
                dialogHelper.dismiss();
            }
        });
        dialogHelper.showAbandonTask(false, false);
        dialogHelper.showDialog();
    }

    private void giveUpTask(final String taskId) {
        showLoadingBar("giveup", 1);
        Map<String, String> params = new HashMap<>();
        params.put("id", taskId);
        params.put("type", "3");
        // The task id is sent with type "3". On success the bar is cleared, message 7 carries the
        // task id, and this screen closes.
        RequestDispatcher.getInstance().request(this, AppConstants.apiBaseUrl + "giveup", HttpRequest.buildParams(params, "leeencry"), new ApiCallback() {
            @Override
            public void onSuccess(Object js) {
                ZKBaseActivity.this.hideLoadingBar("giveup");
                MessageCenter.getInstance().post(7, 3, 0, taskId);
                ActivityNavigator.finishActivity(ZKBaseActivity.this);
            }

            @Override
            public void onError(int errorCode, String error, HttpRequest request) {
                super.onError(errorCode, error, request);
                ZKBaseActivity.this.hideLoadingBar("giveup");
                // Code 51 offers a retry of the same request; -1 posts message 9 and closes the
                // screen. Other codes leave the screen open after the base handling.
                if (errorCode == 51) {
                    AppUtils.showNetRetryDialog("giveup", 1, ZKBaseActivity.this, request);
                } else if (errorCode == -1) {
                    MessageCenter.getInstance().post(9, 3, 0, taskId);
                    ActivityNavigator.finishActivity(ZKBaseActivity.this);
                }
            }
        });
    }

    public boolean handleHitTest(WebView.HitTestResult result) {
        // The image saver is created on first use and kept for later hit tests.
        if (this.imageSaver == null) {
            this.imageSaver = new WebImageSaver(this);
        }
        return this.imageSaver.handleHitTest(result);
    }

    public static boolean isLightColor(int color) {
        // Each channel must be at least 187 for the colour to count as light.
        return Color.blue(color) >= 187 && Color.green(color) >= 187 && Color.red(color) >= 187;
    }

    /**
     * Inner and non-static, so handlers can reach this screen.
     */
    public abstract class ApiCallback implements RequestCallback {
        public ApiCallback() {
        }

        @Override
        public void onError(int errorCode, String error, HttpRequest request) {
            // -999 skips reporting and toasting. Code 53 reports the raw result with type 1 before
            // toasting. Codes 51 and -3, and empty messages, never toast.
            if (errorCode == -999) {
                onSessionExpired();
                return;
            }
            if (errorCode == 53) {
                ZKBaseActivity.this.reportError(request.api, request.rawResult, 1);
            }
            if (errorCode != 51 && errorCode != -3 && !TextUtils.isEmpty(error)) {
                Toaster.getInstance().show(error, Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void onLoginExpired() {
            // Missing value reads as "0", so the first expiry always asks.
            long netVerify = Long.parseLong(PrefsHelper.getInstance().getString("netVerify", "0"));
            // Ask again at most every 30 minutes
            if (netVerify == 0 || (System.currentTimeMillis() / 1000) - netVerify > 1800) {
                ZKBaseActivity.this.showNetVerifyDialog();
            }
        }

        public void onSessionExpired() {
            // Only the first -999 across all screens acts until clearVerifying runs. mainActivity
            // must already be set by MainActivityNew's onCreate.
            if (!ZKBaseActivity.verifying) {
                ZKBaseActivity.verifying = true;
                ZKBaseActivity.this.finishAllActivities();
                ZKBaseActivity.mainActivity.onRelogin();
            }
        }
    }
}

/*
 * Shows one large task's web page with a single action button whose label, look and click action
 * follow the state of the task's app. initView parses the intent's "data" JSON into url and
 * taskInfo. initListener checks taskInfo and calls setUpTask, which loads the page and wires the
 * button. When the page calls onShowDownloadButton, the content appears and startDownload
 * registers a DownloadTask for downType 1 or sets the label from the installed state. After that,
 * AppLoader callbacks update the label, progress bar and clickability, and onBack pauses any
 * downType 1 download, stops LargeTaskManager and finishes.
 */
package com.fc.seltetia.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKApplication;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.model.tagJsJump;
import com.fc.seltetia.model.tagLargeTaskDetaileInfo;
import com.fc.seltetia.redpack.LargeTaskManager;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.utils.AppUtils;
import com.fc.seltetia.utils.JsonParser;
import com.fc.seltetia.permission.PermissionHelper;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.fc.seltetia.view.ViewWebNew;
import com.brasarel.event.MessageCenter;
import com.brasarel.util.DeviceInfo;
import com.brasarel.util.SystemUtil;
import com.brasarel.util.Toaster;
import com.lingku.apploadlib.apploader.AppLoader;
import com.lingku.apploadlib.apploader.listener.DownloadError;
import com.lingku.apploadlib.apploader.listener.DownloadListener;
import com.lingku.apploadlib.apploader.task.DownloadTask;
import com.lingku.apploadlib.log.LogUtil;
import com.lingku.apploadlib.util.PackageUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * Detail screen for a large task. It shows the task page in a web view and drives one button,
 * statusText, from AppLoader callbacks. The activity registers as a download listener in initData
 * and unregisters only in onBack.
 */
public class LargeTaskDetailActivity extends ZKBaseActivity implements DownloadListener {

    private ProgressBar downProgressBar;
    private TextView statusText;
    private String url;
    private RelativeLayout contentLayout;
    private Handler handler;
    /**
     * Set when the user confirms the permission dialog and leaves for app settings. It makes
     * onRestart skip its refresh and makes onResume schedule one device-id check.
     */
    private boolean permissionRequested;
    /**
     * Holds "1" when setUpTask saw network type 1. autoClickIfPending consumes it by setting "0",
     * so at most one automatic click happens per screen.
     */
    private String pendingAutoClick;
    /**
     * Stays null when the intent has no parsable data; initListener then closes the screen before
     * setUpTask can run.
     */
    private tagLargeTaskDetaileInfo taskInfo;
    private ViewWebNew webView;

    @Override
    protected void initView() {
        // Any parse failure is swallowed and leaves url and taskInfo null. A null jmpData or
        // jmpData.data throws NullPointerException inside the try, so it ends the same way, with
        // the error toast in initListener.
        if (this.getIntent() != null) {
            String dataStr = this.getIntent().getStringExtra("data");
            if (!TextUtils.isEmpty(dataStr)) {
                try {
                    JSONObject obj = new JSONObject(dataStr);
                    tagJsJump jmpData = JsonParser.fromJson(obj, tagJsJump.class);
                    this.url = jmpData.data.url;
                    this.taskInfo = jmpData.data.largeTask;
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_largetask_detail_info);
        this.downProgressBar = (ProgressBar) this.findViewById(R.id.downProgress);
        this.statusText = (TextView) this.findViewById(R.id.downStatus);
        this.webView = (ViewWebNew) this.findViewById(R.id.viewWeb);
        this.contentLayout = (RelativeLayout) this.findViewById(R.id.rl);
        // The content stays hidden until the page asks for the download button (onShowDownloadButton),
        // which is also the only place that starts the download flow.
        this.contentLayout.setVisibility(View.INVISIBLE);
        AppLoader.addListener(this);
    }

    @Override
    protected void initListener() {
        // The handler is created here, so the delayed posts in onResume and autoClickIfPending
        // rely on initListener having run first.
        this.handler = new Handler();
        // apkUrl, appId and appPackage are all required. If any is empty, an error toast is shown
        // and onBack finishes the screen.
        if ((this.taskInfo == null) || TextUtils.isEmpty(this.taskInfo.apkUrl) || TextUtils.isEmpty(this.taskInfo.appId)
                || TextUtils.isEmpty(this.taskInfo.appPackage)) {
            Toaster.getInstance().showRes(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
            this.onBack();
        } else {
            // setUpTask uses webView and statusText, which initData looks up, so initData must
            // have run before this point.
            this.setUpTask();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On a return from settings, onResume runs its own device-id check, so the refresh here is
        // skipped.
        if (this.permissionRequested) {
            return;
        }
        // A disabled task keeps the gray, unclickable button that setUpTask gave it, so it gets no
        // refresh.
        if ((this.taskInfo != null) && (this.taskInfo.Disabled != 1)) {
            this.refreshButtonState();
            this.webView.callRefresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before posting, so each settings visit is followed by at most one
        // check. If a device id is readable after 300 ms, the screen is closed through onBack
        // and event 15 is posted; otherwise it stays open.
        if (this.permissionRequested) {
            this.permissionRequested = false;
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(DeviceInfo.getDeviceId(LargeTaskDetailActivity.this.getApplicationContext()))) {
                        LargeTaskDetailActivity.this.onBack();
                        MessageCenter.getInstance().post(15, 0, 0, null);
                    }
                }
            }, 300L);
        }
    }

    private void refreshButtonState() {
        // For downType 1 this sets no label itself; it only asks AppLoader.refreshState about
        // apkUrl, and the label changes through the listener callbacks. Any other downType is
        // decided here from whether appPackage is installed.
        if (this.taskInfo.downType == 1) {
            AppLoader.refreshState(this.taskInfo.apkUrl);
        } else if (PackageUtil.isInstalled(this.taskInfo.appPackage)) {
            this.statusText.setText("打开试玩");
            this.setButtonEnabled(true);
        } else {
            this.statusText.setText("下载");
            this.setButtonEnabled(true);
        }
    }

    /**
     * No transfer begins here. For downType 1 it registers the task with AppLoader and sets a
     * default label; AppLoader.startDownload is reached only through the button's click handler,
     * either a real tap or the auto-click.
     */
    private void startDownload() {
        if (this.taskInfo.downType == 1) {
            DownloadTask task = new DownloadTask(this.taskInfo.apkUrl).setAppId(this.taskInfo.appId).setPackageName(this.taskInfo.appPackage);
            // fileUniqueVal is passed on only when fileUniqueOpen is 1 and the list has at least
            // one entry. A null or empty list leaves the task without unique values.
            if ((this.taskInfo.fileUniqueOpen == 1) && (this.taskInfo.fileUniqueVal != null) && (this.taskInfo.fileUniqueVal.size() > 0)) {
                task.setFileUniqueValues(this.taskInfo.fileUniqueVal);
            }
            // The default label is set before addTask and refreshState, so any callback they cause
            // overwrites it.
            this.statusText.setText("下载");
            this.setButtonEnabled(true);
            AppLoader.addTask(task);
            AppLoader.refreshState(this.taskInfo.apkUrl);
            int status = AppLoader.getState(this.taskInfo.apkUrl);
            // The auto-click fires only from a state where a click would (re)start the download.
            // For downloaded, installed or old-version states the user has to tap.
            if ((status == AppLoader.STATE_NONE) || (status == AppLoader.STATE_PAUSED)) {
                this.autoClickIfPending();
            }
        } else if (PackageUtil.isInstalled(this.taskInfo.appPackage)) {
            this.statusText.setText("打开试玩");
            this.setButtonEnabled(true);
        } else {
            this.statusText.setText("下载");
            this.setButtonEnabled(true);
        }
    }

    @Override
    public void onShowDownloadButton() {
        // The visibility check makes this act once. A second call from the page finds the layout
        // visible and does nothing, so startDownload and the auto-click are not repeated.
        if (this.contentLayout.getVisibility() != View.VISIBLE) {
            this.contentLayout.setVisibility(View.VISIBLE);
            if ((this.taskInfo != null) && (this.taskInfo.Disabled != 1)) {
                this.startDownload();
            }
        }
    }

    private boolean hasPhoneStatePermission() {
        // From API 29 on, no check is made. Below that, permission counts as granted only when
        // AppState.imei is non-empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        return !TextUtils.isEmpty(AppState.imei);
    }

    private void showPermissionDialog() {
        final DialogHelper dialog = new DialogHelper(this);
        dialog.show(2, new DialogListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                // Set before leaving for settings, so that onRestart skips its refresh and
                // onResume schedules the device-id check on return.
                LargeTaskDetailActivity.this.permissionRequested = true;
                PermissionHelper.openAppSettings(LargeTaskDetailActivity.this.getApplicationContext());
            }

            @Override
            public void onCancel() {
                // Cancel only closes the dialog. While AppState.imei stays empty, the next tap
                // shows the dialog again.
                dialog.dismiss();
            }
        });
        dialog.setTitle("《获取手机信息》权限未开启，无法完成巨额任务，请先开启后，重新启动赚客APP，即可参与任务！（如不知道如何开启，请联系在线客服寻求协助）");
        dialog.setContent("");
        dialog.setCancelable(true);
        dialog.setButtonText("好的，前去开启");
        dialog.setButtonTextColor(Color.parseColor("#6447b5"));
        dialog.setCancelableOnTouchOutside(false);
        dialog.showDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the foreground service that setUpTask starts when appName is
        // non-empty.
        AppUtils.stopFrontService(this);
        // The listener is removed here as well as in onBack, so an activity finished by any other
        // route also stops receiving AppLoader callbacks.
        AppLoader.removeListener(this);
    }

    protected void setUpTask() {
        if (!TextUtils.isEmpty(this.taskInfo.appName)) {
            AppUtils.startFrontService(this, 1, this.taskInfo.appName);
        }

        // Network type 1 arms a single automatic click for when the button is first shown. Other
        // types leave pendingAutoClick null, so the user must tap.
        if (SystemUtil.getNetworkType(this) == 1) {
            this.pendingAutoClick = "1";
        }

        // The page loads before the Disabled check, so a disabled task still shows its page.
        this.webView.loadUrl(this, this.url, 3);
        // A disabled task gets no click listener at all, and onRestart and onShowDownloadButton
        // skip it, so this gray label stays for the life of the screen.
        if (this.taskInfo.Disabled == 1) {
            this.statusText.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            this.statusText.setClickable(false);
            this.statusText.setText("暂时无法体验");
        } else {
            this.statusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.downStatus) {
                        int status;
                        // For store downloads only the installed state is known: 8 installed, 0 not installed
                        if (LargeTaskDetailActivity.this.taskInfo.downType == 2) {
                            status = PackageUtil.isInstalled(LargeTaskDetailActivity.this.taskInfo.appPackage) ? AppLoader.STATE_INSTALLED : AppLoader.STATE_NONE;
                        } else {
                            status = AppLoader.getState(LargeTaskDetailActivity.this.taskInfo.apkUrl);
                        }
                        LogUtil.debug("tag", "status==" + status);
                        // Installed opens the app, old version starts an uninstall, and downloaded
                        // starts the install; each returns. Paused and none fall through, and any
                        // other state is ignored by returning.
                        if (status != AppLoader.STATE_NONE) {
                            if (status == AppLoader.STATE_INSTALLED) {
                                AppUtils.reportTypedStatus(5, 4, LargeTaskDetailActivity.this.taskInfo.appId);
                                PackageUtil.openApp(LargeTaskDetailActivity.this, LargeTaskDetailActivity.this.taskInfo.appPackage);

                                // LargeTaskManager is configured with JeTime and started for
                                // appPackage only when largeHbInfo exists and JeTime is above
                                // zero. Otherwise the app is just opened. onBack stops the manager
                                // again.
                                if (AppState.largeHbInfo != null && AppState.largeHbInfo.JeTime > 0) {
                                    AppState.currentAppPackage = LargeTaskDetailActivity.this.taskInfo.appPackage;
                                    ZKApplication.getInstance().markBackground();
                                    LargeTaskManager.getInstance().setConfig(true, AppState.largeHbInfo.JeTime);
                                    LargeTaskManager.getInstance().start(LargeTaskDetailActivity.this.getApplicationContext(), LargeTaskDetailActivity.this.taskInfo.appPackage);
                                }

                                return;
                            } else if (status == AppLoader.STATE_OLD_VERSION) {
                                PackageUtil.uninstall(LargeTaskDetailActivity.this, LargeTaskDetailActivity.this.taskInfo.appPackage);
                                return;
                            } else if (status != AppLoader.STATE_PAUSED) {
                                if (status != AppLoader.STATE_DOWNLOADED) {
                                    return;
                                }

                                AppLoader.install(LargeTaskDetailActivity.this.taskInfo.apkUrl);
                                return;
                            }
                        }

                        // Status 0 and 5 fall through to (re)start the download
                        if (!LargeTaskDetailActivity.this.hasPhoneStatePermission()) {
                            LargeTaskDetailActivity.this.showPermissionDialog();
                        } else {
                            if (LargeTaskDetailActivity.this.taskInfo.downType == 1) {
                                AppLoader.startDownload(LargeTaskDetailActivity.this.taskInfo.apkUrl);
                                if (LargeTaskDetailActivity.this.downProgressBar.getVisibility() != View.VISIBLE) {
                                    LargeTaskDetailActivity.this.downProgressBar.setVisibility(View.VISIBLE);
                                }

                                // While a downType 1 download runs, the button cannot be clicked
                                // and has no background. onDownloadPaused, onDownloadComplete and
                                // onReadyToOpen restore it through setButtonEnabled(true).
                                LargeTaskDetailActivity.this.statusText.setClickable(false);
                                LargeTaskDetailActivity.this.statusText.setBackgroundResource(0);
                            } else if (LargeTaskDetailActivity.this.taskInfo.downType == 2) {
                                try {
                                    // downType 2 hands apkUrl to whichever activity handles
                                    // ACTION_VIEW. If none does, startActivity throws and the
                                    // exception is only printed.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LargeTaskDetailActivity.this.taskInfo.apkUrl));
                                    LargeTaskDetailActivity.this.startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        if (this.webView != null) {
            // super.onBackPressed is not called, so Back never finishes the activity here; it only
            // notifies the page through callUserBack.
            this.webView.callUserBack();
        }
    }

    @Override
    public void onBack() {
        AppLoader.removeListener(this);
        // A downType 1 download is always paused on leaving. The toast appears only when the state
        // was DOWNLOADING at that moment.
        if ((this.taskInfo != null) && (this.taskInfo.downType == 1)) {
            if (AppLoader.getState(this.taskInfo.apkUrl) == AppLoader.STATE_DOWNLOADING) {
                Toaster.getInstance().show("已暂停任务下载", Toast.LENGTH_SHORT);
            }
            AppLoader.pauseDownload(this.taskInfo.apkUrl);
        }
        LargeTaskManager.getInstance().stop();
        ActivityNavigator.finishActivity(this);
    }

    /**
     * The red selector marks the button as clickable and the gray shape marks it as unclickable;
     * the two are always switched together with clickability.
     */
    private void setButtonEnabled(boolean enable) {
        if (enable) {
            this.statusText.setBackgroundResource(R.drawable.selector_shape_red);
            this.statusText.setClickable(true);
        } else {
            this.statusText.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            this.statusText.setClickable(false);
        }
    }

    private void autoClickIfPending() {
        // The value is set to "0" before posting, so a second call finds nothing pending.
        // performClick runs the same onClick path as a user tap, including the permission check,
        // 200 ms after startDownload has returned.
        if (!TextUtils.isEmpty(this.pendingAutoClick) && this.pendingAutoClick.equals("1")) {
            this.pendingAutoClick = "0";
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LargeTaskDetailActivity.this.statusText.performClick();
                }
            }, 200L);
        }

    }

    @Override
    public void onProgress(DownloadTask baseDownload, long fileSize, long downloadSize) {
        // The percent drives the progress bar, and the formatted sizes replace the label, so the
        // label shows progress text for the whole download.
        int percent = AppUtils.calcDownloadPercent(fileSize, downloadSize);
        this.statusText.setText(AppUtils.formatDownloadProgress(fileSize, downloadSize));
        this.downProgressBar.setProgress(percent);
    }

    @Override
    public void onDownloadStart(DownloadTask baseDownload) {
        AppUtils.reportTypedStatus(5, 1, baseDownload.getAppId());
    }

    @Override
    public void onDownloadPaused(DownloadTask baseDownload) {
        this.statusText.setText("下载");
        this.downProgressBar.setVisibility(View.INVISIBLE);
        this.setButtonEnabled(true);
    }

    @Override
    public void onDownloadComplete(DownloadTask baseDownload) {
        AppUtils.reportTypedStatus(5, 2, baseDownload.getAppId());
        this.downProgressBar.setVisibility(View.INVISIBLE);
        this.statusText.setText("安装");
        this.setButtonEnabled(true);
    }

    @Override
    public void onInstalling(DownloadTask baseDownload) {
        this.downProgressBar.setVisibility(View.INVISIBLE);
        this.statusText.setText("安装中");
        // The button keeps the red background but cannot be clicked, so taps are ignored until a
        // later callback re-enables it.
        this.statusText.setClickable(false);
        this.statusText.setBackgroundResource(R.drawable.selector_shape_red);
    }

    @Override
    public void onError(DownloadTask baseDownload, DownloadError baseError) {
        AppUtils.handleDownloadError(this, baseDownload, baseError);
    }

    @Override
    public void setNeedReload(boolean reload) {
    }

    @Override
    public void onInstalled(DownloadTask baseDownload, String packageName) {
        // The report is sent only when the installed package is this task's appPackage. The APK
        // cleanup runs whenever AppLoader has a record for baseDownload, using that record's
        // directory and file name joined by File.separator; with no record, nothing is deleted.
        if (!TextUtils.isEmpty(packageName) && (this.taskInfo != null)) {
            if (packageName.equals(this.taskInfo.appPackage)) {
                AppUtils.reportTypedStatus(5, 3, baseDownload.getAppId());
            }

            DownloadTask match = AppLoader.getRecord(baseDownload);
            if (match != null) {
                AppUtils.deleteApkAfterInstall(this.taskInfo.appName, this.taskInfo.appPackage, match.getFileInfo().getDirectory() + File.separator + match.getFileInfo().getFileName());
            }
        }
    }

    @Override
    public void onReadyToOpen(DownloadTask baseDownload) {
        this.statusText.setText("打开试玩");
        this.setButtonEnabled(true);
    }

    @Override
    public void onWaiting(DownloadTask baseDownload) {
        this.statusText.setText("加载中...");
        this.setButtonEnabled(false);
    }

    @Override
    public void onOldVersionFound(DownloadTask baseDownload) {
        // A tap in this state reaches the STATE_OLD_VERSION branch of the click handler, which
        // starts the uninstall of appPackage.
        this.statusText.setText("点击卸载旧版本");
        this.setButtonEnabled(true);
    }
}

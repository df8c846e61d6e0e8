/*
 * Shows the details of a sign-in task and drives the download, install and open steps for the
 * task's app. initView reads the intent extras. initData builds the views and registers for
 * AppLoader and MessageCenter callbacks. initListener requests "shendu/info", and on success
 * bindTaskInfo fills the screen and registers the download keyed by UrlDownload. From then on,
 * AppLoader callbacks relabel the single status button, and its click listener acts on the current
 * AppLoader state. Returning to the screen, or a MessageCenter event of type 2/num 2, checks
 * MonitorAppMgr for a finished record. Giving up or finishing removes the listeners, the download
 * and the monitored record before closing.
 */
package com.fc.seltetia.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKApplication;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.dotask.DoTaskRecord;
import com.fc.seltetia.dotask.MonitorAppMgr;
import com.fc.seltetia.model.tagSignTaskDetailInfo;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.utils.AppUtils;
import com.fc.seltetia.utils.JsonParser;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.fc.seltetia.view.ToastManager;
import com.fc.seltetia.view.ViewSignItem;
import com.fc.seltetia.view.ViewTitle;
import com.brasarel.cache.ImageLoader;
import com.brasarel.cache.ImageRequest;
import com.brasarel.cache.LoadCallback;
import com.brasarel.event.MessageCenter;
import com.brasarel.event.EventListener;
import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestDispatcher;
import com.brasarel.util.SystemUtil;
import com.brasarel.util.Toaster;
import com.lingku.apploadlib.apploader.AppLoader;
import com.lingku.apploadlib.apploader.listener.DownloadError;
import com.lingku.apploadlib.apploader.listener.DownloadListener;
import com.lingku.apploadlib.apploader.task.DownloadTask;
import com.lingku.apploadlib.util.PackageUtil;
import com.lingku.apploadlib.log.LogUtil;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 签到任务详情
 */

public class SignTaskInforActivity extends ZKBaseActivity implements EventListener, DownloadListener {

    /**
     * 任务详情界面参数
     */
    String appId;
    private ScrollView rootContainer;
    private ImageView iconView;
    private TextView nameView;
    private TextView rmbView;
    private TextView stepView;
    private TextView downStatusView;
    private ProgressBar progressBar;
    private Handler handler;
    /**
     * Null until bindTaskInfo accepts a response; every method that reads it after load either
     * checks it or is only reachable once it is set.
     */
    private tagSignTaskDetailInfo taskDetail;
    private LinearLayout signList;
    private RelativeLayout expandLayout;
    private TextView openTipView;
    private TaskTipAnimator tipAnimator;
    private String autoDown;
    /**
     * Set once the finish dialog has been shown, so later checkTaskState calls do nothing and the
     * dialog cannot appear twice.
     */
    private boolean taskShown;
    /**
     * Index of the last sign entry whose State is 1; stays 0 when none is, and is not reset if
     * bindTaskInfo runs again.
     */
    private int pendingIndex;

    /**
     * Only results whose request type is 1 replace the icon; progress and failure are ignored, so
     * a failed load leaves the layout's default image.
     */
    LoadCallback iconLoadListener = new LoadCallback() {

        @Override
        public void onLoadProgress(final ImageRequest imageRequest, int percent) {


        }

        @Override
        public void onLoadFailed(final ImageRequest imageRequest, int errorCode) {
        }

        @Override
        public void onImageLoaded(final ImageRequest imageRequest, final Bitmap bitmap) {
            if (imageRequest.type == 1) {
                iconView.setImageBitmap(bitmap);
            }
        }
    };

    @Override
    protected void initView() {
        // Without an intent both extras stay null, and the info request is then sent with a null
        // IDTask.
        if (getIntent() != null) {
            appId = getIntent().getStringExtra("appId");
            autoDown = getIntent().getStringExtra("autoDown");
        }
        // Binds to the calling thread's looper; shared with the tip animator and used for the
        // delayed toast in openTaskApp.
        handler = new Handler();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tasksigninfor);

        // Both registrations are undone in finishTask and again in onDestroy.
        AppLoader.addListener(this);
        MessageCenter.getInstance().register(this);

        ViewTitle topView = (ViewTitle) findViewById(R.id.title);
        topView.setTitleText(this, "签到任务详情");
        topView.setBackText("放弃");
        // A positive colour saved by TaskListActivity wins; otherwise the default title colour
        // resource is used.
        if (TaskListActivity.titleBgColor > 0) {
            topView.setBgColorRgb(TaskListActivity.titleBgColor);
        } else {
            topView.setBgColor(R.color.title_bg);
        }
        rootContainer = (ScrollView) findViewById(R.id.rootContainer);
        // Kept hidden until bindTaskInfo has data to show, so empty fields never flash on screen.
        rootContainer.setVisibility(View.INVISIBLE);
        iconView = (ImageView) findViewById(R.id.icon);
        nameView = (TextView) findViewById(R.id.name);
        rmbView = (TextView) findViewById(R.id.rmb);
        stepView = (TextView) findViewById(R.id.taskStep);
        downStatusView = (TextView) findViewById(R.id.downStatus);
        progressBar = (ProgressBar) findViewById(R.id.downProgress);

        signList = (LinearLayout) findViewById(R.id.signList);

        LinearLayout containerLL = (LinearLayout) findViewById(R.id.containerLL);
        // Screens at most 480 px wide get 25 dp of side padding on the content column.
        if (AppState.screenWidth <= 480) {
            int padding = SystemUtil.dip2px(getApplicationContext(), 25.0F);
            containerLL.setPadding(padding, 0, padding, 0);
        }

        expandLayout = (RelativeLayout) findViewById(R.id.expandRL);

        expandLayout.setVisibility(View.GONE);

        openTipView = (TextView) findViewById(R.id.openTip);
        openTipView.setVisibility(View.GONE);

        // Shares the handler and animates tips on the status button and the open-tip text;
        // bindTaskInfo later tags it with the task's package name.
        tipAnimator = new TaskTipAnimator(2, getApplicationContext(), handler, downStatusView, openTipView);

        // Starting state before AppLoader reports the real one after bindTaskInfo calls
        // refreshState.
        progressBar.setVisibility(View.VISIBLE);
        downStatusView.setText("下载");
        setDownButtonEnabled(true);
    }

    @Override
    protected void initListener() {
        showLoadingBar("shendu/info", 1);

        Map<String, String> map = new HashMap<>();
        map.put("IDTask", appId);

        RequestDispatcher.getInstance().request(this, AppConstants.apiBaseUrl + "shendu/info",
                HttpRequest.buildParams(map, "leeencry"), new ApiCallback() {
                    @Override
                    public void onError(int errCode, String errMsg, HttpRequest req) {
                        super.onError(errCode, errMsg, req);
                        dismissProgress();
                        // Code 51 offers a retry of the same request, and -1 shows the offline
                        // dialog. Any other code only dismisses the progress and leaves a blank
                        // screen.
                        if (errCode == 51) {
                            AppUtils.showNetRetryDialog("shendu/info", 1, SignTaskInforActivity.this, req);
                        } else if (errCode == -1) {
                            showTaskOfflineDialog();
                        }
                    }

                    @Override
                    public void onSuccess(Object data) {
                        dismissProgress();
                        tagSignTaskDetailInfo detail = JsonParser.fromJson((JSONObject) data, tagSignTaskDetailInfo.class);
                        // A response without a download URL is rejected, because the button,
                        // AppLoader and the give-up path all key on UrlDownload.
                        if (detail != null && !TextUtils.isEmpty(detail.UrlDownload)) {
                            bindTaskInfo(detail);
                        } else {
                            Toaster.getInstance().showRes(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
                        }
                    }
                });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.debug("tag", "SignTaskInforActivity onRestart()");
        // Runs when the user comes back from another app; false means a missing record only leaves
        // the screen as it is.
        checkTaskState(false);
    }

    /**
     * Synchronized because it is reached from both onRestart and onEvent. A record with postStatus
     * 1 shows the finish dialog once; any other status shows a reminder toast. With no record,
     * only forceShowDialog shows the toast and starts monitoring, which needs taskDetail to be
     * set.
     */
    private synchronized void checkTaskState(boolean forceShowDialog) {
        if (!taskShown) {
            if (!TextUtils.isEmpty(appId)) {
                DoTaskRecord task = MonitorAppMgr.getInstance().findTaskByAppId(appId);
                if (task != null) {
                    if (task.postStatus == 1) {
                        showTaskDialog(task);
                        taskShown = true;
                    } else {
                        Toaster.getInstance().show("任务正在进行中，请点击“签到应用”继续完成！", Toast.LENGTH_LONG);
                    }
                } else if (forceShowDialog) {
                    Toaster.getInstance().show("任务正在进行中，请点击“签到应用”继续完成！", Toast.LENGTH_LONG);
                    startMonitoring();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (taskDetail != null) {
            // Makes AppLoader report the current state again, so the button matches installs or
            // launches done while away.
            AppLoader.refreshState(taskDetail.UrlDownload);
            openTipView.setVisibility(View.GONE);
        }
    }

    private void startMonitoring() {
        // Carries over elapsed seconds from an unfinished sign record (type 2, postStatus 0) for
        // this task. For example, an old progress of 40 makes the new record start at 40 rather
        // than 0.
        DoTaskRecord old = MonitorAppMgr.getInstance().findTaskByAppId(taskDetail.IDTask);
        int seconds = 0;
        if (old != null && old.taskType == 2 && old.postStatus == 0) {
            seconds = old.progress;
        }

        // Drops every other task, so only this one is monitored.
        MonitorAppMgr.getInstance().clearAllTasks();
        DoTaskRecord task = new DoTaskRecord();
        task.appId = taskDetail.IDTask;
        task.progress = seconds;
        task.appName = taskDetail.AppName;
        task.taskAward = taskDetail.Gold;
        task.score = taskDetail.DoneScore;
        task.taskType = 2;
        task.recordTime = System.currentTimeMillis();
        // The monitor compares progress against RequestTime and tracks the app by CredentialID,
        // its package name.
        task.totalSeconds = taskDetail.RequestTime;
        task.packageName = taskDetail.CredentialID;
        task.postStatus = 0;
        MonitorAppMgr.getInstance().addOrUpdateTask(task);
        MonitorAppMgr.getInstance().enable();
    }

    /**
     * Confirm removes the record and closes the screen. The label is "试玩" for task type 1, "签到"
     * for type 2 and empty for any other type.
     */
    private void showTaskDialog(final DoTaskRecord data) {
        final DialogHelper dialog = new DialogHelper(this);
        dialog.show(10, new DialogListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                MonitorAppMgr.getInstance().removeTask(appId, taskDetail.CredentialID);
                finishTask();
            }
        });
        dialog.showFinishTask(data.taskType == 1 ? "试玩" : (data.taskType == 2 ? "签到" : ""),
                data.appName, data.taskAward, data.score);
        dialog.showDialog();
    }

    private void bindTaskInfo(tagSignTaskDetailInfo data) {
        this.taskDetail = data;
        rootContainer.setVisibility(View.VISIBLE);

        // Loads asynchronously; the bitmap arrives through iconLoadListener.
        ImageLoader.getInstance().load(new ImageRequest(taskDetail.Logo,
                        0, 1, 0, 0),
                iconLoadListener);

        nameView.setText(String.format(getResources().getString(R.string.signtask_appname), taskDetail.AppName));

        rmbView.setText(taskDetail.Gold);

        // An empty step text shows "数据错误"; otherwise the text is rendered as HTML.
        if (TextUtils.isEmpty(taskDetail.finishStep)) {
            stepView.setText("数据错误");
        } else {
            stepView.setText(Html.fromHtml(taskDetail.finishStep));
        }

        // Registers the download with its task id and package and with auto-install on. The
        // refreshState call right after makes the button reflect any progress AppLoader already
        // has for this URL.
        AppLoader.addTask(new DownloadTask(taskDetail.UrlDownload)
                .setTaskId(taskDetail.IDTask)
                .setPackageName(taskDetail.CredentialID)
                .setAutoInstall(true));
        AppLoader.refreshState(taskDetail.UrlDownload);
        // Attached only now, because the listener reads taskDetail.UrlDownload.
        downStatusView.setOnClickListener(new DownStatusClickListener());

        // Cleared first so a second bind does not append duplicate rows.
        signList.removeAllViews();
        if (taskDetail.SignDetail != null && taskDetail.SignDetail.size() > 0) {
            int signSize = taskDetail.SignDetail.size();
            // For example, states [1,1,1,0,0] leave pendingIndex at 2.
            for (int i = 0; i < signSize; i++) {
                int state = taskDetail.SignDetail.get(i).State;
                // 记录最后一个状态为1的位置
                if (state == 1) {
                    pendingIndex = i;
                }
            }
            // When pendingIndex is 2 or more, entries before pendingIndex-1 are collapsed behind
            // the expand row. For example, pendingIndex 2 with 5 entries shows entries 1 to 4 and
            // hides entry 0.
            if (pendingIndex >= 2) {
                expandLayout.setVisibility(View.VISIBLE);
                expandLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expandSignList();
                    }
                });
                for (int i = pendingIndex -1; i < signSize; i++) {
                    ViewSignItem item = new ViewSignItem(getApplicationContext());
                    // Only the final entry of the whole list gets the true flag.
                    if (signSize == i + 1) {
                        item.setData(taskDetail.SignDetail.get(i), true);
                    } else {
                        item.setData(taskDetail.SignDetail.get(i), false);
                    }
                    signList.addView(item);
                }
            }else {
                for (int i = 0; i < signSize; i++) {
                    ViewSignItem item = new ViewSignItem(getApplicationContext());
                    if (signSize == i + 1) {
                        item.setData(taskDetail.SignDetail.get(i), true);
                    } else {
                        item.setData(taskDetail.SignDetail.get(i), false);
                    }
                    signList.addView(item);
                }
            }
        } else {
            signList.setVisibility(View.GONE);
        }

        tipAnimator.setTipTag(taskDetail.CredentialID);
    }

    /**
     * Inserts the hidden entries 0 to pendingIndex-2 at the matching positions, in front of the
     * rows already shown, which restores the original order. For example, pendingIndex 3 adds
     * entries 0 and 1 at positions 0 and 1. Hiding the expand row stops a second insertion, and
     * none of these entries is the last, so all get false.
     */
    private void expandSignList(){
        expandLayout.setVisibility(View.GONE);
        for (int i = 0; i < pendingIndex - 1; i++){
            ViewSignItem item = new ViewSignItem(getApplicationContext());
            item.setData(taskDetail.SignDetail.get(i), false);
            signList.addView(item,i);
        }
    }

    /**
     * Posts event 6 for this appId before the dialog; both buttons close the screen through
     * finishTask.
     */
    final void showTaskOfflineDialog() {
        MessageCenter.getInstance().post(6, 2, 0, appId);
        final DialogHelper dialog = new DialogHelper(this);
        dialog.show(2, new DialogListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
                finishTask();
            }

            @Override
            public void onConfirm() {
                dialog.dismiss();
                finishTask();
            }
        });
        dialog.showTaskOffline();
        dialog.showDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLoader.removeListener(this);
        MessageCenter.getInstance().unregister(this);
    }

    /**
     * Tears down in order: listeners, the registered download, the monitored record, then pauses
     * monitoring before finishing. The taskDetail checks let it run even when the info request
     * failed.
     */
    final void finishTask() {
        AppLoader.removeListener(this);
        MessageCenter.getInstance().unregister(this);
        if (taskDetail != null) {
            AppLoader.removeTask(taskDetail.UrlDownload);
        }

        if (taskDetail != null) {
            MonitorAppMgr.getInstance().removeTask(taskDetail.IDTask, taskDetail.CredentialID);
        }
        MonitorAppMgr.getInstance().pause();
        ActivityNavigator.finishActivity(SignTaskInforActivity.this);
    }


    /**
     * Removes the download before asking the server. Success posts event 7 and closes the screen.
     * Code -1 posts event 9 and closes it too, 51 offers a retry, and any other code leaves the
     * screen open.
     */
    private void requestGiveUp() {
        if (taskDetail != null) {
            AppLoader.removeTask(taskDetail.UrlDownload);
        }
        showLoadingBar("giveup", 1);

        Map<String, String> map = new HashMap<>();
        map.put("id", appId);
        map.put("type", "2");

        RequestDispatcher.getInstance().request(this, AppConstants.apiBaseUrl + "giveup",
                HttpRequest.buildParams(map, "leeencry"), new ApiCallback() {
                    @Override
                    public void onError(int errCode, String errMsg, HttpRequest req) {
                        super.onError(errCode, errMsg, req);
                        hideLoadingBar("giveup");
                        if (errCode == 51) {
                            AppUtils.showNetRetryDialog("giveup", 1, SignTaskInforActivity.this, req);
                        } else if (errCode == -1) {
                            MessageCenter.getInstance().post(9, 2, 0, appId);
                            finishTask();
                        }
                    }

                    @Override
                    public void onSuccess(Object data) {
                        hideLoadingBar("giveup");
                        MessageCenter.getInstance().post(7, 2, 0, appId);
                        finishTask();
                    }
                });
    }

    /**
     * 放弃任务
     */
    @Override
    public void onBack() {
        // The left button gives up through requestGiveUp; the right one only closes the dialog.
        final DialogHelper helper = new DialogHelper(this);
        helper.show(1, new DialogListener() {

            @Override
            public void onRightClick() {
                super.onRightClick();
                helper.dismiss();
            }

            @Override
            public void onLeftClick() {
                super.onLeftClick();
                helper.dismiss();
                requestGiveUp();
            }
        });
        if (taskDetail != null) {
            // The dialog is told whether a download is in progress, so it can warn that the
            // download will be dropped.
            if (AppLoader.getState(taskDetail.UrlDownload) == AppLoader.STATE_DOWNLOADING) {
                helper.showGiveUp(true);
            } else {
                helper.showGiveUp(false);
            }
        } else {
            helper.showGiveUp(false);
        }
        helper.showDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so the activity is never closed without the give-up dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void setDownButtonEnabled(boolean status) {
        if (status) {
            // Enabled and disabled are shown by background as well as clickability.
            downStatusView.setBackgroundResource(R.drawable.selector_shape_red);
            downStatusView.setClickable(true);
        } else {
            downStatusView.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            downStatusView.setClickable(false);
        }
    }

    /**
     * Only reached from the click listener in STATE_INSTALLED, after taskDetail is set. It reports
     * status 4, then starts monitoring before launching the app, so the record exists when the
     * user comes back.
     */
    public void openTaskApp() {
        tipAnimator.stopTip(taskDetail.CredentialID);
        AppUtils.reportTypedStatus(2, 4, taskDetail.IDTask);
        startMonitoring();
        PackageUtil.openApp(SignTaskInforActivity.this, taskDetail.CredentialID);
        // Records the launched package and marks the application as in the background while the
        // task app runs.
        AppState.currentAppPackage = taskDetail.CredentialID;
        ZKApplication.getInstance().markBackground();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Shown one second after launch, over the task app. If ToastManager throws, the
                // same text goes through Toaster instead.
                try {
                    ToastManager.getInstance().showToast(
                            "请深度体验任务" + taskDetail.RequestTime + "秒！", Toast.LENGTH_LONG);
                } catch (Exception e) {
                    Toaster.getInstance().show(
                            "请深度体验任务" + taskDetail.RequestTime + "秒！", Toast.LENGTH_LONG);
                }
            }
        }, 1000L);

    }

    @Override
    public void onEvent(int type, int num, int id, Object data) {
        // Only type 2 with num 2 triggers a check, and never while the activity is finishing.
        switch (type) {
            case 2:
                switch (num) {
                    case 2:
                        if (!isFinishing()) {
                            checkTaskState(false);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * A tip starts only when the installed package is this task's CredentialID.
     */
    private void onAppInstalled(String packageName) {
        // Matches the installed package name against CredentialID exactly; a null packageName
        // would throw here.
        if (taskDetail != null && !TextUtils.isEmpty(taskDetail.CredentialID)) {
            LogUtil.debug("tag", "packageName===" + packageName + ",data.CredentialID==" + taskDetail.CredentialID);
            if (packageName.equals(taskDetail.CredentialID)) {
                tipAnimator.startTip(this, packageName);
            }
        }
    }

    @Override
    public void onLocaleChanged() {
        super.onLocaleChanged();
        if (taskDetail != null) {
            // Installs only a download that has finished but was not yet installed.
            if (AppLoader.getState(taskDetail.UrlDownload) == AppLoader.STATE_DOWNLOADED) {
                AppLoader.install(taskDetail.UrlDownload);
            }
        }
    }

    @Override
    public void setNeedReload(boolean reload) {

    }

    @Override
    public void onDownloadStart(DownloadTask task) {
        // The second argument to reportTypedStatus rises from 1 to 4 across download start,
        // download complete, install and app open.
        AppUtils.reportTypedStatus(2, 1, task.getTaskId());
    }

    @Override
    public void onProgress(DownloadTask task, long total, long size) {
        // The bar gets the percentage, and the button gets the formatted size text.
        int percent = AppUtils.calcDownloadPercent(total, size);
        downStatusView.setText(AppUtils.formatDownloadProgress(total, size));
        progressBar.setProgress(percent);
    }

    @Override
    public void onDownloadPaused(DownloadTask task) {
        // Paused downloads return to a clickable "下载" button, and a click resumes them through
        // STATE_PAUSED.
        downStatusView.setText("下载");
        setDownButtonEnabled(true);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAppLaunched(DownloadTask task) {
        tipAnimator.stopTip(task.getPackageName());
    }

    @Override
    public void onDownloadComplete(DownloadTask task) {
        if (taskDetail != null) {
            // Reports completion only once the task is bound, since it needs IDTask.
            AppUtils.reportTypedStatus(2, 2, taskDetail.IDTask);
        }
        progressBar.setVisibility(View.INVISIBLE);
        downStatusView.setText("安装");
        setDownButtonEnabled(true);
    }

    @Override
    public void onReadyToOpen(DownloadTask task) {
        // The open tip appears only on devices that AppUtils flags as unsupported.
        if (AppUtils.isUnsupportedDevice(getApplicationContext())) {
            openTipView.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.INVISIBLE);
        downStatusView.setText("签到应用");
        setDownButtonEnabled(true);
    }

    @Override
    public void onError(DownloadTask task, DownloadError error) {
        AppUtils.handleDownloadError(this, task, error);
    }

    @Override
    public void onInstallRequest(DownloadTask task) {
        // Same choice as the click handler in STATE_DOWNLOADED: a held-install image shows the
        // hold dialog, and otherwise installation starts at once.
        Bitmap bitmap = AppUtils.getHoldInstallBitmap();
        if (bitmap != null) {
            AppUtils.showHoldInstallDialog(this, bitmap);
        } else {
            AppLoader.install(task.getUrl());
        }
    }

    @Override
    public void onInstalling(DownloadTask task) {
        progressBar.setVisibility(View.INVISIBLE);
        // Unclickable while installing, but it keeps the red background instead of the gray
        // disabled one.
        downStatusView.setText("安装中");
        downStatusView.setClickable(false);
        downStatusView.setBackgroundResource(R.drawable.selector_shape_red);
    }

    @Override
    public void onInstalled(DownloadTask task, String packageName) {
        AppUtils.reportTypedStatus(2, 3, task.getTaskId());
        if (taskDetail != null) {
            DownloadTask download = AppLoader.getRecord(task);
            if (download != null) {
                // The APK path is the record's directory plus its file name, and it is passed on
                // for deletion after install.
                String apkPath = download.getFileInfo().getDirectory() + File.separator + download.getFileInfo().getFileName();
                AppUtils.deleteApkAfterInstall(taskDetail.AppName, taskDetail.CredentialID, apkPath);
            }
        }
        // Uses the task's package name, not the callback's packageName argument, to decide whether
        // to start the tip.
        onAppInstalled(task.getPackageName());
    }

    /**
     * NONE and PAUSED start or resume the download and clear the background, DOWNLOADED installs
     * or shows the hold dialog, and INSTALLED opens the task app. Other states, such as
     * downloading, ignore the click.
     */
    class DownStatusClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.downStatus) {
                switch (AppLoader.getState(taskDetail.UrlDownload)) {
                    case AppLoader.STATE_NONE:
                    case AppLoader.STATE_PAUSED:
                        AppLoader.startDownload(taskDetail.UrlDownload);
                        if (progressBar.getVisibility() != View.VISIBLE) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        downStatusView.setClickable(false);
                        downStatusView.setBackgroundResource(0);
                        break;
                    case AppLoader.STATE_DOWNLOADED:
                        Bitmap bitmap = AppUtils.getHoldInstallBitmap();
                        if (bitmap != null) {
                            AppUtils.showHoldInstallDialog(SignTaskInforActivity.this, bitmap);
                        } else {
                            AppLoader.install(taskDetail.UrlDownload);
                        }
                        break;
                    case AppLoader.STATE_INSTALLED:
                        openTaskApp();
                        break;
                }
            }
        }
    }
}

/*
 * Presents one trial-app reward task and walks the user from download through install to launching
 * the app. The task id from the intent drives a "xianshi/info" request, and bindTaskInfo turns the
 * parsed reply into the page and an AppLoader download entry keyed by UrlDownload. From then on
 * the TaskDownloadListener callbacks set the button's label, progress and clickability, and
 * DownloadClickListener picks an action from AppLoader's current state. Launching the app hands a
 * DoTaskRecord to MonitorAppMgr. checkRunningTask later reads that record back to show either the
 * finished-task dialog or a reminder. Leaving through back opens an abandon dialog whose give-up
 * path calls the "giveup" endpoint before releasing the task.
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
import com.fc.seltetia.model.tagDownTaskDetailInfo;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.utils.AppUtils;
import com.fc.seltetia.utils.JsonParser;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.fc.seltetia.view.ToastManager;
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
import com.lingku.apploadlib.util.PackageUtil;
import com.lingku.apploadlib.apploader.AppLoader;
import com.lingku.apploadlib.apploader.listener.DownloadError;
import com.lingku.apploadlib.apploader.listener.DownloadListener;
import com.lingku.apploadlib.apploader.task.DownloadTask;
import com.lingku.apploadlib.log.LogUtil;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows one app task fetched from "xianshi/info" and drives its download, install and launch
 * through AppLoader. The AppLoader listener and the MessageCenter registration made in initData are
 * undone in releaseTask, which every dialog path that leaves the page goes through, and in
 * onDestroy.
 */
public class PlayTaskDetailActivity extends ZKBaseActivity implements EventListener {
    /**
     * Task id from the "appId" intent extra. It is sent as IDTask in the detail request, as id in
     * the give-up request and as the payload of the posted events, and checkRunningTask uses it to
     * look up the monitored record.
     */
    String appId;
    /**
     * Raw "autoDown" extra. Only the value "1" triggers an automatic click, and autoClickDownload
     * overwrites it with "0" so that happens once per activity instance.
     */
    private String autoDownFlag;
    private TaskDownloadListener downloadListener;
    private ProgressBar downProgress;
    private TextView downStatusText;
    private ImageView icon;
    private TextView nameText;
    private RelativeLayout picAwardLayout;
    private TextView picAwardText;
    private TextView rmbText;
    private ScrollView scrollView;
    private TextView taskStepText;
    /**
     * Parsed task detail. It stays null until a successful load, and several paths null-check it
     * before use.
     */
    private tagDownTaskDetailInfo taskInfo;
    private TextView openTipText;
    /**
     * Set once the finished-task dialog has been shown, so later restarts or events do not open it
     * again for this instance.
     */
    private boolean taskShown;
    private TaskTipAnimator tipAnimator;
    private Handler handler;
    /**
     * Only image requests whose type is 1 update the icon. Failures and progress are ignored, so
     * the icon keeps whatever it showed before.
     */
    LoadCallback imageLoadListener = new LoadCallback() {
        @Override
        public void onLoadFailed(ImageRequest request, int errorCode) {
        }
        @Override
        public void onLoadProgress(ImageRequest request, int percent) {
        }

        @Override
        public void onImageLoaded(ImageRequest request, Bitmap bitmap) {
            if (request.type == 1) {
                PlayTaskDetailActivity.this.icon.setImageBitmap(bitmap);
            }
        }
    };

    @Override
    protected void initView() {
        if (getIntent() != null) {
            this.appId = getIntent().getStringExtra("appId");
            this.autoDownFlag = getIntent().getStringExtra("autoDown");
        }
        // This handler must exist before initData builds tipAnimator, which keeps this reference.
        // The delayed open toast and the auto-click are posted on it too.
        this.handler = new Handler();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_taskdowninfor);
        this.downloadListener = new TaskDownloadListener();
        AppLoader.addListener(this.downloadListener);
        MessageCenter.getInstance().register(this);
        ViewTitle title = findViewById(R.id.title);
        title.setTitleText(this, "应用任务详情");
        title.setBackText("放弃");
        if (TaskListActivity.titleBgColor > 0) {
            title.setBgColorRgb(TaskListActivity.titleBgColor);
        } else {
            title.setBgColor(R.color.title_bg);
        }
        this.scrollView = findViewById(R.id.sc);
        // Kept invisible until bindTaskInfo has data, so empty fields are never shown. A
        // failed or unparsable load leaves it hidden.
        this.scrollView.setVisibility(View.INVISIBLE);
        this.picAwardLayout = findViewById(R.id.paRL);
        this.picAwardText = findViewById(R.id.picAward);
        this.icon = findViewById(R.id.icon);
        this.nameText = findViewById(R.id.name);
        this.rmbText = findViewById(R.id.rmb);
        this.taskStepText = findViewById(R.id.taskStep);
        this.downStatusText = findViewById(R.id.downStatus);
        this.openTipText = findViewById(R.id.openTip);
        this.openTipText.setVisibility(View.GONE);
        this.downProgress = findViewById(R.id.downProgress);
        LinearLayout containerLL = findViewById(R.id.containerLL);
        // Extra side and bottom padding is applied only while AppState.screenWidth is at most 480.
        if (AppState.screenWidth <= 480) {
            int hpadding = SystemUtil.dip2px(getApplicationContext(), 25.0f);
            int vpadding = SystemUtil.dip2px(getApplicationContext(), 10.0f);
            containerLL.setPadding(hpadding, 0, hpadding, vpadding);
        }
        // The tip animator shares the activity's handler and drives both the download button text
        // and the open-tip view. Its tag is set later in bindTaskInfo, once the package name is
        // known.
        this.tipAnimator = new TaskTipAnimator(1, getApplicationContext(), this.handler, this.downStatusText, this.openTipText);
    }

    /**
     * Runs after an install finishes and reacts only when the installed package equals the task's
     * CredentialID, so installs of other packages are ignored. For example, an inner layout 1800
     * px tall in a 1200 px scroll view scrolls to y = 600, while content that already fits is not
     * scrolled.
     */
    private void onAppInstalled(String packageName) {
        if (this.taskInfo != null && !TextUtils.isEmpty(this.taskInfo.CredentialID)) {
            LogUtil.debug("tag", "packageName===" + packageName + ",data.CredentialID==" + this.taskInfo.CredentialID);
            if (packageName.equals(this.taskInfo.CredentialID)) {
                // Scroll to the bottom so the button area is visible
                LinearLayout ll = findViewById(R.id.ll);
                int mainHeight = ll.getHeight();
                int scrollViewHeight = this.scrollView.getHeight();
                if (mainHeight > scrollViewHeight) {
                    this.scrollView.scrollTo(0, mainHeight - scrollViewHeight);
                }
                this.tipAnimator.startTip(this, packageName);
            }
        }
    }

    @Override
    protected void initListener() {

        // A loading bar keyed "xianshi/info" is shown here, and both callbacks dismiss it before
        // doing anything else.
        showLoadingBar("xianshi/info", 1);
        Map<String, String> args = new HashMap<>();
        args.put("IDTask", this.appId);
        // The request carries only IDTask, packed by buildParams with the given key string. On
        // success the reply object is cast directly to JSONObject.
        RequestDispatcher.getInstance().request(this, AppConstants.apiBaseUrl + "xianshi/info", HttpRequest.buildParams(args, "leeencry"), new ApiCallback() {
            @Override
            public void onError(int code, String msg, HttpRequest request) {
                super.onError(code, msg, request);
                PlayTaskDetailActivity.this.dismissProgress();
                // Code 51 offers a retry of the same request through a dialog. Code -1 treats the
                // task as gone. Any other error code only dismisses the progress and leaves the
                // page hidden.
                if (code == 51) {
                    AppUtils.showNetRetryDialog("xianshi/info", 1, PlayTaskDetailActivity.this, request);
                } else if (code == -1) {
                    PlayTaskDetailActivity.this.showTaskOfflineDialog();
                }
            }

            @Override
            public void onSuccess(Object object) {
                PlayTaskDetailActivity.this.dismissProgress();
                JSONObject data = (JSONObject) object;
                tagDownTaskDetailInfo info = JsonParser.fromJson(data, tagDownTaskDetailInfo.class);
                // A null parse result keeps the scroll view invisible and shows only a data-error
                // toast.
                if (info != null) {
                    PlayTaskDetailActivity.this.bindTaskInfo(info);
                } else {
                    Toaster.getInstance().showRes(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.debug("tag", "PlayTaskDetailActivity onRestart()");
        // Returning to this page, for example from the launched trial app, re-checks whether the
        // monitored task has finished.
        checkRunningTask(false);
    }

    /**
     * The check is synchronized because it is reached from both onRestart and onEvent. It does
     * nothing once the dialog has been shown or when no appId was passed. A record with postStatus
     * 1 gets the finish dialog. Any other postStatus gets a "still in progress" toast. With no
     * record, only the isNetError path reacts, by toasting and starting monitoring, and every call
     * shown here passes false.
     */
    private synchronized void checkRunningTask(boolean isNetError) {
        if (!this.taskShown) {
            if (!TextUtils.isEmpty(this.appId)) {
                DoTaskRecord task = MonitorAppMgr.getInstance().findTaskByAppId(this.appId);
                if (task != null) {
                    if (task.postStatus == 1) {
                        showTaskDialog(task);
                        this.taskShown = true;
                    } else {
                        LogUtil.debug("tag", "show toast");
                        Toaster.getInstance().show("任务正在进行中，请点击“试玩应用”继续完成！", Toast.LENGTH_LONG);
                    }
                } else if (isNetError) {
                    Toaster.getInstance().show("任务正在进行中，请点击“试玩应用”继续完成！", Toast.LENGTH_LONG);
                    startMonitoring();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.debug("tag", "PlayTaskDetailActivity onResume()");
        // Before the first load there is nothing to refresh. Afterwards, refreshState makes
        // AppLoader report the current state again, which covers an install or uninstall done
        // while the page was in the background.
        if (this.taskInfo != null) {
            AppLoader.refreshState(this.taskInfo.UrlDownload);
            this.openTipText.setVisibility(View.GONE);
        }
    }

    /**
     * Dialog type 10 has only a confirm action. Confirming drops the record from MonitorAppMgr by
     * appId and package name, then runs the common release path, which also finishes the activity.
     */
    private void showTaskDialog(final DoTaskRecord task) {
        final DialogHelper dialog = new DialogHelper(this);
        dialog.show(10, new DialogListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                MonitorAppMgr.getInstance().removeTask(PlayTaskDetailActivity.this.appId, task.packageName);
                PlayTaskDetailActivity.this.releaseTask();
            }
        });
        // Task types other than 1 and 2 leave the type label empty.
        String typeName = "";
        if (task.taskType == 1) {
            typeName = "应用";
        } else if (task.taskType == 2) {
            typeName = "签到";
        }
        dialog.showFinishTask(typeName, task.appName, task.taskAward, task.score);
        dialog.showDialog();
    }

    /**
     * Fills every view from the reply, reveals the page and registers the download with
     * auto-install on. The button starts as an enabled download button. The refreshState call that
     * follows lets AppLoader replace that label through the listener if the file is already
     * downloaded or installed.
     */
    private void bindTaskInfo(tagDownTaskDetailInfo data) {
        this.taskInfo = data;
        this.scrollView.setVisibility(View.VISIBLE);
        // extraTaskTip and stepTips are rendered as HTML.
        if (!TextUtils.isEmpty(this.taskInfo.extraTaskTip)) {
            this.picAwardText.setText(Html.fromHtml(this.taskInfo.extraTaskTip));
        } else {
            // The award block is removed when there is no extra tip.
            this.picAwardLayout.setVisibility(View.GONE);
        }
        ImageRequest imageRequest = new ImageRequest(this.taskInfo.Logo, 0, 1, 0, 0);
        ImageLoader.getInstance().load(imageRequest, this.imageLoadListener);
        this.nameText.setText(String.format(getResources().getString(R.string.downtask_appname), this.taskInfo.AppName));
        this.rmbText.setText(this.taskInfo.Gold);
        this.taskStepText.setText(Html.fromHtml(this.taskInfo.stepTips));
        this.downStatusText.setText("下载");
        setDownButtonEnabled(true);
        // UrlDownload is the key that every later getState, start, install, refresh and remove
        // call uses for this download.
        DownloadTask downloadInfo = new DownloadTask(this.taskInfo.UrlDownload).setTaskId(this.taskInfo.IDTask).setPackageName(this.taskInfo.CredentialID).setAutoInstall(true);
        AppLoader.addTask(downloadInfo);
        AppLoader.refreshState(this.taskInfo.UrlDownload);
        DownloadClickListener clickListener = new DownloadClickListener();
        this.downStatusText.setOnClickListener(clickListener);
        // An automatic click is attempted only when nothing has started yet or the download is
        // paused. For other states the click handler would ignore it or install or open instead.
        int status = AppLoader.getState(this.taskInfo.UrlDownload);
        if (status == AppLoader.STATE_NONE || status == AppLoader.STATE_PAUSED) {
            autoClickDownload();
        }
        this.tipAnimator.setTipTag(this.taskInfo.CredentialID);
    }

    /**
     * Builds a fresh monitoring record for this task and enables MonitorAppMgr. Progress carries
     * over only from an existing record with the same IDTask, taskType 1 and postStatus 0. For
     * example, an unfinished record at progress 40 yields a new record at 40, and anything else
     * starts at 0. clearAllTasks runs before the add, so afterwards this is the only record
     * MonitorAppMgr holds.
     */
    private void startMonitoring() {
        int progress = 0;
        DoTaskRecord task = MonitorAppMgr.getInstance().findTaskByAppId(this.taskInfo.IDTask);
        if (task != null && task.appId.equals(this.taskInfo.IDTask) && task.taskType == 1 && task.postStatus == 0) {
            progress = task.progress;
        }
        MonitorAppMgr.getInstance().clearAllTasks();
        DoTaskRecord record = new DoTaskRecord();
        record.appId = this.taskInfo.IDTask;
        record.progress = progress;
        record.appName = this.taskInfo.AppName;
        record.taskAward = this.taskInfo.Gold;
        record.score = this.taskInfo.DoneScore;
        record.taskType = 1;
        record.recordTime = System.currentTimeMillis();
        // RequestTime becomes the record's totalSeconds, and packageName is the one that is
        // launched and watched.
        record.totalSeconds = this.taskInfo.RequestTime;
        record.packageName = this.taskInfo.CredentialID;
        record.postStatus = 0;
        MonitorAppMgr.getInstance().addOrUpdateTask(record);
        MonitorAppMgr.getInstance().enable();
    }

    /**
     * Posts event 6 with the task id so other listeners learn the task is offline. Confirm and
     * cancel both release the task and close the page.
     */
    final void showTaskOfflineDialog() {
        MessageCenter.getInstance().post(6, 1, 0, this.appId);
        final DialogHelper dialog = new DialogHelper(this);
        dialog.show(2, new DialogListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                PlayTaskDetailActivity.this.releaseTask();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
                PlayTaskDetailActivity.this.releaseTask();
            }
        });
        dialog.showTaskOffline();
        dialog.showDialog();
    }

    /**
     * The AppLoader listener and the event registration are dropped here as well, because the
     * activity can be destroyed without going through releaseTask.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLoader.removeListener(this.downloadListener);
        MessageCenter.getInstance().unregister(this);
    }

    /**
     * Common exit path. It unhooks the listener and events first so no callback reaches a closing
     * page. It then removes the download entry and the monitor record when a task was loaded,
     * pauses MonitorAppMgr even when none was, and finishes the activity.
     */
    final void releaseTask() {
        AppLoader.removeListener(this.downloadListener);
        MessageCenter.getInstance().unregister(this);
        if (this.taskInfo != null) {
            AppLoader.removeTask(this.taskInfo.UrlDownload);
        }
        if (this.taskInfo != null) {
            MonitorAppMgr.getInstance().removeTask(this.taskInfo.IDTask, this.taskInfo.CredentialID);
        }
        MonitorAppMgr.getInstance().pause();
        ActivityNavigator.finishActivity(this);
    }

    /**
     * The download entry is removed before the request is sent, so the download is dropped even if
     * the request fails.
     */
    private void giveUpTask() {
        if (this.taskInfo != null) {
            AppLoader.removeTask(this.taskInfo.UrlDownload);
        }
        showLoadingBar("giveup", 1);
        Map<String, String> args = new HashMap<>();
        args.put("id", this.appId);
        args.put("type", "1");
        // Type "1" is sent with the task id. Success posts event 7 and releases the task. Code -1
        // posts event 9 and releases as well. Code 51 offers a retry, and any other error only
        // hides the loading bar and keeps the page open.
        RequestDispatcher.getInstance().request(this, AppConstants.apiBaseUrl + "giveup", HttpRequest.buildParams(args, "leeencry"), new ApiCallback() {
            @Override
            public void onError(int code, String msg, HttpRequest request) {
                super.onError(code, msg, request);
                PlayTaskDetailActivity.this.hideLoadingBar("giveup");
                if (code == 51) {
                    AppUtils.showNetRetryDialog("giveup", 1, PlayTaskDetailActivity.this, request);
                } else if (code == -1) {
                    MessageCenter.getInstance().post(9, 1, 0, PlayTaskDetailActivity.this.appId);
                    PlayTaskDetailActivity.this.releaseTask();
                }
            }

            @Override
            public void onSuccess(Object object) {
                PlayTaskDetailActivity.this.hideLoadingBar("giveup");
                MessageCenter.getInstance().post(7, 1, 0, PlayTaskDetailActivity.this.appId);
                PlayTaskDetailActivity.this.releaseTask();
            }
        });
    }

    /**
     * Dialog type 1: the left button gives up the task, and the right button just closes the
     * dialog.
     */
    @Override
    public void onBack() {
        final DialogHelper dialog = new DialogHelper(this);
        dialog.show(1, new DialogListener() {
            @Override
            public void onLeftClick() {
                super.onLeftClick();
                dialog.dismiss();
                PlayTaskDetailActivity.this.giveUpTask();
            }

            @Override
            public void onRightClick() {
                super.onRightClick();
                dialog.dismiss();
            }
        });
        // The two flags passed to showAbandonTask depend on the task. An installed package gives
        // (true, false), an active download gives (false, true), and everything else gives (false,
        // false), including the case where no task has loaded.
        if (this.taskInfo != null) {
            if (PackageUtil.isInstalled(this.taskInfo.CredentialID)) {
                dialog.showAbandonTask(true, false);
            } else if (AppLoader.getState(this.taskInfo.UrlDownload) == AppLoader.STATE_DOWNLOADING) {
                dialog.showAbandonTask(false, true);
            } else {
                dialog.showAbandonTask(false, false);
            }
        } else {
            dialog.showAbandonTask(false, false);
        }
        dialog.showDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the same abandon dialog as the title back button, and returning true stops
        // the activity from finishing directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The listener is attached only in bindTaskInfo, so taskInfo is already set whenever onClick
     * runs.
     */
    class DownloadClickListener implements View.OnClickListener {
        DownloadClickListener() {
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.downStatus:
                    int state = AppLoader.getState(PlayTaskDetailActivity.this.taskInfo.UrlDownload);
                    LogUtil.debug("tag", "status:" + state);
                    // Every branch of this inner switch returns, so control never reaches the
                    // outer default.
                    switch (state) {
                        case AppLoader.STATE_NONE:
                        case AppLoader.STATE_PAUSED:
                            LogUtil.debug("tag", "start click");
                            // The button is made unclickable and its background cleared, so
                            // repeated taps cannot start the download twice. onDownloadPaused, onDownloadComplete
                            // and onReadyToOpen enable it again.
                            if (PlayTaskDetailActivity.this.downProgress.getVisibility() == View.INVISIBLE) {
                                PlayTaskDetailActivity.this.downProgress.setVisibility(View.VISIBLE);
                            }
                            PlayTaskDetailActivity.this.downStatusText.setClickable(false);
                            PlayTaskDetailActivity.this.downStatusText.setBackgroundResource(0);
                            AppLoader.startDownload(PlayTaskDetailActivity.this.taskInfo.UrlDownload);
                            return;
                        // Waiting, downloading, installing, the two unnamed states and any unknown
                        // state all ignore the tap.
                        case AppLoader.STATE_WAITING:
                            return;
                        case AppLoader.STATE_DOWNLOADING:
                        case 3:
                        case 4:
                        case AppLoader.STATE_INSTALLING:
                        default:
                            return;
                        case AppLoader.STATE_DOWNLOADED:
                            // A non-null hold-install bitmap shows the hold-install dialog instead
                            // of starting the install.
                            Bitmap holdInstallBitmap = AppUtils.getHoldInstallBitmap();
                            if (holdInstallBitmap != null) {
                                AppUtils.showHoldInstallDialog(PlayTaskDetailActivity.this, holdInstallBitmap);
                                return;
                            } else {
                                AppLoader.install(PlayTaskDetailActivity.this.taskInfo.UrlDownload);
                                return;
                            }
                        // State 8 launches the trial app through openTaskApp.
                        case AppLoader.STATE_INSTALLED:
                            PlayTaskDetailActivity.this.openTaskApp();
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Enabled means the red selector and clickable. Disabled means the gray background and not
     * clickable.
     */
    private void setDownButtonEnabled(boolean enabled) {
        if (enabled) {
            this.downStatusText.setBackgroundResource(R.drawable.selector_shape_red);
            this.downStatusText.setClickable(true);
            return;
        }
        this.downStatusText.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
        this.downStatusText.setClickable(false);
    }

    private class TaskDownloadListener implements DownloadListener {

        @Override
        public void onWaiting(DownloadTask info) {
        }

        @Override
        public void onDownloadStart(DownloadTask info) {
            // Status reports all use type 1 and go through the same step codes: 1 when the
            // download starts, 2 when it completes, 3 once installed and 4 when the app is opened.
            AppUtils.reportTypedStatus(1, 1, info.getTaskId());
        }

        @Override
        public void onProgress(DownloadTask info, long total, long complete) {
            // The percent feeds the progress bar, while the button text gets the formatted total
            // and completed amounts.
            int percent = AppUtils.calcDownloadPercent(total, complete);
            PlayTaskDetailActivity.this.downStatusText.setText(AppUtils.formatDownloadProgress(total, complete));
            PlayTaskDetailActivity.this.downProgress.setProgress(percent);
        }

        /**
         * A paused download returns the button to the startable download state and hides the bar,
         * so the next tap resumes through STATE_PAUSED.
         */
        @Override
        public void onDownloadPaused(DownloadTask info) {
            PlayTaskDetailActivity.this.downStatusText.setText("下载");
            PlayTaskDetailActivity.this.downProgress.setVisibility(View.INVISIBLE);
            PlayTaskDetailActivity.this.setDownButtonEnabled(true);
        }

        @Override
        public void onDownloadComplete(DownloadTask info) {
            // onDownloadStart and onInstalled report with info.getTaskId(); this callback uses IDTask and
            // skips the report when no task has loaded.
            if (PlayTaskDetailActivity.this.taskInfo != null) {
                AppUtils.reportTypedStatus(1, 2, PlayTaskDetailActivity.this.taskInfo.IDTask);
            }
            PlayTaskDetailActivity.this.downProgress.setVisibility(View.INVISIBLE);
            PlayTaskDetailActivity.this.downStatusText.setText("安装");
            PlayTaskDetailActivity.this.setDownButtonEnabled(true);
        }

        /**
         * Because the task was added with auto-install on, this request installs straight away
         * unless a hold-install bitmap is available, in which case the hold-install dialog is
         * shown instead.
         */
        @Override
        public void onInstallRequest(DownloadTask info) {
            Bitmap bitmap = AppUtils.getHoldInstallBitmap();
            if (bitmap != null) {
                AppUtils.showHoldInstallDialog(PlayTaskDetailActivity.this, bitmap);
            } else {
                AppLoader.install(info.getUrl());
            }
        }

        /**
         * While installing, the red background stays but taps are disabled.
         */
        @Override
        public void onInstalling(DownloadTask info) {
            PlayTaskDetailActivity.this.downProgress.setVisibility(View.INVISIBLE);
            PlayTaskDetailActivity.this.downStatusText.setText("安装中");
            PlayTaskDetailActivity.this.downStatusText.setClickable(false);
            PlayTaskDetailActivity.this.downStatusText.setBackgroundResource(R.drawable.selector_shape_red);
        }

        @Override
        public void onError(DownloadTask info, DownloadError error) {
            // Download errors are handled entirely by AppUtils with this activity as context, and
            // the button is not reset here.
            AppUtils.handleDownloadError(PlayTaskDetailActivity.this, info, error);
        }

        @Override
        public void onInstalled(DownloadTask info, String packageName) {
            AppUtils.reportTypedStatus(1, 3, info.getTaskId());
            DownloadTask apkInfo = AppLoader.getRecord(info);
            if (apkInfo != null && PlayTaskDetailActivity.this.taskInfo != null) {
                AppUtils.deleteApkAfterInstall(PlayTaskDetailActivity.this.taskInfo.AppName, PlayTaskDetailActivity.this.taskInfo.CredentialID, apkInfo.getFileInfo().getDirectory() + File.separator + apkInfo.getFileInfo().getFileName());
            }
            // onAppInstalled is called with the package name stored on the download task, not the
            // packageName argument of this callback.
            PlayTaskDetailActivity.this.onAppInstalled(info.getPackageName());
        }

        @Override
        public void onReadyToOpen(DownloadTask info) {
            // The open tip is shown only on devices AppUtils flags as unsupported, and the next
            // onResume hides it again.
            if (AppUtils.isUnsupportedDevice(PlayTaskDetailActivity.this.getApplicationContext())) {
                PlayTaskDetailActivity.this.openTipText.setVisibility(View.VISIBLE);
            }
            PlayTaskDetailActivity.this.downProgress.setVisibility(View.INVISIBLE);
            PlayTaskDetailActivity.this.downStatusText.setText("试玩应用");
            PlayTaskDetailActivity.this.setDownButtonEnabled(true);
        }

        /**
         * Stops the open tip for the launched package once AppLoader reports the launch.
         */
        @Override
        public void onAppLaunched(DownloadTask info) {
            PlayTaskDetailActivity.this.tipAnimator.stopTip(info.getPackageName());
        }
    }

    /**
     * Intentionally empty, so reload requests have no effect on this page.
     */
    @Override
    public void setNeedReload(boolean reload) {

    }

    /**
     * Opening the app runs in a fixed order. The tip stops, status 4 is reported, and the monitor
     * record is created before the app starts. The package is then recorded as current and the
     * application is marked as going to the background. One second later the task's Content text
     * is shown through ToastManager, and if that throws it falls back to a plain long toast.
     */
    public void openTaskApp() {
        this.tipAnimator.stopTip(this.taskInfo.CredentialID);
        AppUtils.reportTypedStatus(1, 4, this.taskInfo.IDTask);
        startMonitoring();
        PackageUtil.openApp(this, this.taskInfo.CredentialID);
        AppState.currentAppPackage = this.taskInfo.CredentialID;
        ZKApplication.getInstance().markBackground();
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ToastManager.getInstance().showToast(PlayTaskDetailActivity.this.taskInfo.Content, 1);
                } catch (Exception e) {
                    Toaster.getInstance().show(PlayTaskDetailActivity.this.taskInfo.Content, Toast.LENGTH_LONG);
                }
            }
        }, 1000L);
    }

    /**
     * The delayed performClick goes through DownloadClickListener, so it follows the same state
     * checks as a real tap. The 200 ms delay posts it on the handler after bindTaskInfo has
     * finished.
     */
    private void autoClickDownload() {
        if (!TextUtils.isEmpty(this.autoDownFlag) && this.autoDownFlag.equals("1")) {
            this.autoDownFlag = "0";
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlayTaskDetailActivity.this.downStatusText.performClick();
                }
            }, 200L);
        }
    }

    /**
     * Only events with source 2 and type 1 trigger the running-task check, and all others are
     * ignored.
     */
    @Override
    public void onEvent(int source, int type, int state, Object object) {
        if (source == 2 && type == 1) {
            checkRunningTask(false);
        }
    }

    /**
     * After a locale change, a file that is downloaded but not yet installed is sent to install
     * again.
     */
    @Override
    public void onLocaleChanged() {
        super.onLocaleChanged();
        if (this.taskInfo != null && AppLoader.getState(this.taskInfo.UrlDownload) == AppLoader.STATE_DOWNLOADED) {
            AppLoader.install(this.taskInfo.UrlDownload);
        }
    }
}

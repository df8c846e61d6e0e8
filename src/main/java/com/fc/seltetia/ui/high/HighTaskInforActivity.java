/*
 * Shows one task fetched from the server by its ID, then drives its app through download, install
 * and launch with AppLoader before sending the user to screenshot submission. initView reads the
 * intent extras, initData builds the views and registers this activity with MessageCenter and
 * AppLoader, and initListener requests the task info that bindTaskInfo puts on screen. AppLoader
 * callbacks set the status label and button states, and a tap on the status view takes the next
 * step for the current loader state. openTaskApp launches the app, starts PicMonitor and stores a
 * prefs flag that the open button needs before it moves on to ChoicePicActivity2. A successful
 * screenshot result, or giving up from the back dialog, ends in clearTaskState.
 */
package com.fc.seltetia.ui.high;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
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
import com.fc.seltetia.model.tagHighTaskDetaileInfo;
import com.fc.seltetia.picmonitor.PicMonitor;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.TaskListActivity;
import com.fc.seltetia.ui.TaskTipAnimator;
import com.fc.seltetia.ui.WebActivity;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.utils.AppUtils;
import com.fc.seltetia.utils.JsonParser;
import com.fc.seltetia.utils.PrefsHelper;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.fc.seltetia.view.ToastManager;
import com.fc.seltetia.view.ViewPicExample;
import com.fc.seltetia.view.ViewTitle;
import com.brasarel.event.MessageCenter;
import com.brasarel.event.EventListener;
import com.brasarel.cache.ImageLoader;
import com.brasarel.cache.ImageRequest;
import com.brasarel.cache.LoadCallback;
import com.brasarel.util.SystemUtil;
import com.brasarel.util.Toaster;
import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestDispatcher;
import com.google.gson.Gson;
import com.lingku.apploadlib.util.PackageUtil;
import com.lingku.apploadlib.apploader.AppLoader;
import com.lingku.apploadlib.apploader.listener.DownloadListener;
import com.lingku.apploadlib.apploader.listener.DownloadError;
import com.lingku.apploadlib.apploader.task.DownloadTask;
import com.lingku.apploadlib.log.LogUtil;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 高额任务
 */
public class HighTaskInforActivity extends ZKBaseActivity implements EventListener, DownloadListener {

    /**
     * Task detail screen. It registers with MessageCenter and AppLoader in initData, and clearTaskState
     * is the path that unregisters both and finishes the screen.
     */
    private ScrollView rootScroll;
    private ImageView iconView;
    private TextView nameView;
    private TextView rmbView;
    private TextView taskStepView;
    private TextView downStatusView;
    private TextView openButton;
    private ProgressBar downProgressBar;
    private RelativeLayout rewardLayout;
    private TextView signAwardView;
    /**
     * Created in initView on the calling thread's looper; carries the delayed auto-download tap
     * and the delayed PicMonitor start.
     */
    private Handler handler;
    /**
     * Null until the info request parses; the shared click listener is attached only in
     * bindTaskInfo, so clicks always see it set.
     */
    private tagHighTaskDetaileInfo taskInfo;
    /**
     * Gson form of taskInfo, written after JTNum and DemoPicList are adjusted, and passed to
     * ChoicePicActivity2 as "data".
     */
    private String taskJson;
    private TextView exampleView;
    private ViewPicExample examplePicView;
    private TextView openTipView;
    /**
     * Intent extra; only the value "1" triggers one automatic download tap, after which
     * autoClickDown sets it to "0".
     */
    private String autoDown;

    @Override
    protected void initView() {
        // appId comes from the intent; if it stays empty, initListener finishes the screen without
        // any request.
        if (getIntent() != null) {
            appId = getIntent().getStringExtra("appId");
            autoDown = getIntent().getStringExtra("autoDown");
        }
        handler = new Handler();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_hightask_openapp);
        // These registrations are undone in both onDestroy and clearTaskState.
        MessageCenter.getInstance().register(this);
        AppLoader.addListener(this);

        ViewTitle titleBar = (ViewTitle) findViewById(R.id.title);
        titleBar.setTitleText(this, "应用任务详情");
        titleBar.setBackText("返回");
        // A positive stored value is applied as an RGB color; zero or a negative value falls back
        // to the title_bg resource.
        if (TaskListActivity.titleBgColor > 0) {
            titleBar.setBgColorRgb(TaskListActivity.titleBgColor);
        } else {
            titleBar.setBgColor(R.color.title_bg);
        }

        rootScroll = (ScrollView) findViewById(R.id.rootContainer);
        // Kept invisible until bindTaskInfo runs, so empty fields are not shown while the request
        // is pending.
        rootScroll.setVisibility(View.INVISIBLE);
        rewardLayout = (RelativeLayout) findViewById(R.id.paRL);
        signAwardView = (TextView) findViewById(R.id.signAward);
        iconView = (ImageView) findViewById(R.id.icon);
        nameView = (TextView) findViewById(R.id.name);
        rmbView = (TextView) findViewById(R.id.rmb);
        taskStepView = (TextView) findViewById(R.id.taskStep);
        downStatusView = (TextView) findViewById(R.id.downStatus);
        openButton = (TextView) findViewById(R.id.open);
        openTipView = (TextView) findViewById(R.id.openTip);
        // Hidden at start; onReadyToOpen shows it on devices AppUtils reports as unsupported, and
        // onResume hides it again.
        openTipView.setVisibility(View.GONE);
        downProgressBar = (ProgressBar) findViewById(R.id.downProgress);
        exampleView = (TextView) findViewById(R.id.example);
        LinearLayout containerView = (LinearLayout) findViewById(R.id.containerLL);
        // Screens 480 px wide or narrower get 25 dp side padding and 10 dp bottom padding,
        // converted to pixels with dip2px.
        if (AppState.screenWidth <= 480) {
            int hPadding = SystemUtil.dip2px(getApplicationContext(), 25.0F);
            containerView.setPadding(hPadding, 0, hPadding, SystemUtil.dip2px(getApplicationContext(), 10.0F));
        }

        // The animator gets its tag only later, from the CredentialID set in bindTaskInfo.
        tipAnimator = new TaskTipAnimator(3,
                getApplicationContext(), handler, downStatusView, openTipView);
    }


    /**
     * Task ID from the intent; sent as IDTask to the info API and as "id" to giveup, and used as
     * the payload of the posted events.
     */
    String appId;

    TaskTipAnimator tipAnimator;

    /**
     * Scrolls to the bottom of the content and shows the tip when the package matches this task.
     */
    private void onAppInstalled(String packageName) {
        // Acts only when the task has loaded and the package matches its CredentialID. If the
        // container is 1800 px and the scroll view is 1200 px, it scrolls to 600 px. Content that
        // already fits is not scrolled.
        if (taskInfo != null && packageName.equals(taskInfo.CredentialID)) {
            LinearLayout container = (LinearLayout) findViewById(R.id.ll);
            int containerHeight = container.getHeight();
            int scrollHeight = rootScroll.getHeight();
            if (containerHeight > scrollHeight) {
                rootScroll.scrollTo(0, containerHeight - scrollHeight);
            }
            // The tip is started only on the matching-package path above.
            tipAnimator.startTip(this, packageName);
        }
    }


    @Override
    protected void onDestroy() {
        // Unregistering again here covers exits that bypass clearTaskState, such as the system
        // destroying the activity.
        super.onDestroy();
        AppLoader.removeListener(this);
        MessageCenter.getInstance().unregister(this);
    }

    @Override
    protected void initListener() {

        if (TextUtils.isEmpty(appId)) {
            ActivityNavigator.finishActivity(this);
            return;
        }
        // The key "jietu/info" matches the one passed to showNetRetryDialog, so a retry reuses the
        // same loading bar.
        showLoadingBar("jietu/info", 1);

        Map<String, String> params = new HashMap<>();
        params.put("IDTask", appId);
        // buildParams wraps the IDTask map with a fixed second argument before the POST to
        // gaoe/info.
        RequestDispatcher.getInstance().request(this, AppConstants.apiBaseUrl + "gaoe/info",
                HttpRequest.buildParams(params, "leeencry"), new ApiCallback() {

                    @Override
                    public void onError(int code, String message, HttpRequest request) {
                        super.onError(code, message, request);
                        dismissProgress();
                        // Only code 51 offers a retry of the same request; any other error leaves
                        // the screen hidden after the base handler runs.
                        if (code == 51) {
                            AppUtils.showNetRetryDialog("jietu/info", 1, HighTaskInforActivity.this, request);
                        }
                    }

                    @Override
                    public void onSuccess(Object data) {
                        dismissProgress();
                        // The local variable shadows the field; bindTaskInfo assigns the field. A
                        // parse result of null only raises a toast.
                        tagHighTaskDetaileInfo taskInfo = JsonParser.fromJson((JSONObject) data, tagHighTaskDetaileInfo.class);
                        if (taskInfo != null) {
                            bindTaskInfo(taskInfo);
                        } else {
                            Toaster.getInstance().showRes(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
                        }
                    }
                });
    }

    private void bindTaskInfo(tagHighTaskDetaileInfo taskInfo) {
        this.taskInfo = taskInfo;
        // Copies the time limit, screenshot directories and device-limit match into static
        // AppState fields, where other screens can read them.
        AppState.screenshotTimeLimit = this.taskInfo.TimeLimit;
        AppState.screenshotDirs = this.taskInfo.ScreenshotsDir;
        AppState.deviceInLimitList = matchesDeviceVersion(this.taskInfo.limitList);
        rootScroll.setVisibility(View.VISIBLE);

        // extraTaskTip is rendered as HTML; when it is empty the whole reward row is removed.
        if (!TextUtils.isEmpty(this.taskInfo.extraTaskTip)) {
            signAwardView.setText(Html.fromHtml(this.taskInfo.extraTaskTip));
        } else {
            rewardLayout.setVisibility(View.GONE);
        }
        // The second ImageRequest argument, 1, is the type that logoLoadCallback checks before
        // setting the icon.
        ImageLoader.getInstance().load(new ImageRequest(taskInfo.Logo, 0, 1, 0, 0), logoLoadCallback);

        nameView.setText(String.format(getResources().getString(R.string.pictask_taskname), taskInfo.Title));
        rmbView.setText(this.taskInfo.Gold);
        taskStepView.setText(Html.fromHtml(this.taskInfo.Content));

        // One listener instance serves the open button, the status view and the example link.
        ButtonClickListener clickListener = new ButtonClickListener();
        openButton.setOnClickListener(clickListener);
        downStatusView.setOnClickListener(clickListener);
        exampleView.setOnClickListener(clickListener);

        if (this.taskInfo.DemoPic != null && !TextUtils.isEmpty(this.taskInfo.DemoPic.Src)
                && this.taskInfo.DemoPic.High > 0 && this.taskInfo.DemoPic.Width > 0
                && this.taskInfo.DemoPic.Src.startsWith("http")) {
            this.taskInfo.JTNum = 1;
            this.taskInfo.DemoPicList = new ArrayList<>();
            this.taskInfo.DemoPicList.add(this.taskInfo.DemoPic);
        } else {
            this.taskInfo.JTNum = 0;
            exampleView.setVisibility(View.GONE);
        }
        // Serialized after the JTNum edit so the screenshot screen gets the adjusted count and
        // list.
        taskJson = new Gson().toJson(this.taskInfo);

        if (!TextUtils.isEmpty(this.taskInfo.NoticeMsg)) {
            showNoticeDialog(this.taskInfo.NoticeMsg);
        }

        tipAnimator.setTipTag(taskInfo.CredentialID);

        // Default label and button states; AppLoader callbacks replace them once the loader
        // reports the real state.
        downStatusView.setText("下载");
        setDownButtonEnabled(true);
        setOpenButtonEnabled(false);
        // Auto-install is on, and the task ID and CredentialID set here are what the callbacks
        // read back through getTaskId and getCredentialId.
        AppLoader.addTask(new DownloadTask(taskInfo.UrlDownload)
                .setTaskId(taskInfo.IDTask).setCredentialId(taskInfo.CredentialID).setAutoInstall(true));
        AppLoader.refreshState(taskInfo.UrlDownload);

        // A download is auto-started only from the none or paused state, and autoClickDown then
        // still requires autoDown to be "1".
        int state = AppLoader.getState(taskInfo.UrlDownload);
        if (state == AppLoader.STATE_NONE || state == AppLoader.STATE_PAUSED) {
            autoClickDown();
        }
    }

    /**
     * Dialog mode 2; both cancel and confirm only dismiss it.
     */
    private void showNoticeDialog(String message) {
        final DialogHelper dialog = new DialogHelper(this);
        dialog.show(2, new DialogListener() {
            @Override
            public void onCancel() {
                super.onCancel();
                dialog.dismiss();
            }

            @Override
            public void onConfirm() {
                super.onConfirm();
                dialog.dismiss();
            }
        });
        dialog.showMessage("应用任务提示", message);
        dialog.showDialog();
    }

    /**
     * Removes the loader task before asking the server, so a failed giveup request still leaves
     * the download removed.
     */
    private void giveUpTask() {
        if (taskInfo != null) {
            AppLoader.removeTask(taskInfo.UrlDownload);
        }
        showLoadingBar("giveup", 1);

        HashMap<String, String> params = new HashMap<>();
        params.put("id", appId);
        // Type "3" is sent with the task ID.
        params.put("type", "3");
        RequestDispatcher.getInstance().request(this, AppConstants.apiBaseUrl + "giveup",
                HttpRequest.buildParams(params, "leeencry"), new ApiCallback() {
                    @Override
                    public void onError(int code, String message, HttpRequest request) {
                        super.onError(code, message, request);
                        hideLoadingBar("giveup");
                        // 51 offers a retry; -1 posts event 9 and closes the screen as success
                        // does with event 7; other codes keep the screen open.
                        if (code == 51) {
                            AppUtils.showNetRetryDialog("giveup", 1, HighTaskInforActivity.this, request);
                        } else if (code == -1) {
                            MessageCenter.getInstance().post(9, 3, 0, appId);
                            clearTaskState();
                        }
                    }

                    @Override
                    public void onSuccess(Object data) {
                        hideLoadingBar("giveup");
                        MessageCenter.getInstance().post(7, 3, 0, appId);
                        clearTaskState();
                    }
                });
    }

    /**
     * Teardown used by both give-up and screenshot submission: it resets the stored monitor count,
     * stops PicMonitor, drops both listener registrations and the loader task, then finishes.
     */
    final void clearTaskState() {
        AppLoader.removeListener(this);
        if (taskInfo != null) {
            // Zeroing this counter means hasReachedOpenTime starts from 0 if the task is opened
            // again.
            PrefsHelper.getInstance().putInt("picmonitor_" + taskInfo.CredentialID, 0);
        }
        PicMonitor.getInstance().stop();
        MessageCenter.getInstance().unregister(this);
        if (taskInfo != null) {
            AppLoader.removeTask(taskInfo.UrlDownload);
        }
        ActivityNavigator.finishActivity(this);
    }

    public void onScreenshotSubmitted() {
        clearTaskState();
    }

    class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The status view's action follows the loader state: none or paused starts the
            // download, downloaded installs, installed opens the app; any other state does
            // nothing.
            if (v.getId() == R.id.downStatus) {
                int state = AppLoader.getState(taskInfo.UrlDownload);
                if (state == AppLoader.STATE_NONE || state == AppLoader.STATE_PAUSED) {
                    AppLoader.startDownload(taskInfo.UrlDownload);
                    if (downProgressBar.getVisibility() != View.VISIBLE) {
                        downProgressBar.setVisibility(View.VISIBLE);
                    }
                    // Blocks repeated starts until onDownloadPaused or a later callback re-enables
                    // the view.
                    downStatusView.setClickable(false);
                    downStatusView.setBackgroundResource(0);
                } else if (state == AppLoader.STATE_DOWNLOADED) {
                    // A non-null hold-install bitmap shows that dialog in place of a direct
                    // install.
                    Bitmap qrBitmap = AppUtils.getHoldInstallBitmap();
                    if (qrBitmap != null) {
                        AppUtils.showHoldInstallDialog(HighTaskInforActivity.this, qrBitmap);
                    } else {
                        AppLoader.install(taskInfo.UrlDownload);
                    }
                } else if (state == AppLoader.STATE_INSTALLED) {
                    openTaskApp();
                }
            } else if (v.getId() == R.id.open) {
                // Debounces rapid taps before any state is read.
                if (AppUtils.isFastRepeatClick()) {
                    return;
                }
                if (taskInfo == null) {
                    return;
                }
                // Needs state 8 plus the flag stored by openTaskApp. The key is IDTask,
                // CredentialID and IDJT concatenated.
                if (AppLoader.getState(taskInfo.UrlDownload) == AppLoader.STATE_INSTALLED &&
                        PrefsHelper.getInstance().getBoolean(taskInfo.IDTask + taskInfo.CredentialID + taskInfo.IDJT, false)) {

                    // Until the monitored count reaches OpenTime, the task's own Toast text is
                    // shown in place of moving on.
                    if (!hasReachedOpenTime()) {
                        Toaster.getInstance().show(taskInfo.Toast, Toast.LENGTH_SHORT);
                    } else {
                        // from 4 and request code 1; onActivityResult treats code 1 with RESULT_OK
                        // as a finished submission.
                        Bundle b = new Bundle();
                        b.putInt("from", 4);
                        b.putString("data", taskJson);
                        ActivityNavigator.startActivityForResultWithAnim(HighTaskInforActivity.this, ChoicePicActivity2.class, 1, b);
                    }
                } else {
                    Toaster.getInstance().show("请先下载安装，且按要求完成任务！", Toast.LENGTH_SHORT);
                }
            } else if (v.getId() == R.id.help) {
                Bundle b = new Bundle();
                b.putString("url", taskInfo.HelpUrl);
                b.putString("title", "如何完成高额任务");
                ActivityNavigator.startActivityWithBundle(HighTaskInforActivity.this, WebActivity.class, b);
            } else if (v.getId() == R.id.example) {
                // Created once with DemoPic and reused on later taps.
                if (examplePicView == null) {
                    examplePicView = new ViewPicExample(HighTaskInforActivity.this, taskInfo.DemoPic);
                }
                examplePicView.show();
                examplePicView.startAnimation(AnimationUtils.loadAnimation(HighTaskInforActivity.this, R.anim.activity_zoom_in));
            }
        }
    }

    @Override
    public void onBack() {
        // Dialog mode 1: the left button gives up the task, the right one only closes the dialog.
        final DialogHelper dialog = new DialogHelper(HighTaskInforActivity.this);
        dialog.show(1, new DialogListener() {
            @Override
            public void onLeftClick() {
                super.onLeftClick();
                dialog.dismiss();
                giveUpTask();
            }

            @Override
            public void onRightClick() {
                super.onRightClick();
                dialog.dismiss();
            }
        });
        // showAbandonTask gets (true, false) when the app is installed, (false, true) while it is
        // downloading, and (false, false) otherwise or when no task has loaded.
        if (taskInfo != null) {
            if (PackageUtil.isInstalled(taskInfo.CredentialID)) {
                dialog.showAbandonTask(true, false);
            } else {
                if (AppLoader.getState(taskInfo.UrlDownload) == AppLoader.STATE_DOWNLOADING) {
                    dialog.showAbandonTask(false, true);
                } else {
                    dialog.showAbandonTask(false, false);
                }
            }
        } else {
            dialog.showAbandonTask(false, false);
        }
        dialog.showDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes an open example picture; otherwise it shows the abandon dialog,
            // and it is consumed in both cases.
            if (examplePicView != null && examplePicView.hideIfVisible()) {
                return true;
            }
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Disabling only greys the background; taps still reach the click handler, whose state and
     * flag check then shows the reminder toast.
     */
    private void setOpenButtonEnabled(boolean enabled) {
        if (enabled) {
            openButton.setBackgroundResource(R.drawable.selector_shape_red);
            openButton.setClickable(true);
        } else {
            openButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
        }
    }

    /**
     * Unlike the open button, this one toggles clickability together with the background.
     */
    private void setDownButtonEnabled(boolean enabled) {
        if (enabled) {
            downStatusView.setBackgroundResource(R.drawable.selector_shape_red);
            downStatusView.setClickable(true);
        } else {
            downStatusView.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            downStatusView.setClickable(false);
        }
    }

    private void autoClickDown() {
        if (TextUtils.isEmpty(autoDown) || !autoDown.equals("1")) {
            return;
        }
        // Reset before posting so the automatic tap fires at most once for this activity.
        this.autoDown = "0";

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs the same downStatus branch as a user tap, 200 ms after bindTaskInfo.
                downStatusView.performClick();
            }
        }, 200);
    }

    /**
     * Launches the app, then sets the flag that enables the open button in onReadyToOpen and in
     * the open click.
     */
    public void openTaskApp() {
        beginScreenshotTask();
        // The flag is written after the launch call, and onReadyToOpen and the open click both
        // read it under the same key.
        PrefsHelper.getInstance().putBoolean(taskInfo.IDTask + taskInfo.CredentialID + taskInfo.IDJT, true);
    }

    private void beginScreenshotTask() {
        // Stops the tip, reports status (4, 4), launches the package and records it in AppState
        // before marking the application as in background.
        tipAnimator.stopTip(taskInfo.CredentialID);

        AppUtils.reportTypedStatus(4, 4, taskInfo.IDTask);
        PackageUtil.openApp(HighTaskInforActivity.this, taskInfo.CredentialID);
        AppState.currentAppPackage = taskInfo.CredentialID;

        ZKApplication.getInstance().markBackground();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // If ToastManager throws, the same text goes through Toaster; PicMonitor
                    // starts one second after launch in either case.
                    ToastManager.getInstance().showToast("请按任务要求截图", Toast.LENGTH_LONG);
                } catch (Exception e) {
                    Toaster.getInstance().show("请按任务要求截图", Toast.LENGTH_LONG);
                }
                PicMonitor.getInstance().start(taskInfo.IDTask, taskInfo.AppName, taskInfo.CredentialID, getApplicationContext());
            }
        }, 1000);
    }

    /**
     * Only type-1 requests set the icon; progress and failures are ignored, so a failed load
     * leaves the layout's default image.
     */
    LoadCallback logoLoadCallback = new LoadCallback() {
        @Override
        public void onLoadProgress(ImageRequest imageInfo, int percent) {
        }

        @Override
        public void onLoadFailed(ImageRequest imageInfo, int errorCode) {
        }

        @Override
        public void onImageLoaded(ImageRequest imageInfo, final Bitmap image) {
            if (imageInfo.type == 1) {
                iconView.setImageBitmap(image);
            }
        }
    };

    /**
     * Compares the count PicMonitor's prefs key holds against OpenTime; for example, a stored 45
     * with OpenTime 60 gives false, and 60 gives true. A missing key reads as 0.
     */
    private boolean hasReachedOpenTime() {
        if (taskInfo == null) return false;
        int elapsedSeconds = PrefsHelper.getInstance().getInt("picmonitor_" + taskInfo.CredentialID, 0);
        return elapsedSeconds >= taskInfo.OpenTime;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.debug("tag", "aty onResume");
        if (taskInfo != null) {
            // Re-reads loader state after returning from another app and hides the open tip.
            // onReadyToOpen may show the tip again.
            AppLoader.refreshState(taskInfo.UrlDownload);
            openTipView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEvent(int type, int cmd, int subType, Object data) {
        // Type 12 and 13 events carry a package name in data; 12 goes through the package match in
        // onAppInstalled, 13 stops that package's tip.
        if (12 == type) {
            onAppInstalled(data.toString());
        } else if (13 == type) {
            tipAnimator.stopTip(data.toString());
        }
    }

    @Override
    public void onLocaleChanged() {
        super.onLocaleChanged();
        // When the task is already downloaded, a locale change starts its install.
        if (taskInfo != null && AppLoader.getState(taskInfo.UrlDownload) == AppLoader.STATE_DOWNLOADED) {
            AppLoader.install(taskInfo.UrlDownload);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or result leaves the task open.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            onScreenshotSubmitted();
        }
    }

    @Override
    public void onWaiting(DownloadTask task) {

    }

    @Override
    public void onDownloadStart(DownloadTask task) {
        // Status reports for this flow use first argument 4 and second 1 on start, 2 on
        // completion, 3 on install and 4 when the app is opened.
        AppUtils.reportTypedStatus(4, 1, task.getTaskId());
    }

    @Override
    public void setNeedReload(boolean reload) {

    }

    @Override
    public void onProgress(DownloadTask task, long totalSize, long downloadSize) {
        // The bar takes a percent from calcDownloadPercent, while the label shows
        // formatDownloadProgress text.
        int progress = AppUtils.calcDownloadPercent(downloadSize, totalSize);
        downStatusView.setText(AppUtils.formatDownloadProgress(downloadSize, totalSize));
        downProgressBar.setProgress(progress);
    }

    @Override
    public void onDownloadPaused(DownloadTask task) {
        // Restores the tappable "download" state that the start branch of the click handler
        // disabled.
        downStatusView.setText("下载");
        downProgressBar.setVisibility(View.INVISIBLE);
        setDownButtonEnabled(true);
        setOpenButtonEnabled(false);
    }

    @Override
    public void onDownloadComplete(DownloadTask task) {
        AppUtils.reportTypedStatus(4, 2, task.getTaskId());
        downProgressBar.setVisibility(View.INVISIBLE);
        // With the state now downloaded, the next tap on the label takes the install branch.
        downStatusView.setText("安装");
        setDownButtonEnabled(true);
        setOpenButtonEnabled(false);
    }

    @Override
    public void onInstallRequest(DownloadTask task) {
        // Same hold-install choice as the downloaded-state tap.
        Bitmap bitmap = AppUtils.getHoldInstallBitmap();
        if (bitmap != null) {
            AppUtils.showHoldInstallDialog(this, bitmap);
        } else {
            AppLoader.install(task.getUrl());
        }
    }

    @Override
    public void onInstalling(DownloadTask task) {
        downProgressBar.setVisibility(View.INVISIBLE);
        downStatusView.setText("安装中");
        // Red background but not clickable, so no step can be started during install.
        downStatusView.setClickable(false);
        downStatusView.setBackgroundResource(R.drawable.selector_shape_red);
        setOpenButtonEnabled(false);
    }

    @Override
    public void onReadyToOpen(DownloadTask task) {
        if (AppUtils.isUnsupportedDevice(getApplicationContext())) {
            openTipView.setVisibility(View.VISIBLE);
        }
        downProgressBar.setVisibility(View.INVISIBLE);
        downStatusView.setText("打开应用");
        setDownButtonEnabled(true);
        // The open button lights only after openTaskApp has stored its flag, so the app must be
        // launched from here first.
        if (taskInfo != null && PrefsHelper.getInstance().getBoolean(taskInfo.IDTask + taskInfo.CredentialID + taskInfo.IDJT, false)) {
            setOpenButtonEnabled(true);
        } else {
            setOpenButtonEnabled(false);
        }
    }

    @Override
    public void onError(DownloadTask task, DownloadError err) {
        // Download errors are handled entirely by AppUtils.
        AppUtils.handleDownloadError(this, task, err);
    }

    @Override
    public void onInstalled(DownloadTask task, String packageName) {
        AppUtils.reportTypedStatus(4, 3, task.getTaskId());

        // Passes the task's CredentialID, not the packageName argument, so onAppInstalled matches
        // against the task's own package.
        onAppInstalled(task.getCredentialId());
        if (taskInfo != null) {
            DownloadTask result = AppLoader.getRecord(task);
            if (result != null) {
                // APK path is the record's directory, a separator and the file name, for example
                // "/dl" + "/" + "a.apk" gives "/dl/a.apk".
                String apkPath = result.getFileInfo().getDirectory() + File.separator + result.getFileInfo().getFileName();
                AppUtils.deleteApkAfterInstall(taskInfo.AppName, taskInfo.CredentialID, apkPath);
            }
        }
    }

    @Override
    public void onAppLaunched(DownloadTask task) {
        // Clears the tip for the launched task's package.
        tipAnimator.stopTip(task.getCredentialId());
    }
}

/*
 * Shows one screenshot task fetched from the server, drives download, install and launch of the
 * task's app through AppLoader, and then hands the task on to the picture submission screen.
 * initView reads the appId and taskId extras, which initListener sends in the "jietu/info"
 * request. A valid reply goes to showTaskInfo, which fills the views, builds the JSON handed to
 * ChoicePicActivity2, writes screenshot settings into static AppState and registers a DownloadTask
 * keyed by UrlDownload. AppLoader callbacks then rewrite the download button's label and
 * background, and a click on it acts on the loader's current state. onBack undoes the listener
 * registrations, stops PicMonitor and drops the loader task.
 */
package com.fc.seltetia.ui.jt;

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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKApplication;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.model.tagHighTaskDetaileInfo;
import com.fc.seltetia.model.tagPicTaskDetaileInfo;
import com.fc.seltetia.picmonitor.PicMonitor;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.TaskListActivity;
import com.fc.seltetia.ui.TaskTipAnimator;
import com.fc.seltetia.ui.WebActivity;
import com.fc.seltetia.ui.high.ChoicePicActivity2;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.utils.AppUtils;
import com.fc.seltetia.utils.JsonParser;
import com.fc.seltetia.utils.PrefsHelper;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.fc.seltetia.view.ToastManager;
import com.fc.seltetia.view.ViewPicExample;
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
import com.google.gson.Gson;
import com.lingku.apploadlib.apploader.AppLoader;
import com.lingku.apploadlib.apploader.listener.DownloadError;
import com.lingku.apploadlib.apploader.listener.DownloadListener;
import com.lingku.apploadlib.apploader.task.DownloadTask;
import com.lingku.apploadlib.util.PackageUtil;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself with both AppLoader and MessageCenter in initData; in the shown code only
 * onBack removes those registrations.
 */
public class PicTaskInforActivity extends ZKBaseActivity implements DownloadListener, EventListener {
    private ScrollView rootContainer;
    private ImageView iconView;
    private TextView nameView, goldView, stepView;
    private ProgressBar downProgressBar;
    private TextView openTipView;
    private TextView downStatusView;
    private TextView openButton;
    private TextView exampleView;
    /**
     * Created in initView and shared by the TaskTipAnimator and the delayed toast and monitor
     * start in openTaskApp.
     */
    private Handler handler;
    /**
     * Taken from the intent extras and sent unchanged in the info request; either stays null if
     * the extra is absent.
     */
    private String appId, taskId;
    private TaskTipAnimator tipAnimator;
    private ViewPicExample picExample;
    /**
     * Gson form of the tagHighTaskDetaileInfo built in showTaskInfo; it is passed as "data" to
     * ChoicePicActivity2 and is null until the info request succeeds.
     */
    private String taskJson;
    /**
     * Null until showTaskInfo runs; onBack, onResume, onCredentialReady and the open click test
     * it, since they can run before the request returns.
     */
    private tagPicTaskDetaileInfo taskInfo;

    @Override
    protected void initView() {
        if (getIntent() != null) {
            appId = getIntent().getStringExtra("appId");
            taskId = getIntent().getStringExtra("taskId");
        }
        // Created on the thread that runs initView, so runnables posted through it run on that
        // thread's looper.
        handler = new Handler();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_taskpic_openapp);
        // Both registrations are removed again in onBack; the activity gets onEvent and the
        // download callbacks until then.
        MessageCenter.getInstance().register(this);
        AppLoader.addListener(this);
        ViewTitle titleView = (ViewTitle) findViewById(R.id.title);
        titleView.setTitleText(this, "深度任务详情");
        titleView.setBackText("返回");
        // A value above zero is used as an RGB color; zero or below falls back to the title_bg
        // resource.
        if (TaskListActivity.titleBgColor > 0) {
            titleView.setBgColorRgb(TaskListActivity.titleBgColor);
        } else {
            titleView.setBgColor(R.color.title_bg);
        }

        rootContainer = (ScrollView) findViewById(R.id.rootContainer);
        // Kept invisible until showTaskInfo, so a loading or failed screen never shows the empty
        // layout.
        rootContainer.setVisibility(View.INVISIBLE);
        iconView = (ImageView) findViewById(R.id.icon);
        nameView = (TextView) findViewById(R.id.name);
        goldView = (TextView) findViewById(R.id.rmb);
        stepView = (TextView) findViewById(R.id.taskStep);
        downStatusView = (TextView) findViewById(R.id.downStatus);
        openButton = (TextView) findViewById(R.id.open);
        openTipView = (TextView) findViewById(R.id.openTip);
        // Shown again only by onReadyToOpen on an unsupported device; onResume hides it.
        openTipView.setVisibility(View.GONE);
        downProgressBar = (ProgressBar) findViewById(R.id.downProgress);
        exampleView = (TextView) findViewById(R.id.example);


        LinearLayout containerLL = (LinearLayout) findViewById(R.id.containerLL);
        // Screens 480 px wide or narrower get 25 dp side padding and 10 dp bottom padding on the
        // content column.
        if (AppState.screenWidth <= 480) {
            int padding = SystemUtil.dip2px(getApplicationContext(), 25);
            containerLL.setPadding(padding, 0, padding, SystemUtil.dip2px(getApplicationContext(), 10));
        }

        tipAnimator = new TaskTipAnimator(4, getApplicationContext(),
                handler, downStatusView, openTipView);

    }


    @Override
    protected void initListener() {
        // Uses the same tag and count that onError passes to the retry dialog for this request.
        showLoadingBar("jietu/info", 1);
        Map<String, String> infoPara = new HashMap<>();
        infoPara.put("appId", appId);
        infoPara.put("IDJT", taskId);
        RequestDispatcher.getInstance().request(this, AppConstants.apiBaseUrl
                        + "jietu/info",
                HttpRequest.buildParams(infoPara, "leeencry"), new ApiCallback() {
                    @Override
                    public void onError(int resultcode, String msgerr, HttpRequest data) {
                        super.onError(resultcode, msgerr, data);
                        dismissProgress();
                        // Only result code 51 offers a retry dialog; any other error gets just the
                        // superclass handling and a dismissed progress bar.
                        if (resultcode == 51) {
                            AppUtils.showNetRetryDialog("jietu/info", 1, PicTaskInforActivity.this, data);
                        }
                    }

                    @Override
                    public void onSuccess(Object datao) {
                        dismissProgress();
                        // The success payload is cast to JSONObject, so any other payload type
                        // throws here.
                        tagPicTaskDetaileInfo taskInfor = JsonParser.fromJson((JSONObject) datao, tagPicTaskDetaileInfo.class);
                        // UrlDownload and CredentialID are required because they become the loader
                        // task key and the package name; without them the screen stays invisible
                        // after a toast.
                        if (taskInfor == null || TextUtils.isEmpty(taskInfor.UrlDownload)
                                || TextUtils.isEmpty(taskInfor.CredentialID)) {
                            Toaster.getInstance().showRes(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
                            return;
                        }
                        showTaskInfo(taskInfor);
                    }
                });
    }

    private void showTaskInfo(tagPicTaskDetaileInfo taskInfor) {
        taskInfo = taskInfor;
        //为了使用其他点击的文件代码，在这里构造一个兼容的对象
        tagHighTaskDetaileInfo highTaskInfo = new tagHighTaskDetaileInfo();
        highTaskInfo.IDTask = taskInfor.IDTask;
        highTaskInfo.IDJT = taskInfor.IDJT;
        highTaskInfo.SubmitTip = taskInfor.SubmitTip;
        // JTNum becomes 1 only for an http source with positive width and height; for example,
        // Width 0 gives JTNum 0 and no DemoPicList. The same test at the example button hides it.
        if (taskInfo.DemoPic == null || TextUtils.isEmpty(taskInfo.DemoPic.Src)
                || taskInfo.DemoPic.High <= 0 || taskInfo.DemoPic.Width <= 0
                || !taskInfo.DemoPic.Src.startsWith("http")) {
            highTaskInfo.JTNum = 0;
        } else {
            highTaskInfo.JTNum = 1;
            highTaskInfo.DemoPicList = new ArrayList<>();
            highTaskInfo.DemoPicList.add(taskInfor.DemoPic);
        }
        Gson gson = new Gson();
        // Serialized once here, so later changes to taskInfo do not reach the submit screen.
        taskJson = gson.toJson(highTaskInfo);


        // Static AppState fields outlive this activity and are overwritten by the next task that
        // is shown.
        AppState.screenshotTimeLimit = taskInfo.TimeLimit;
        AppState.screenshotDirs = taskInfo.ScreenshotsDir;
        AppState.deviceInLimitList = matchesDeviceVersion(taskInfo.limitList);
        rootContainer.setVisibility(View.VISIBLE);
        // bitmapListener applies a result only when its request type is 1.
        ImageLoader.getInstance().load(new ImageRequest(taskInfo.Logo, 0, 1, 0, 0), bitmapListener);
        nameView.setText(String.format(getResources().getString(R.string.pictask_taskname), taskInfo.Title));
        goldView.setText(taskInfo.Gold);
        // Content is treated as HTML markup, not plain text.
        stepView.setText(Html.fromHtml(taskInfo.Content));
        ClickListener listener = new ClickListener();
        openButton.setOnClickListener(listener);
        downStatusView.setOnClickListener(listener);
        exampleView.setOnClickListener(listener);
        findViewById(R.id.help).setOnClickListener(listener);
        // 无示例，或者实例不是网络。不显示examle
        if (taskInfo.DemoPic == null || TextUtils.isEmpty(taskInfo.DemoPic.Src)
                || taskInfo.DemoPic.High <= 0 || taskInfo.DemoPic.Width <= 0 || !taskInfo.DemoPic.Src.startsWith("http")) {
            exampleView.setVisibility(View.GONE);
        }
        // The notice dialog appears only when the server sends a non-empty message, on each
        // successful load.
        if (!TextUtils.isEmpty(taskInfo.NoticeMsg)) {
            showNoticeDialog(taskInfo.NoticeMsg);
        }
        // The tip is keyed by CredentialID, the same value that onCredentialReady and openTaskApp
        // pass to startTip and stopTip.
        tipAnimator.setTipTag(taskInfo.CredentialID);

        // These defaults stand until a loader callback reports the task's real state.
        downStatusView.setText("下载");
        setDownEnabled(true);
        setOpenEnabled(false);
        // The loader tracks this task by UrlDownload; getState, startDownload, install and
        // removeTask all use the same key.
        AppLoader.addTask( new DownloadTask(taskInfor.UrlDownload).setTaskId(taskInfor.IDTask).setPackageName(taskInfor.CredentialID));
        AppLoader.refreshState(taskInfor.UrlDownload);
    }

    private void showNoticeDialog(String msg) {
        final DialogHelper dialog = new DialogHelper(PicTaskInforActivity.this);
        // Both buttons only close the dialog; the message carries no action.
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
        dialog.showMessage("深度任务提示", msg);
        dialog.showDialog();
    }


    @Override
    public void onBack() {
        AppLoader.removeListener(this);
        MessageCenter.getInstance().unregister(this);
        // The screenshot monitor started in openTaskApp is stopped whenever the screen is left
        // through onBack.
        PicMonitor.getInstance().stop();
        // 刷新守候标志
        if (taskInfo != null) {
            // Resets the per-package "picmonitor_" key to 0 so a later visit starts without the
            // old flag.
            PrefsHelper.getInstance().putInt("picmonitor_" + taskInfo.CredentialID, 0);
        }
        if (taskInfo != null) {
            // Uses the same UrlDownload key that addTask registered, so the loader forgets this
            // task's entry.
            AppLoader.removeTask(taskInfo.UrlDownload);
        }
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A visible example overlay takes the back press first; only an already hidden overlay
            // lets back close the screen.
            if (picExample != null && picExample.hideIfVisible()) {
                return true;
            }
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 可以打开指定应用
     */
    private void setOpenEnabled(boolean isEnabled) {
        // Disabling swaps only the background; the open click handler rechecks the loader state
        // and launch flag itself, so a tap on a gray button only shows a toast.
        if (isEnabled) {
            openButton.setBackgroundResource(R.drawable.selector_shape_red);
            openButton.setClickable(true);
        } else {
            openButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
        }
    }

    /**
     * 可以打开下载
     */
    private void setDownEnabled(boolean isEnabled) {
        if (isEnabled) {
            downStatusView.setBackgroundResource(R.drawable.selector_shape_red);
            downStatusView.setClickable(true);
        } else {
            downStatusView.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            downStatusView.setClickable(false);
        }
    }

    @Override
    public void onEvent(int eventId, int arg1, int arg2, Object params) {
        // Events 12 and 13 both read params.toString() as a package name, so params must be
        // non-null for them; other event ids are ignored.
        if (12 == eventId) {
            onCredentialReady(params.toString());
        } else if (13 == eventId) {
            tipAnimator.stopTip(params.toString());
        }
    }

    /**
     * Also called from onInstalled with the installed task's package name.
     */
    private void onCredentialReady(String params) {
        // Events for other packages, or before the task has loaded, are ignored.
        if (taskInfo != null && params.equals(taskInfo.CredentialID)) {
            LinearLayout containL = (LinearLayout) findViewById(R.id.LL);
            int LLHeight = containL.getHeight();
            int scrviewHeight = rootContainer.getHeight();
            // Scrolls so the bottom of the content is in view, e.g. content 1800 px tall in a 1200
            // px scroll view scrolls to y 600; shorter content leaves the scroll alone.
            if (LLHeight > scrviewHeight) {
                rootContainer.scrollTo(0, LLHeight - scrviewHeight);
            }
            tipAnimator.startTip(this, params);

        }
    }


    /**
     * Reached from the download button when the loader reports the app installed; it assumes
     * taskInfo is already set.
     */
    public void openTaskApp() {
        tipAnimator.stopTip(taskInfo.CredentialID);
        AppUtils.reportTypedStatus(3, 4, taskInfo.IDTask);
        PackageUtil.openApp(this, taskInfo.CredentialID);

        // Records the launched package globally and marks the app as backgrounded before the
        // delayed work runs.
        AppState.currentAppPackage = taskInfo.CredentialID;
        ZKApplication.getInstance().markBackground();
        // After one second a toast reminds the user to take screenshots, then PicMonitor starts
        // for this task's package; if ToastManager throws, Toaster shows the same text.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ToastManager.getInstance().showToast("请按任务要求截图", 1);
                } catch (Exception e) {
                    Toaster.getInstance().show("请按任务要求截图", Toast.LENGTH_LONG);
                }
                PicMonitor.getInstance().start(taskInfo.IDTask, taskInfo.AppName,
                        taskInfo.CredentialID, getApplicationContext());


            }
        }, 1000);
        // This flag gates the open button (click handler and onReadyToOpen), so it is written right
        // away rather than in the delayed run. The key is the three ids joined without a
        // separator, e.g. "12" + "com.a" + "3" gives "12com.a3".
        PrefsHelper.getInstance().putBoolean(taskInfo.IDTask + taskInfo.CredentialID + taskInfo.IDJT, true);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (taskInfo != null) {
            // Asks the loader to re-report the state on every return, so an install or removal
            // made outside the app updates the buttons.
            AppLoader.refreshState(taskInfo.UrlDownload);
            // The tip is hidden on every resume; onReadyToOpen shows it again on unsupported devices.
            openTipView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the submit screen launched by the open click; RESULT_OK from it
        // closes this screen through onBack, so its cleanup runs.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            onBack();
        }
    }

    class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {


            if (v.getId() == R.id.downStatus) {
                // Each click acts on the loader's current state; states not listed, such as an
                // active download, do nothing.
                int state = AppLoader.getState(taskInfo.UrlDownload);
                switch (state) {
                    case AppLoader.STATE_INSTALLED:
                        openTaskApp();
                        break;
                    case AppLoader.STATE_NONE:
                    case AppLoader.STATE_PAUSED:
                        AppLoader.startDownload(taskInfo.UrlDownload);

                        // The bar is made visible before progress arrives; onProgress only updates
                        // its value.
                        if (downProgressBar.getVisibility() != View.VISIBLE)
                            downProgressBar.setVisibility(View.VISIBLE);
                        downStatusView.setClickable(false);
                        // While downloading, the view shows progress text with no button
                        // background; onDownloadComplete or onDownloadPaused restores it.
                        downStatusView.setBackgroundResource(0);
                        break;
                    case AppLoader.STATE_DOWNLOADED:
                        AppLoader.install(taskInfo.UrlDownload);
                        break;
                }
            } else if (v.getId() == R.id.open) {
                // Fast repeat taps are dropped before any state check.
                if (AppUtils.isFastRepeatClick()) {
                    return;
                }
                if (taskInfo == null) {
                    return;
                }
                // Opening the submit screen needs loader status 8 and the launch flag written in
                // openTaskApp.
                if (AppLoader.getState(taskInfo.UrlDownload) == AppLoader.STATE_INSTALLED &&
                        PrefsHelper.getInstance().getBoolean(taskInfo.IDTask + taskInfo.CredentialID
                                + taskInfo.IDJT, false)) {
                    //打开任务执行界面

                    Bundle otherBundle = new Bundle();
                    // "from" 1 and the JSON from showTaskInfo are the bundle the submit screen
                    // receives.
                    otherBundle.putInt("from", 1);
                    otherBundle.putString("data", taskJson);
                    ActivityNavigator.startActivityForResultWithAnim(PicTaskInforActivity.this, ChoicePicActivity2.class, 1, otherBundle);
                } else {
                    Toaster.getInstance().show("请先下载安装，且按要求完成任务！", Toast.LENGTH_SHORT);
                }
            } else if (v.getId() == R.id.help) {
                Bundle otherBundle = new Bundle();
                // HelpUrl from the task reply is opened in WebActivity.
                otherBundle.putString("url", taskInfo.HelpUrl);
                otherBundle.putString("title", "如何完成深度任务");
                ActivityNavigator.startActivityWithBundle(PicTaskInforActivity.this, WebActivity.class, otherBundle);
            } else if (v.getId() == R.id.example) {
                // 显示示例
                if (picExample == null) {
                    // Built once from the current DemoPic and reused on later taps.
                    picExample = new ViewPicExample(PicTaskInforActivity.this, taskInfo.DemoPic);
                }
                picExample.show();
                picExample.startAnimation(AnimationUtils.loadAnimation(PicTaskInforActivity.this, R.anim.activity_zoom_in));
            }
        }
    }


    @Override
    public void onWaiting(DownloadTask downTask) {

    }

    @Override
    public void onDownloadStart(DownloadTask downTask) {
        // Reports status code 3, 1 for this task when a download starts.
        AppUtils.reportTypedStatus(3, 1, taskInfo.IDTask);
    }

    @Override
    public void onProgress(DownloadTask downTask, long totalSize, long downloadedSize) {
        // Computes the percent for the bar, while the text shows the formatted sizes in place of
        // the button label.
        final int percent = AppUtils.calcDownloadPercent(totalSize, downloadedSize);
        downStatusView.setText(AppUtils.formatDownloadProgress(totalSize, downloadedSize));
        downProgressBar.setProgress(percent);

    }


    @Override
    public void onDownloadPaused(DownloadTask downTask) {
        // A pause restores the red "download" button and hides the bar; the next click resumes
        // through STATE_PAUSED.
        downStatusView.setText("下载");
        downProgressBar.setVisibility(View.INVISIBLE);
        setDownEnabled(true);
        setOpenEnabled(false);

    }

    @Override
    public void onDownloadComplete(DownloadTask downTask) {
        // After the download, the label becomes "install" and a click in STATE_DOWNLOADED calls
        // AppLoader.install.
        AppUtils.reportTypedStatus(3, 2, taskInfo.IDTask);
        downProgressBar.setVisibility(View.INVISIBLE);
        downStatusView.setText("安装");
        setDownEnabled(true);
        setOpenEnabled(false);

    }

    @Override
    public void onInstallRequest(DownloadTask downTask) {

    }

    @Override
    public void onInstalling(DownloadTask downTask) {
        // While installing, the button keeps a red background but ignores taps.
        downProgressBar.setVisibility(View.INVISIBLE);
        downStatusView.setText("安装中");
        downStatusView.setClickable(false);
        downStatusView.setBackgroundResource(R.drawable.selector_shape_red);
        setOpenEnabled(false);

    }

    @Override
    public void onReadyToOpen(DownloadTask downTask) {
        // Unsupported devices get an extra tip under the button.
        if (AppUtils.isUnsupportedDevice(getApplicationContext())) {
            openTipView.setVisibility(View.VISIBLE);
        }
        downProgressBar.setVisibility(View.INVISIBLE);
        downStatusView.setText("打开应用");
        setDownEnabled(true);
        // The open button lights up only after openTaskApp has stored the launch flag for this
        // task id, package and IDJT.
        if (PrefsHelper.getInstance().getBoolean(taskInfo.IDTask + taskInfo.CredentialID
                + taskInfo.IDJT, false)) {
            setOpenEnabled(true);
        } else {
            setOpenEnabled(false);
        }
    }

    @Override
    public void onError(DownloadTask downTask, DownloadError error) {
        // Download errors are handed to AppUtils with this activity and the failing task.
        AppUtils.handleDownloadError(this, downTask, error);
    }

    @Override
    public void onAppLaunched(DownloadTask downTask) {
        // The tip stops for the launched package, which is the CredentialID set on the
        // DownloadTask.
        tipAnimator.stopTip(downTask.getPackageName());
    }

    @Override
    public void onInstalled(DownloadTask downTask, String packageName) {
        // onCredentialReady ignores packages that do not match the loaded task, so this runs
        // safely even before the info request returns.
        onCredentialReady(downTask.getPackageName());
        if (taskInfo != null) {
            AppUtils.reportTypedStatus(3, 3, taskInfo.IDTask);
            // The stored record gives the APK location, built as directory, separator, file name,
            // for deletion after install; no record means nothing is deleted.
            DownloadTask taskT = AppLoader.getRecord(downTask);
            if (taskT != null) {
                AppUtils.deleteApkAfterInstall(taskInfo.AppName, taskInfo.CredentialID, taskT.getFileInfo().getDirectory()
                        + File.separator + taskT.getFileInfo().getFileName());
            }
        }
    }

    @Override
    public void setNeedReload(boolean reload) {

    }


    /**
     * 设置图片
     */
    LoadCallback bitmapListener = new LoadCallback() {

        @Override
        public void onLoadProgress(ImageRequest params, int percent) {


        }

        @Override
        public void onImageLoaded(ImageRequest params, Bitmap bitmap) {
            // Only type 1 requests set the icon; other types and failures leave the view
            // unchanged.
            if (params.type == 1) {
                iconView.setImageBitmap(bitmap);
            }
        }

        @Override
        public void onLoadFailed(ImageRequest params, int errorCode) {

        }
    };
}

/*
 * Shows one app task fetched by ID from the server and walks the user through up to three steps:
 * copy the task's comment text, download, install and open the target app, then choose
 * screenshots. The screen closes when the screenshots are submitted or the task is given up.
 * initListener requests the task with the appId read in initView. A parsed reply goes to
 * showTaskDetail, which fills the views, registers a download with AppLoader and picks which of
 * the three arrows blinks. After that, AppLoader download and install callbacks and MessageCenter
 * events move the buttons forward, and the taskStarted and taskQualified flags decide what each
 * callback shows.
 */
package com.fc.seltetia.ui.market;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.dotask.DoTaskRecord;
import com.fc.seltetia.dotask.MonitorAppMgr;
import com.fc.seltetia.model.tagHighTaskDetaileInfo;
import com.fc.seltetia.model.tagPic;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.TaskListActivity;
import com.fc.seltetia.ui.high.ChoicePicActivity;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.utils.AppUtils;
import com.fc.seltetia.utils.JsonParser;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.fc.seltetia.view.ToastManager;
import com.fc.seltetia.view.ViewTitle;
import com.brasarel.event.MessageCenter;
import com.brasarel.event.EventListener;
import com.brasarel.cache.ImageLoader;
import com.brasarel.cache.ImageRequest;
import com.brasarel.cache.LoadCallback;
import com.brasarel.util.SystemUtil;
import com.brasarel.util.Toaster;
import com.brasarel.picViewer.PicInfo;
import com.brasarel.picViewer.PicViewer;
import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestDispatcher;
import com.lingku.apploadlib.util.PackageUtil;
import com.lingku.apploadlib.apploader.AppLoader;
import com.lingku.apploadlib.apploader.listener.DownloadError;
import com.lingku.apploadlib.apploader.listener.DownloadListener;
import com.lingku.apploadlib.apploader.task.DownloadTask;
import com.lingku.apploadlib.log.LogUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives both MessageCenter events and AppLoader download callbacks, so both registrations must
 * be undone in finishTask or onDestroy.
 */
public class PlatformCommentJTAty extends ZKBaseActivity implements EventListener, DownloadListener {

    private ScrollView rootContainer;
    private ImageView iconView;
    private TextView nameView;
    private TextView rmbView;
    private TextView tipView;
    private TextView stepView;
    private ImageView lineView;

    private TextView copyView;
    private TextView startView;
    private TextView choicePicView;
    private TextView exampleView;

    private ImageView arrowOne,arrowTwo,arrowThree;
    private ProgressBar downProgressBar;
    private TranslateAnimation blinkAnim;

    /**
     * Raw text of the info response, passed unchanged to ChoicePicActivity as the "data" extra;
     * null until the request succeeds.
     */
    String taskJson;

    /**
     * Holds only the demo pictures that pass the checks in showTaskDetail; the picture viewer is
     * built from this list.
     */
    private List<PicInfo> picList;
    private tagHighTaskDetaileInfo taskInfo;
    /**
     * Set on the first tap of Start and never cleared; it decides whether download callbacks
     * overwrite the Start label and whether onRestart relabels it.
     */
    private boolean taskStarted;
    /**
     * Unlocks the screenshot button; set from a stored record in hasCompletedTask or by the event
     * handled in showScreenshotStep.
     */
    private boolean taskQualified;
    /**
     * Created lazily on the first tap of the example link, then reused.
     */
    private PicViewer picViewer;

    /**
     * Task ID from the launching intent, used for the info request, the give-up request and posted
     * messages; stays null if the extra is absent.
     */
    String appId;

    /**
     * No-arg Handler bound to the looper of the thread running initView; used only for the delayed
     * toast in openMarketOrApp.
     */
    private Handler handler;


    @Override
    protected void initView() {
        if (getIntent() != null) {
            appId = getIntent().getStringExtra("appId");
        }
        handler = new Handler();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Both listeners are registered before the info request is sent, so download callbacks can
        // arrive before taskInfo is set.
        setContentView(R.layout.activity_platform_commentjt);
        AppLoader.addListener(this);
        MessageCenter.getInstance().register(this);

        ViewTitle title = (ViewTitle) findViewById(R.id.title);
        title.setTitleText(this, "应用任务详情");
        title.setBackText("返回");
        // A positive color stored on TaskListActivity overrides the title background; zero or a
        // negative value falls back to the resource color.
        if (TaskListActivity.titleBgColor > 0) {
            title.setBgColorRgb(TaskListActivity.titleBgColor);
        } else {
            title.setBgColor(R.color.title_bg);
        }

        rootContainer = (ScrollView) findViewById(R.id.rootContainer);
        // Kept invisible until showTaskDetail has data, so an empty layout is never shown while
        // loading.
        rootContainer.setVisibility(View.INVISIBLE);
        iconView = (ImageView) findViewById(R.id.icon);
        nameView = (TextView) findViewById(R.id.name);
        rmbView = (TextView) findViewById(R.id.rmb);
        tipView = (TextView) findViewById(R.id.taskTip);
        lineView = (ImageView) findViewById(R.id.line);
        stepView = (TextView) findViewById(R.id.taskStep);
        exampleView = (TextView) findViewById(R.id.example);
        copyView = (TextView) findViewById(R.id.copyComments);
        startView = (TextView) findViewById(R.id.taskStart);
        choicePicView = (TextView) findViewById(R.id.choicePic);
        arrowOne = (ImageView) findViewById(R.id.arrow1);
        arrowTwo = (ImageView) findViewById(R.id.arrow2);
        arrowThree = (ImageView) findViewById(R.id.arrow3);
        downProgressBar = (ProgressBar) findViewById(R.id.downProgress);
        // One animation instance is started on whichever arrow marks the current step.
        blinkAnim = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translateh);

    }


    @Override
    protected void initListener() {
        // Opens a loading bar under this key; dismissProgress in both callbacks closes it.
        showLoadingBar("jietu/info", 1);
        Map<String, String> params = new HashMap<String, String>();
        params.put("IDTask", appId);
        String url = AppConstants.apiBaseUrl + "gaoe/info";
        // onSuccess casts its data to JSONObject, so the dispatcher must deliver the parsed body
        // in that form.
        RequestDispatcher.getInstance().request(this, url, HttpRequest.buildParams(params, "leeencry"), new ZKBaseActivity.ApiCallback() {
            @Override
            public void onError(int errorCode, String errorMessage, HttpRequest request) {
                super.onError(errorCode, errorMessage, request);
                dismissProgress();
                // Only error code 51 offers a retry dialog for the same request; other codes just
                // close the progress after the base handling.
                if (errorCode == 51) {
                    AppUtils.showNetRetryDialog("jietu/info", 1, PlatformCommentJTAty.this, request);
                }
            }

            @Override
            public void onSuccess(Object data) {
                dismissProgress();
                tagHighTaskDetaileInfo d = JsonParser.fromJson((JSONObject) data, tagHighTaskDetaileInfo.class);
                // A null parse result leaves the container invisible and shows only a toast.
                if (d != null) {
                    taskJson = data.toString();
                    showTaskDetail(d);

                } else {
                    Toaster.getInstance().showRes(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the foreground service that showTaskDetail starts; this runs even if no service
        // was started.
        AppUtils.stopFrontService(this);
        AppLoader.removeListener(this);
        MessageCenter.getInstance().unregister(this);
    }

    /**
     * Assumes MarketInfo is non-null, since its URL and package are read without checks. Picks the
     * first step: no comment text and not qualified hides Copy, enables Start and blinks arrow
     * two. Comment text and not qualified blinks arrow one and keeps Start disabled until Copy is
     * tapped. When qualified, arrow three blinks and the screenshot button is enabled either way.
     */
    private void showTaskDetail(tagHighTaskDetaileInfo detail) {
        this.taskInfo = detail;
        if (!TextUtils.isEmpty(taskInfo.AppName)) {
            // Starts the foreground service only when there is an app name to pass; onDestroy
            // stops it.
            AppUtils.startFrontService(this, 1, detail.AppName);
        }
        rootContainer.setVisibility(View.VISIBLE);

        // iconLoadListener applies the bitmap only for requests of type 1.
        ImageRequest request = new ImageRequest(taskInfo.Logo, 0, 1, 0, 0);
        ImageLoader.getInstance().load(request, iconLoadListener);
        nameView.setText(String.format(getResources().getString(R.string.pictask_taskname), taskInfo.Title));
        rmbView.setText(taskInfo.Gold);
        if (!TextUtils.isEmpty(taskInfo.Tips)) {
            tipView.setText(taskInfo.Tips);
        } else {
            tipView.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
        }
        stepView.setText(Html.fromHtml(detail.Content));
        boolean hasExample = false;
        // Rebuilt on every call so repeated loads never duplicate pictures.
        picList = new ArrayList<>();
        if (taskInfo.DemoPicList != null && taskInfo.DemoPicList.size() > 0) {
            int picCount = taskInfo.DemoPicList.size();
            for (int i = 0; i < picCount; i++) {
                tagPic pic = taskInfo.DemoPicList.get(i);
                // A picture is kept only if it is non-null, its Src starts with "http" and both
                // sizes are positive. For example, a single picture with Width 0 is dropped and
                // the example link is hidden.
                if (pic != null && !TextUtils.isEmpty(pic.Src) && pic.High > 0 && pic.Width > 0 && pic.Src.startsWith("http")) {
                    PicInfo item = new PicInfo();
                    item.url = pic.Src;
                    item.height = pic.High;
                    item.width = pic.Width;
                    picList.add(item);
                    hasExample = true;
                }
            }
        }

        if (hasExample) {
            exampleView.setVisibility(View.VISIBLE);
        } else {
            exampleView.setVisibility(View.GONE);
        }

        copyView.setText("复制评论");
        startView.setText("开始任务");
        downProgressBar.setProgress(0);
        downProgressBar.setVisibility(View.INVISIBLE);
        // The URL is the key AppLoader uses for state, install and removal; the Start button later
        // calls startDownload with the same URL.
        AppLoader.addTask(new DownloadTask(taskInfo.MarketInfo.DownloadUrl).setPackageName(taskInfo.MarketInfo.PackageName).setCredentialId(taskInfo.CredentialID).setTaskId(taskInfo.IDTask).setAutoInstall(true));

        // One listener serves all four views and dispatches on view ID.
        ClickHandler handler = new ClickHandler();
        exampleView.setOnClickListener(handler);
        copyView.setOnClickListener(handler);
        startView.setOnClickListener(handler);
        choicePicView.setOnClickListener(handler);

        // Time limit and screenshot directories go into global AppState, where other screens can
        // read them.
        AppState.screenshotTimeLimit = detail.TimeLimit;
        if(!TextUtils.isEmpty(detail.NoticeMsg)){
            showNoticeDialog(detail.NoticeMsg);
        }
        AppState.screenshotDirs = taskInfo.ScreenshotsDir;
        AppState.deviceInLimitList = matchesDeviceVersion(taskInfo.limitList);

        // A stored record counts only when its progress reached OpenTime and postStatus is 1. For
        // example, progress 60 with OpenTime 60 qualifies only if postStatus is 1.
        if (hasCompletedTask()) {
            taskQualified = true;
        }

        // With no comment text the copy step is skipped entirely and the flow starts at Start.
        if (TextUtils.isEmpty(taskInfo.GoodContent)) {
            // 无评论语
            copyView.setVisibility(View.GONE);
            arrowOne.setVisibility(View.GONE);
            setStartEnabled(true);
            if (taskQualified) {
                arrowTwo.setVisibility(View.INVISIBLE);
                arrowThree.setVisibility(View.VISIBLE);
                arrowThree.startAnimation(blinkAnim);
                choicePicView.setBackgroundResource(R.drawable.selector_shape_red);
                choicePicView.setClickable(true);
            } else {
                arrowTwo.setVisibility(View.VISIBLE);
                arrowTwo.startAnimation(blinkAnim);
                arrowThree.setVisibility(View.INVISIBLE);
                choicePicView.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
                choicePicView.setClickable(false);
            }
        } else {
            // 有评论语
            if (taskQualified) {
                arrowOne.setVisibility(View.INVISIBLE);
                arrowTwo.setVisibility(View.INVISIBLE);
                setStartEnabled(true);
                arrowThree.setVisibility(View.VISIBLE);
                arrowThree.startAnimation(blinkAnim);
                choicePicView.setBackgroundResource(R.drawable.selector_shape_red);
                choicePicView.setClickable(true);
            } else {
                // arrowOne's visibility is not set here, so it keeps its layout value.
                arrowOne.startAnimation(blinkAnim);
                setStartEnabled(false);
                arrowTwo.setVisibility(View.INVISIBLE);
                arrowThree.setVisibility(View.INVISIBLE);
                choicePicView.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
                choicePicView.setClickable(false);

            }
        }
    }

    /**
     * Both buttons only dismiss, so the dialog is purely informational.
     */
    private void showNoticeDialog(String msg) {
        final DialogHelper dialog=new DialogHelper(this);
        dialog.show(2, new DialogListener() {
            @Override
            public void onConfirm() {
                super.onConfirm();
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                super.onCancel();
                dialog.dismiss();
            }
        });
        dialog.showMessage("应用任务提示",msg);
        dialog.showDialog();
    }

    /**
     * Sets background and clickability together. onRestart and onProgress change clickability
     * alone, so the two can disagree.
     */
    private void setStartEnabled(boolean enabled) {
        if (enabled) {
            startView.setBackgroundResource(R.drawable.selector_shape_red);
            startView.setClickable(true);
        } else {
            startView.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            startView.setClickable(false);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only after Start was tapped: the button is relabelled and made clickable, and
        // AppLoader.refreshState is called for the task URL.
        if (taskStarted) {
            startView.setText("继续任务");
            startView.setClickable(true);
            if (taskInfo != null && taskInfo.MarketInfo != null) {
                AppLoader.refreshState(taskInfo.MarketInfo.DownloadUrl);
            }
        }
    }

    class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.copyComments) {
                // Copying stops arrow one and unlocks Start; arrow two blinks only if the
                // screenshot step is still locked.
                arrowOne.clearAnimation();
                arrowOne.setVisibility(View.GONE);
                SystemUtil.copyToClipboard(taskInfo.GoodContent, "复制评论成功，点击【开始任务】");
                setStartEnabled(true);
                if (!taskQualified) {
                    arrowTwo.setVisibility(View.VISIBLE);
                    arrowTwo.startAnimation(blinkAnim);
                }
            } else if (v.getId() == R.id.taskStart) {
                // Set before acting, so later progress callbacks write the download text into the
                // button.
                taskStarted = true;
                startTaskByState();
            } else if(v.getId() == R.id.choicePic){
                // Guards against launching ChoicePicActivity twice. Request code 1 is what
                // onActivityResult checks.
                if (!AppUtils.isFastRepeatClick()) {
                    Bundle bundle=new Bundle();
                    bundle.putString("data",taskJson);
                    ActivityNavigator.startActivityForResultWithAnim(PlatformCommentJTAty.this, ChoicePicActivity.class,1,bundle);
                }
            } else if (v.getId() == R.id.example) {
                // The first tap only constructs the viewer from picList at index 0; later taps
                // call show(0) on the same instance.
                if (picViewer == null) {
                    picViewer = new PicViewer(PlatformCommentJTAty.this, picList, 0, AppState.screenWidth, AppState.screenHeight);
                } else {
                    picViewer.show(0);
                }
            }
        }
    }

    /**
     * Maps the loader state for the URL to the next action. None or paused starts or resumes the
     * download and locks Start. Downloaded either shows the hold-install dialog when a bitmap is
     * available or installs. Installed opens the market or app. Any other state does nothing.
     */
    private void startTaskByState() {
        int state = AppLoader.getState(taskInfo.MarketInfo.DownloadUrl);
        LogUtil.log("tag", "state===" + state);
        switch (state) {
            case AppLoader.STATE_NONE:
            case AppLoader.STATE_PAUSED:
                AppLoader.startDownload(taskInfo.MarketInfo.DownloadUrl);
                if (downProgressBar.getVisibility() == View.INVISIBLE) {
                    downProgressBar.setVisibility(View.VISIBLE);
                }
                startView.setClickable(false);
                // Clears the Start background while the download runs.
                startView.setBackgroundResource(0);
                break;
            case AppLoader.STATE_DOWNLOADED://下载已完成，待安装
                Bitmap bitmap = AppUtils.getHoldInstallBitmap();
                if (bitmap != null) {
                    AppUtils.showHoldInstallDialog(this, bitmap);
                } else {
                    AppLoader.install(taskInfo.MarketInfo.DownloadUrl);
                }
                break;
            case AppLoader.STATE_INSTALLED:
                openMarketOrApp();
                break;
        }
    }

    /**
     * Reports status 6/4 and rewrites the monitor record before launching. It opens the app
     * directly when JumpDetail is 0 or openMarket returns false.
     */
    private void openMarketOrApp() {
        AppUtils.reportTypedStatus(6,4,taskInfo.IDTask);
        saveTaskRecord();
        if (taskInfo.MarketInfo.JumpDetail == 0 || !AppUtils.openMarket(this, taskInfo.MarketInfo.PackageName,taskInfo.CredentialID)) {
            PackageUtil.openApp(this, taskInfo.MarketInfo.PackageName);
        }

        // The toast appears 1000 ms after the launch; if ToastManager throws, a long Toaster toast
        // is shown instead.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ToastManager.getInstance().showToast("请按任务要求截图", 1);
                } catch (Exception e) {
                    Toaster.getInstance().show("请按任务要求截图", Toast.LENGTH_LONG);
                }
            }
        }, 1000);
    }

    private boolean hasCompletedTask() {
        DoTaskRecord record = MonitorAppMgr.getInstance().findTaskByAppId(taskInfo.IDTask);
        // A missing record returns false, so a first visit always starts unqualified.
        return record != null && record.progress >= taskInfo.OpenTime && record.postStatus == 1;
    }

    /**
     * Keeps earlier progress only if the existing record has this task ID and type 6. For example,
     * an old record with progress 30 for the same ID and type gives a new record at 30; any other
     * case starts at 0. postStatus is reset to 0.
     */
    private void saveTaskRecord() {
        DoTaskRecord oldRecord = MonitorAppMgr.getInstance().findTaskByAppId(taskInfo.IDTask);
        int progress = (oldRecord != null && oldRecord.appId.equals(taskInfo.IDTask) && oldRecord.taskType == 6) ? oldRecord.progress : 0;
        // Old progress must be read before clearAllTasks; reversing the order would always reset
        // progress to 0. After this only the current task is monitored.
        MonitorAppMgr.getInstance().clearAllTasks();
        DoTaskRecord record = new DoTaskRecord();
        record.appId = taskInfo.IDTask;
        record.progress = progress;
        record.appName = taskInfo.AppName;
        record.taskAward = taskInfo.Gold;
        record.taskType = 6;
        record.recordTime = System.currentTimeMillis();
        record.totalSeconds = taskInfo.OpenTime;
        record.packageName = taskInfo.MarketInfo.PackageName;
        record.postStatus = 0;
        MonitorAppMgr.getInstance().addOrUpdateTask(record);
        MonitorAppMgr.getInstance().enable();
    }


    /**
     * Removes the download before sending the give-up request with type "3". Success posts message
     * 7/3/0 and finishes. Error -1 posts 9/3/0 and also finishes, 51 offers a retry, and any other
     * error leaves the screen open.
     */
    private void giveUpTask() {
        // taskInfo is null when the info request failed; then only the request is sent.
        if (taskInfo != null) {
            AppLoader.removeTask(taskInfo.MarketInfo.DownloadUrl);
        }
        showLoadingBar("giveup", 1);
        HashMap<String, String> param = new HashMap<>();
        param.put("id", appId);
        param.put("type", "3");
        RequestDispatcher.getInstance().request(this, AppConstants.apiBaseUrl + "giveup", HttpRequest.buildParams(param, "leeencry"), new ZKBaseActivity.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                hideLoadingBar("giveup");
                MessageCenter.getInstance().post(7, 3, 0, appId);
                finishTask();
            }

            @Override
            public void onError(int errorCode, String errorMessage, HttpRequest request) {
                super.onError(errorCode, errorMessage, request);
                hideLoadingBar("giveup");
                if (errorCode == 51) {
                    AppUtils.showNetRetryDialog("giveup", 1, PlatformCommentJTAty.this, request);
                } else if (errorCode == -1) {
                    MessageCenter.getInstance().post(9, 3, 0, appId);
                    finishTask();
                }
            }
        });
    }

    @Override
    public void onBack() {
        final DialogHelper dialog = new DialogHelper(this);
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
        dialog.showAbandonTask(false, false);
        dialog.showDialog();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first goes to an open picture viewer. Otherwise it always shows the give-up
            // dialog and consumes the key, so Back never closes the screen directly.
            if (picViewer != null && picViewer.handleBackKey()) {
                return true;
            }
            onBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onEvent(int category, int type, int status, Object data) {
        // Only category 2 with type 6 acts; status and data are ignored.
        switch (category) {
            case 2:
                if (type == 6) {
                    showScreenshotStep();
                }
                break;
        }
    }

    private void onPackageInstalled(String packageName) {
        // Installs of other packages are ignored. A match reports status 6/3 and launches the
        // market or app.
        if (packageName.equals(taskInfo.MarketInfo.PackageName)) {
            AppUtils.reportTypedStatus(6,3,taskInfo.IDTask);
            openMarketOrApp();
        }
    }

    /**
     * Idempotent: it always ends with arrow three blinking and the screenshot button enabled,
     * whatever the earlier step was.
     */
    private synchronized void showScreenshotStep() {
        taskQualified = true;
        arrowOne.clearAnimation();
        arrowOne.setVisibility(View.GONE);
        arrowTwo.clearAnimation();
        arrowTwo.setVisibility(View.INVISIBLE);
        arrowThree.setVisibility(View.VISIBLE);
        arrowThree.startAnimation(blinkAnim);
        choicePicView.setBackgroundResource(R.drawable.selector_shape_red);
        choicePicView.setClickable(true);
    }

    /**
     * Called after give-up or a successful screenshot result. It releases both listeners, drops
     * the download and the monitor record, and pauses monitoring before closing. onDestroy later
     * removes the listeners again.
     */
    final void finishTask() {
        AppLoader.removeListener(this);
        MessageCenter.getInstance().unregister(this);
        if (taskInfo != null) {
            AppLoader.removeTask(taskInfo.MarketInfo.DownloadUrl);
        }
        if (taskInfo != null) {
            MonitorAppMgr.getInstance().removeTask(taskInfo.IDTask, taskInfo.MarketInfo.PackageName);
        }
        MonitorAppMgr.getInstance().pause();
        ActivityNavigator.finishActivity(this);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the ChoicePicActivity launch; only RESULT_OK posts 11/4/0 and
        // finishes, while cancelling keeps the screen.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                MessageCenter.getInstance().post(11, 4, 0, appId + "");

                finishTask();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only onImageLoaded acts; a failed load leaves the icon from the layout.
     */
    LoadCallback iconLoadListener = new LoadCallback() {
        @Override
        public void onLoadProgress(ImageRequest req, int percent) {

        }


        @Override
        public void onLoadFailed(ImageRequest req, int errorCode) {

        }

        @Override
        public void onImageLoaded(ImageRequest request, Bitmap bitmap) {
            if (request.type == 1) {
                iconView.setImageBitmap(bitmap);
            }
        }
    };

    @Override
    public void onLocaleChanged() {
        super.onLocaleChanged();
        // If the download finished but was not installed, install is triggered again here.
        if (taskInfo != null) {
            int state = AppLoader.getState(taskInfo.MarketInfo.DownloadUrl);
            if (state == AppLoader.STATE_DOWNLOADED) {
                AppLoader.install(taskInfo.MarketInfo.DownloadUrl);
            }
        }
    }

    @Override
    public void onWaiting(DownloadTask task) {

    }

    @Override
    public void onDownloadStart(DownloadTask task) {
        // Reports status 6/1 under the task's own ID.
        AppUtils.reportTypedStatus(6,1,task.getTaskId());
    }

    @Override
    public void onProgress(DownloadTask task, long contentLength, long currentLength) {
        // Start is locked on every progress tick. The label shows progress only after Start was
        // tapped, while the bar is always updated.
        startView.setClickable(false);
        int progress = AppUtils.calcDownloadPercent(currentLength, contentLength);
        if (taskStarted) {
            startView.setText(AppUtils.formatDownloadProgress(currentLength, contentLength));
        }
        downProgressBar.setProgress(progress);
    }

    @Override
    public void onDownloadPaused(DownloadTask task) {
        // Pausing always re-enables Start; the label and bar change only after Start was tapped.
        if (taskStarted) {
            startView.setText("继续任务");
            downProgressBar.setVisibility(View.INVISIBLE);
        }
        setStartEnabled(true);
    }

    @Override
    public void setNeedReload(boolean reload) {
    }

    @Override
    public void onDownloadComplete(DownloadTask task) {
        // Hides the bar, enables Start and reports status 6/2.
        downProgressBar.setVisibility(View.INVISIBLE);
        setStartEnabled(true);
        AppUtils.reportTypedStatus(6,2,task.getTaskId());
    }

    @Override
    public void onInstallRequest(DownloadTask task) {
        // Same choice as the downloaded case in startTaskByState, but it installs by the task's
        // own URL.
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
        // The background is red but the button stays unclickable while installing.
        startView.setText("安装中");
        startView.setBackgroundResource(R.drawable.selector_shape_red);
        startView.setClickable(false);
    }

    @Override
    public void onError(DownloadTask task, DownloadError error) {
        AppUtils.handleDownloadError(this, task, error);
    }

    @Override
    public void onInstalled(DownloadTask task, String packageName) {
        // All install handling goes through onPackageInstalled, which checks the package name.
        onPackageInstalled(packageName);
    }

    @Override
    public void onReadyToOpen(DownloadTask task) {
        // Hides the bar and re-enables Start.
        downProgressBar.setVisibility(View.INVISIBLE);
        setStartEnabled(true);
    }
}

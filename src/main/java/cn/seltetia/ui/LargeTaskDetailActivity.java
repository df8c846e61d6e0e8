/*
 * Shows a task web page above a bottom panel whose button and progress bar follow one app's
 * download, install and open state. The task arrives as JSON in the "data" intent extra, as
 * written by JsObject.handleJump for type 12. initViews parses it into fields, initData builds the
 * views from them, and initListeners checks the task, loads the page and starts
 * refreshDownloadState. Download progress comes back as Messages to handleMessage through a
 * Handler that uses this activity as its callback, updating the button label, its state tag and
 * the bar. closePage releases the app registration and stops the download task before finishing.
 */
package cn.seltetia.ui;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.seltetia.R;
import cn.seltetia.base.ZKBaseActivity;
import cn.seltetia.download.AppTask;
import cn.seltetia.download.DownloadManager;
import cn.seltetia.model.tagJsJump;
import cn.seltetia.model.tagLargeTaskDetaileInfo;
import cn.seltetia.utils.ActivityUtils;
import cn.seltetia.utils.JsonUtils;
import cn.seltetia.utils.PackageUtils;
import cn.seltetia.utils.Prefs;
import cn.seltetia.utils.RootUtils;
import cn.seltetia.view.ViewDialog;
import cn.seltetia.view.ViewTitle;
import cn.seltetia.view.ViewWeb;

import com.brasarel.util.Logger;
import com.brasarel.util.ToastUtils;

import org.json.JSONObject;

public class LargeTaskDetailActivity extends ZKBaseActivity implements Handler.Callback {

    /**
     * Only set when the task's downType is 1; stays null for the installed-check path.
     */
    private AppTask downloadTask;
    /**
     * Stays null if the intent JSON is missing or malformed, which makes initListeners finish the
     * activity.
     */
    tagLargeTaskDetaileInfo taskInfo;
    private String taskUrl;
    Handler handler;
    ViewWeb webView;
    ProgressBar progressBar;
    TextView actionButton;
    private ViewTitle titleView;
    ImageView loadingIcon;
    boolean animating;
    RotateAnimation rotateAnimation;
    private RelativeLayout overlayLayout;
    private RelativeLayout panelLayout;
    private String taskTitle;
    /**
     * Starting at -1 makes the first progress message always update the view, because toPermille
     * never returns a negative value for non-negative counts.
     */
    private int lastProgress = -1;
    /**
     * Zero means no color was supplied and the default title background is used.
     */
    private int titleBgColor;

    // Progress as a value between 0 and 1000; 0 while the total is unknown.
    private static int toPermille(int done, int total) {
        // Example: 3145728 bytes of 6291456 gives 0.5 × 1000 = 500; the cast truncates, so 999.9
        // becomes 999.
        return total > 0 ? (int) (((double) done) / total * 1000.0d) : 0;
    }

    static void showRootPrompt(LargeTaskDetailActivity activity) {
        boolean showRoot = RootUtils.shouldShowRootPrompt();
        Logger.debug("tag", "isShowRootGet==" + showRoot);
        // The dialog is shown only when RootUtils asks for it; button 1 gets the root listener.
        if (showRoot) {
            ViewDialog dialog = new ViewDialog(activity);
            dialog.setButtonListener(1, new RootDialogListener(activity, dialog));
            dialog.setupRootPrompt();
            dialog.showDialog();
        }
    }

    @Override
    protected final void initViews() {
        if (getIntent() != null) {
            String extraData = getIntent().getStringExtra("data");
            if (!TextUtils.isEmpty(extraData)) {
                try {
                    tagJsJump jumpInfo = JsonUtils.fromJson(new JSONObject(extraData), tagJsJump.class);
                    this.taskUrl = jumpInfo.data.url;
                    this.taskTitle = jumpInfo.data.title;
                    this.titleBgColor = jumpInfo.data.titleBgColor;
                    this.taskInfo = jumpInfo.data.largeTask;
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public final void onVisibilityChanged(boolean isVisible) {
        // The flag keeps the rotation from being restarted while running or cleared while stopped;
        // the loading icon spins while the view is hidden and stops once it is visible.
        if (isVisible) {
            if (this.animating) {
                this.animating = false;
                this.loadingIcon.clearAnimation();
            }
        } else if (!this.animating) {
            this.animating = true;
            this.loadingIcon.startAnimation(this.rotateAnimation);
        }
    }

    @Override
    protected final void initData() {
        setContentView(R.layout.zk_large_task_detail);
        this.titleView = (ViewTitle) findViewById(R.id.navTitleId);
        this.titleView.attachTitle(this, this.taskTitle);
        if (this.titleBgColor != 0) {
            this.titleView.setBackgroundRgb(this.titleBgColor);
        } else {
            this.titleView.setBgColor(R.color.colorBlackBg);
        }
        this.loadingIcon = (ImageView) findViewById(R.id.imgLoadingId);
        this.progressBar = (ProgressBar) findViewById(R.id.pebDownloadProgress);
        this.actionButton = (TextView) findViewById(R.id.tvActionButton);
        this.webView = (ViewWeb) findViewById(R.id.wvBrower);
        this.overlayLayout = (RelativeLayout) findViewById(R.id.bottomLoadingLayoutId);
        this.panelLayout = (RelativeLayout) findViewById(R.id.layoutBottomStopLoading);
        // The loading overlay is INVISIBLE and the bottom panel GONE until initListeners has
        // accepted the task.
        this.overlayLayout.setVisibility(4);
        this.panelLayout.setVisibility(8);
        this.rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.zk_img_anim);
    }

    @Override
    protected final void initListeners() {
        // Created here because refreshDownloadState hands this handler to the download task right
        // after.
        this.handler = new Handler(this);
        // All four fields are required; without any of them the user gets a failure toast and the
        // page closes before anything loads.
        if (this.taskInfo == null || TextUtils.isEmpty(this.taskInfo.apkUrl) || TextUtils.isEmpty(this.taskInfo.appId)
                || TextUtils.isEmpty(this.taskInfo.appName) || TextUtils.isEmpty(this.taskInfo.appPackage)) {
            ToastUtils.getInstance().show(R.string.zkTaskRegisterFailed);
            finish();
            return;
        }
        // The prefix is added once, here; onRestart calls refreshDownloadState without
        // re-prefixing, and closePage releases the same prefixed id.
        this.taskInfo.appId = "zkapk" + this.taskInfo.appId;
        this.webView.load(this, this.taskUrl, 3);
        this.overlayLayout.setVisibility(0);
        this.panelLayout.setVisibility(0);
        refreshDownloadState();
        this.actionButton.setOnClickListener(new ActionButtonClickListener(this));
        this.overlayLayout.setOnClickListener(new LoadingLayoutClickListener(this));
    }

    private void refreshDownloadState() {
        // For downType 1 the state comes from the download task through handler messages;
        // otherwise the button is set at once to tag 5 if the package is installed, or tag 1 if
        // not.
        if (this.taskInfo.downType == 1) {
            DownloadManager.getInstance();
            DownloadManager.registerApp(this.taskInfo.appId, this.taskInfo.appName, this.taskInfo.appPackage);
            this.downloadTask = DownloadManager.getInstance().getTask(this.taskInfo.appId, this.taskInfo.appPackage,
                    this.taskInfo.apkUrl, 5);
            this.downloadTask.setActivity(this);
            this.downloadTask.setHandler(this.handler);
            this.downloadTask.refresh();
        } else if (PackageUtils.isInstalled(getApplicationContext(), this.taskInfo.appPackage)) {
            this.actionButton.setText("打开试玩");
            this.actionButton.setTag(Integer.valueOf(5));
            resetActionButton();
        } else {
            this.actionButton.setText("下载");
            this.actionButton.setTag(Integer.valueOf(1));
            resetActionButton();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                this.actionButton.setText("下载");
                this.actionButton.setTag(Integer.valueOf(msg.what));
                resetActionButton();
                break;
            case 2:
                // Example: arg1 3145728 and arg2 10485760 give permille 300 and the label suffix
                // 3.0MB/10.0MB; the text and bar change only when the permille value changes.
                int progress = toPermille(msg.arg1, msg.arg2);
                if (this.lastProgress != progress) {
                    TextView textView = this.actionButton;
                    String str = "下载中";
                    // With an unknown total (arg2 of 0 or less) the label has no size suffix and
                    // the bar is set to 0.
                    if (msg.arg2 > 0) {
                        str = str + " " + String.format("%.1f", new Object[]{Float.valueOf(((float) msg.arg1) / 1048576.0f)})
                                + "MB/" + String.format("%.1f", new Object[]{Float.valueOf(((float) msg.arg2) / 1048576.0f)})
                                + "MB";
                    }
                    textView.setText(str);
                    this.lastProgress = progress;
                    this.progressBar.setProgress(progress);
                }
                this.actionButton.setTag(Integer.valueOf(msg.what));
                break;
            case 3:
                this.progressBar.setVisibility(4);
                this.actionButton.setText("安装");
                this.actionButton.setTag(Integer.valueOf(msg.what));
                resetActionButton();
                DownloadManager.getInstance().markDone(this.taskInfo.appId);
                break;
            case 4:
                this.progressBar.setVisibility(4);
                this.actionButton.setText("安装中");
                this.actionButton.setClickable(false);
                this.actionButton.setBackgroundResource(R.drawable.zk_btn_red);
                // The install-in-progress state stores tag 3, the same as the ready-to-install
                // state, and leaves the button unclickable until a later message calls
                // resetActionButton.
                this.actionButton.setTag(Integer.valueOf(3));
                DownloadManager.getInstance().markDone(this.taskInfo.appId);
                break;
            case 5:
                this.progressBar.setVisibility(4);
                this.actionButton.setText("打开试玩");
                this.actionButton.setTag(Integer.valueOf(msg.what));
                resetActionButton();
                DownloadManager.getInstance().markDone(this.taskInfo.appId);
                break;
            case 6:
                this.actionButton.setText("下载");
                this.progressBar.setProgress(toPermille(msg.arg1, msg.arg2));
                this.actionButton.setTag(Integer.valueOf(msg.what));
                resetActionButton();
                try {
                    // msg.obj must be a Boolean; null or another type throws, is caught, and skips
                    // the root request.
                    if (((Boolean) msg.obj).booleanValue()) {
                        RootUtils.requestRoot(this);
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
                break;
            case 10000:
                // Only arg1 of 1 writes hasGetRoot; any other value leaves the stored preference
                // unchanged.
                boolean rootsuccess = msg.arg1 == 1;
                if (rootsuccess) {
                    Prefs.getInstance().putBoolean("hasGetRoot", true);
                    break;
                }
                break;
        }
        return false;
    }

    @Override
    public final void closePage() {
        // taskInfo may be null if parsing failed, so release is skipped then.
        if (this.taskInfo != null) {
            DownloadManager.getInstance();
            DownloadManager.releaseApp(this.taskInfo.appId);
        }
        if (this.downloadTask != null) {
            // Status 2 shows the paused-download toast before the task is detached from this
            // activity's handler and set not running.
            if (this.downloadTask.getStatus() == 2) {
                ToastUtils.getInstance().show("已暂停任务下载", Toast.LENGTH_SHORT);
            }
            this.downloadTask.setHandler(null);
            this.downloadTask.setRunning(false);
        }
        ActivityUtils.finishActivity(this);
    }

    @Override
    public final void refresh() {
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then closePage does the release and stop steps and
        // finishes the activity itself.
        super.onBackPressed();
        closePage();
    }

    private void resetActionButton() {
        // Restores the red background and clickability, undoing the locked state set for message
        // 4.
        this.actionButton.setBackgroundResource(R.drawable.zk_btn_red);
        this.actionButton.setClickable(true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Skipped when the task was never parsed. On return the download state is refreshed and
        // the page reloaded, for example after the user installs or opens the app.
        if (this.taskInfo != null) {
            refreshDownloadState();
            if (this.webView != null) {
                this.webView.reload();
            }
        }
    }
}

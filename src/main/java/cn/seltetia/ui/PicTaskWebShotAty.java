/*
 * Shows a screenshot task's page in a WebView, then captures the window as an image and offers it
 * for submission. initViews reads the ids and the highTask flag, initData binds the views, and
 * initListeners requests the task info from one of two endpoints picked by highTask.
 * onTaskInfoLoaded configures and loads the WebView; the choose button calls captureScreen, which
 * saves a cropped JPEG, and then shows ViewShotSuccess with the bitmap and path. The capturing
 * flag blocks new captures while one is running, and MyWebChromeClient drives the loading
 * indicator as the page loads.
 */
package cn.seltetia.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.seltetia.R;
import cn.seltetia.base.ZKBaseActivity;
import cn.seltetia.model.tagPicTaskDetaileInfo;
import cn.seltetia.utils.ActivityUtils;
import cn.seltetia.utils.ImageChooser;
import cn.seltetia.utils.RootUtils;
import cn.seltetia.view.TipDialog;
import cn.seltetia.view.ViewPicExample;
import cn.seltetia.view.ViewShotSuccess;
import cn.seltetia.view.ViewTitle;

import com.brasarel.net.HttpClient;
import com.brasarel.net.RequestEncryptor;
import com.brasarel.util.Logger;
import com.brasarel.util.ToastUtils;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * 截图任务详情页面
 * 
 */
public class PicTaskWebShotAty extends ZKBaseActivity implements View.OnClickListener {

    /**
     * Both ids come from intent extras; which of them are sent in the info request depends on
     * highTask.
     */
    private String      appId, taskId;

    /** 截图任务的信息 */
    tagPicTaskDetaileInfo taskInfo;

    /** 主布局 */
    RelativeLayout      contentLayout;

    /** 重载的布局 */
    private RelativeLayout reloadLayout;

    /** 标题栏 */
    private ViewTitle   titleBar;

    /** 腾讯浏览器控件 */
    WebView             webView;

    /** 范例 */
    Button              exampleButton;

    /** 范例弹窗 */
    private ViewPicExample examplePopup;

    /** 选择按钮 */
    private Button      chooseButton;

    String              imagePath;

    LinearLayout        bottomBar;

    private Button      submitButton;

    /** 截图 */
    private Bitmap      screenshot;

    /** 截图的本地路径 */
    private String      screenshotPath;

    /** 截图成功弹窗 */
    private ViewShotSuccess successPopup;

    /**
     * Read from the "isHighTask" extra with false as default; it picks the info endpoint, the
     * first argument passed to successPopup.show, and whether closePage asks for confirmation.
     */
    private boolean     highTask;

    /** 标记页面是否已经加载完 */
    boolean             pageLoaded;

    /** 返回按钮 */
    Button              backButton;

    int                 pageIndex = 1;

    /** 标记是否正在截图 */
    private boolean     capturing;

    /** 处理查询到的截图任务信息,为空时退出页面 */
    void onTaskInfoLoaded(tagPicTaskDetaileInfo info) {
        if (info == null) {
            closePage();
        } else {
            taskInfo = info;
            if (!TextUtils.isEmpty(taskInfo.NoticeMsg)) {
                String notice = taskInfo.NoticeMsg;
                TipDialog dialog = new TipDialog(this);
                dialog.setButton(2, new ShotNoticeClickListener(this, dialog));
                dialog.setMessage(notice);
                dialog.showDialog();
            }
            // 没有有效的网络范例图片时隐藏范例按钮
            if (taskInfo.DemoPic == null || TextUtils.isEmpty(taskInfo.DemoPic.Src) || taskInfo.DemoPic.High <= 0
                    || taskInfo.DemoPic.Width <= 0 || !taskInfo.DemoPic.Src.startsWith("http")) {
                exampleButton.setVisibility(View.INVISIBLE);
            }
            contentLayout.setVisibility(View.VISIBLE);
            webView.requestFocus();
            webView.setInitialScale(100);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(-1);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.setWebViewClient(new ShotWebViewClient(this));
            webView.setWebChromeClient(new MyWebChromeClient(this));
            webView.getView().setOnLongClickListener(new ShotLongClickListener(this));
            webView.loadUrl(taskInfo.JTUrl_AD);
        }
    }

    /**
     * 获取截屏
     * 
     * @return 截图保存的路径,失败时为空字符串
     */
    @SuppressLint("NewApi")
    private String captureScreen() {
        // The path stays empty whenever capturing or saving fails, and callers test for emptiness
        // before showing the success popup.
        String path = "";
        capturing = true;
        View view = getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap b = view.getDrawingCache();
        if (b != null) {
            Rect frame = new Rect();
            PicTaskWebShotAty.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // The status bar is cut off the top; for example, a 1080x1920 cache with frame.top 72
            // yields a 1080x1848 bitmap starting at y 72.
            int statusBarHeight = frame.top;
            screenshot = Bitmap.createBitmap(b, 0, statusBarHeight, b.getWidth(), b.getHeight() - statusBarHeight);
            view.setDrawingCacheEnabled(false);
            if (screenshot != null) {
                String fileName = "appwebscreenshot.jpg";
                int size = 0;
                // Below API 12 the byte size is worked out as row bytes times height, the same
                // figure getByteCount gives.
                if (android.os.Build.VERSION.SDK_INT >= 12) {
                    size = screenshot.getByteCount();
                } else {
                    size = screenshot.getRowBytes() * screenshot.getHeight();
                }
                int scale = 70;
                // The value handed to saveBitmap rises from 70 to 150 only when the image is
                // taller than 1280 and over 1536 KB; for example, 2,000,000 bytes gives 2,000,000
                // / 1024 = 1953 KB, which passes.
                if (screenshot.getHeight() > 1280) {
                    if ((size / 1024) > (1024 + 512)) {
                        scale = 150;
                    }
                }
                path = ImageChooser.saveBitmap(fileName, screenshot, scale);
                if (TextUtils.isEmpty(path)) {
                    ToastUtils.getInstance().show("截图保存失败请重试", 0);
                }
            } else {
                ToastUtils.getInstance().show("截图失败请重试", 0);
            }
            // Only the drawing cache bitmap is recycled here; the cropped screenshot stays in the
            // field for the success popup.
            b.recycle();
        } else {
            ToastUtils.getInstance().show("截图失败请重试", 0);
        }
        // Cleared on every return path so the next tap on the choose button is accepted again.
        capturing = false;
        return path;
    }

    @Override
    protected final void initViews() {
        appId = getIntent().getStringExtra("appId");
        taskId = getIntent().getStringExtra("taskId");
        highTask = getIntent().getBooleanExtra("isHighTask", false);
    }

    @Override
    protected final void initData() {
        setContentView(R.layout.atygallery_activity);
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        reloadLayout = (RelativeLayout) findViewById(R.id.reloadlayout);
        contentLayout.setVisibility(View.INVISIBLE);
        titleBar = (ViewTitle) findViewById(R.id.titlebar);
        titleBar.attachTitle(this, "截图任务详情");
        if (TaskListActivity.titleBg > 0) {
            titleBar.setBackgroundRgb(TaskListActivity.titleBg);
        } else {
            titleBar.setBgColor(R.color.home_theme_color);
        }
        webView = (WebView) findViewById(R.id.webcontent);
        exampleButton = (Button) findViewById(R.id.btnexample);
        chooseButton = (Button) findViewById(R.id.btnchoice);
        backButton = (Button) findViewById(R.id.btnback);
        exampleButton.setOnClickListener(this);
        chooseButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        reloadLayout.setOnClickListener(this);
        exampleButton.setOnClickListener(this);
        bottomBar = (LinearLayout) findViewById(R.id.layoutjietuai);
        submitButton = (Button) findViewById(R.id.btnlookoahai);
        submitButton.setOnClickListener(new ShotClickListener(this));
    }

    @Override
    protected final void initListeners() {
        markRequest("jietu/info", 1);

        Map<String, String> map = new HashMap<String, String>();
        String URL;
        // High tasks send IDTask=appId to the gaoe info endpoint; other tasks send appId and
        // IDJT=taskId to the jietu info endpoint.
        if (highTask) {
            map.put("IDTask", appId);
            URL = "http://api.taskapp.example/api/svc/v1/gaoe/info";
        } else {
            map.put("appId", appId);
            map.put("IDJT", taskId);
            URL = "http://api.taskapp.example/api/svc/v1/jietu/info";
        }

        // The parameter map is encrypted before sending; ShotInfoCallback receives this activity
        // for both of its arguments.
        HttpClient.getInstance().request(PicTaskWebShotAty.this, URL, RequestEncryptor.encrypt(map, "ENCRYPTION_KEY_PLACEHOLDER"), new ShotInfoCallback(PicTaskWebShotAty.this,PicTaskWebShotAty.this));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnexample:
            // The popup is built once from the demo picture, and each tap shows it again and
            // replays the entry animation.
            if (examplePopup == null) {
                examplePopup = new ViewPicExample(this, taskInfo.DemoPic);
            }
            examplePopup.show();
            Animation successAnim = AnimationUtils.loadAnimation(this, R.anim.incomingincard_anim);
            examplePopup.startAnimation(successAnim);
            break;
        case R.id.btnchoice:
            if (!RootUtils.isRooted() && !capturing) {
                screenshotPath = "";
                // With no allowed-URL rule any page can be captured; otherwise the current URL
                // must contain JTUrl_Allow, so a rule "/order" accepts a page ending in
                // "/order/123".
                if (TextUtils.isEmpty(taskInfo.JTUrl_Allow)) {
                    screenshotPath = captureScreen();
                    if (!TextUtils.isEmpty(screenshotPath)) {
                        if (successPopup == null) {
                            successPopup = new ViewShotSuccess(this, taskInfo.SubmitTip, taskInfo.DemoPic);
                        }
                        // The same successPopup instance is reused; highTask only changes the
                        // first number passed to show.
                        if (highTask) {
                            successPopup.show(6, screenshot, screenshotPath, taskInfo.IDTask, taskInfo.IDJT, 0);
                        } else {
                            successPopup.show(2, screenshot, screenshotPath, taskInfo.IDTask, taskInfo.IDJT, 0);
                        }
                    }
                } else {
                    String url = webView.getUrl();
                    Logger.debug("tag", "web shot cur url==" + url);
                    if (url != null && url.contains(taskInfo.JTUrl_Allow)) {
                        // 与url匹配直接截图
                        screenshotPath = captureScreen();
                        if (!TextUtils.isEmpty(screenshotPath)) {
                            if (successPopup == null) {
                                successPopup = new ViewShotSuccess(this, taskInfo.SubmitTip, taskInfo.DemoPic);
                            }
                            if (highTask) {
                                successPopup.show(6, screenshot, screenshotPath, taskInfo.IDTask, taskInfo.IDJT, 0);
                            } else {
                                successPopup.show(2, screenshot, screenshotPath, taskInfo.IDTask, taskInfo.IDJT, 0);
                            }
                        }
                    } else {
                        ToastUtils.getInstance().show("请按照截图要求进行截图", 0);
                    }
                }
            }
            break;
        case R.id.btnback:
            if (webView.canGoBack()) {
                pageLoaded = false;
                webView.goBack();
                if (webView.canGoBack())
                    backButton.setVisibility(View.VISIBLE);
                else {
                    backButton.setVisibility(View.INVISIBLE);
                }
            }
            break;
        case R.id.reloadlayout:
            if (webView != null) {
                pageLoaded = false;
                webView.reload();
            }
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 先取消样例框
            if (examplePopup != null && examplePopup.dismiss()) {

            } else if (successPopup != null && successPopup.isShowing()) {

            } else {
                closePage();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void closePage() {
        // High tasks ask for confirmation with appId; other tasks finish at once.
        if (highTask) {
            showConfirmDialog(appId);
        } else {
            ActivityUtils.finishActivity(this);
        }

    }

    @Override
    public void refresh() {

    }

	/**
	 * Static nested class holding an explicit activity reference, so it can reach the loading
	 * methods and the activity's webView.
	 */
	static class MyWebChromeClient extends WebChromeClient {
		final PicTaskWebShotAty activity;

		MyWebChromeClient(final PicTaskWebShotAty activity) {
			this.activity = activity;
		}

		// 载入过度条
		@Override
		public void onProgressChanged(final WebView view,final int newProgress) {
			super.onProgressChanged(view, newProgress);
			Logger.debug("tag", "newProgress===" + newProgress);
			// The loading indicator is refreshed on every progress step, including the final one.
			activity.showDefaultLoading();
			activity.showLoading(newProgress);
			// Once progress hits 100, ShotReloadRunnable is posted on the WebView to run one
			// second later.
			if (newProgress == 100) {
				activity.webView.postDelayed(new ShotReloadRunnable(this),1000);
			}
		}

		@Override
		public void onReceivedTitle(final WebView view,final String title) {
			super.onReceivedTitle(view, title);
		}
	}
}

/*
 * Shows a screenshot task's details in a WebView and lets the user browse the task's example
 * pictures or pick a screenshot to hand in. initViews reads the app and task ids from the intent,
 * initData binds the views and keeps the content hidden, and initListeners sends the encrypted
 * info request. When the task info arrives, onTaskInfoLoaded fills the example list, stores shared
 * values in AppConfig, sets up the WebView and loads the task page. A successful pick in
 * ChoicePicActivity comes back through onActivityResult, which sends an event and finishes the
 * page.
 */
package cn.seltetia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.seltetia.R;
import cn.seltetia.base.ZKBaseActivity;
import cn.seltetia.config.AppConfig;
import cn.seltetia.model.tagPic;
import cn.seltetia.model.tagPicTaskDetaileInfo;
import cn.seltetia.utils.ActivityUtils;
import cn.seltetia.utils.RootUtils;
import cn.seltetia.view.TipDialog;
import cn.seltetia.view.ViewTitle;

import com.brasarel.net.HttpClient;
import com.brasarel.net.RequestEncryptor;
import com.brasarel.event.EventBus;
import com.brasarel.picViewer.PicInfo;
import com.brasarel.picViewer.PicViewer;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 截图任务详情页面
 * 
 */
public class PicTaskWebGalleryAty extends ZKBaseActivity implements View.OnClickListener {

    /**
     * Both ids come from the intent extras in initViews and are null when an extra is missing;
     * only appId is sent in the info request, while both are joined into the event sent after a
     * successful pick.
     */
    private String             appId, taskId;

    /** 截图任务的信息 */
    tagPicTaskDetaileInfo      taskInfo;

    /** 主布局 */
    RelativeLayout             contentLayout;

    /** 重载的布局 */
    private RelativeLayout     reloadLayout;

    /** 标题栏 */
    private ViewTitle          titleBar;

    /** 腾讯浏览器控件 */
    WebView                    webView;

    /** 范例 */
    Button                     exampleButton;

    /** 选择按钮 */
    private Button             chooseButton;

    /** 返回按钮 */
    Button                     backButton;

    /**
     * Passed as the "data" string of the bundle that opens ChoicePicActivity.
     */
    String                     picData;

    String                     imagePath;

    LinearLayout               bottomBar;

    private Button             extraButton;

    private PicViewer          picViewer;

    List<PicInfo>              picList;

    /** 标记页面是否已经加载完 */
    boolean                    pageLoaded;

    int                        pageIndex = 1;

    /** 处理查询到的截图任务信息,为空时退出页面 */
    void onTaskInfoLoaded(tagPicTaskDetaileInfo info) {
        // A null result leaves the page through closePage, which asks for confirmation instead of
        // finishing at once.
        if (info == null) {
            closePage();
        } else {
            taskInfo = info;
            // The time limit and the screenshots directory go into static AppConfig fields, so
            // they stay set for other code after this page closes.
            AppConfig.timeLimit = taskInfo.TimeLimit;
            if (!TextUtils.isEmpty(taskInfo.NoticeMsg)) {
                String notice = taskInfo.NoticeMsg;
                TipDialog dialog = new TipDialog(this);
                dialog.setButton(2, new GalleryNoticeClickListener(this, dialog));
                dialog.setMessage(notice);
                dialog.showDialog();
            }
            AppConfig.screenshotsDir = taskInfo.ScreenshotsDir;
            // A fresh list is built for each result and handed to PicViewer on the first example
            // tap.
            picList = new ArrayList<PicInfo>();
            boolean hasDemoPic = false;
            if (taskInfo.DemoPicList != null && taskInfo.DemoPicList.size() > 0) {
                int size = taskInfo.DemoPicList.size();
                for (int index = 0; index < size; index++) {
                    tagPic pic = taskInfo.DemoPicList.get(index);
                    // 只保留有效的网络范例图片
                    if (pic != null && !TextUtils.isEmpty(pic.Src) && pic.High > 0 && pic.Width > 0
                            && pic.Src.startsWith("http")) {
                        PicInfo item = new PicInfo();
                        item.url = pic.Src;
                        item.height = pic.High;
                        item.width = pic.Width;
                        picList.add(item);
                        hasDemoPic = true;
                    }
                }
            }
            if (hasDemoPic) {
                exampleButton.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the button's space in the layout, so the bottom bar does not
                // shift.
                exampleButton.setVisibility(View.INVISIBLE);
            }
            contentLayout.setVisibility(View.VISIBLE);
            // The WebView is set up before loadUrl so the first page already runs with JavaScript
            // and DOM storage enabled and with these clients; long presses go to
            // GalleryLongClickListener.
            webView.requestFocus();
            webView.setInitialScale(100);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(-1);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.setWebViewClient(new GalleryWebViewClient(this));
            webView.setWebChromeClient(new GalleryWebChromeClient(this));
            webView.getView().setOnLongClickListener(new GalleryLongClickListener(this));
            webView.loadUrl(taskInfo.JTUrl_AD);
        }
    }

    @Override
    protected final void initViews() {
    	appId = getIntent().getStringExtra("appId");
        taskId = getIntent().getStringExtra("taskId");
    }

    @Override
    protected final void initData() {
        // Every view used later by onTaskInfoLoaded and onClick is bound here; the content stays
        // hidden until task info arrives.
        setContentView(R.layout.atygallery_activity);
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        reloadLayout = (RelativeLayout) findViewById(R.id.reloadlayout);
        contentLayout.setVisibility(View.INVISIBLE);
        titleBar = (ViewTitle) findViewById(R.id.titlebar);
        titleBar.attachTitle(this, "截图任务详情");
        // A positive title colour from TaskListActivity wins; otherwise the theme colour resource
        // is used.
        if (TaskListActivity.titleBg > 0) {
            titleBar.setBackgroundRgb(TaskListActivity.titleBg);
        } else {
            titleBar.setBgColor(R.color.home_theme_color);
        }
        webView = (WebView) findViewById(R.id.webcontent);
        exampleButton = (Button) findViewById(R.id.btnexample);
        chooseButton = (Button) findViewById(R.id.btnchoice);
        chooseButton.setText("选择截图");
        backButton = (Button) findViewById(R.id.btnback);
        exampleButton.setOnClickListener(this);
        chooseButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        reloadLayout.setOnClickListener(this);
        exampleButton.setOnClickListener(this);
        bottomBar = (LinearLayout) findViewById(R.id.layoutjietuai);
        extraButton = (Button) findViewById(R.id.btnlookoahai);
        extraButton.setOnClickListener(new GalleryExtraClickListener(this));
    }

    @Override
    protected final void initListeners() {
        markRequest("jietu/info", 1);
        Map<String, String> map = new HashMap<String, String>();
        map.put("IDTask", appId);

		// The id map is encrypted by RequestEncryptor before sending, and GalleryInfoCallback
		// receives this activity for both of its arguments.
		HttpClient.getInstance().request(PicTaskWebGalleryAty.this, "http://api.taskapp.example/api/svc/v1/gaoe/info",
				RequestEncryptor.encrypt(map, "ENCRYPTION_KEY_PLACEHOLDER"), new GalleryInfoCallback(PicTaskWebGalleryAty.this,PicTaskWebGalleryAty.this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the one used to open ChoicePicActivity; with appId "a1" and
        // taskId "t9" the event payload is "a1@%t9".
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            EventBus.getInstance().send(11, 4, appId + "@%" + taskId);
            ActivityUtils.finishActivity(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnexample:// 范例图片
            // The first tap builds the viewer at index 0 with the screen size; later taps reuse it
            // and call show(0).
            if (picViewer == null) {
                picViewer = new PicViewer(this, picList, 0, AppConfig.screenWidth, AppConfig.screenHeight);
            } else {
                picViewer.show(0);
            }
            break;
        case R.id.btnchoice:// 选择图片
            // On a rooted device the tap does nothing.
            if (!RootUtils.isRooted()) {
                Bundle bundle = new Bundle();
                bundle.putString("data", picData);
                ActivityUtils.openActivityForResult(this, ChoicePicActivity.class, 1, bundle);
            }
            break;
        case R.id.btnback:// 返回
            if (webView.canGoBack()) {
                pageLoaded = false;
                // After going back the history is checked again, so the back button hides once the
                // first page is reached.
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
            // An open picture viewer gets the back key first; otherwise the key asks to close the
            // page, and it is always consumed.
            if (picViewer != null && picViewer.handleBackKey()) {
                return true;
            }
            closePage();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void closePage() {
        showConfirmDialog(appId);
    }

    @Override
    public void refresh() {

    }
}

/*
 * Fetches a task's details, shows the task's web page in an embedded web view, and lets the user
 * capture the visible window as a JPEG to submit. initView reads the task id from the launching
 * intent, and initListener sends it to the info endpoint. A successful parse goes to showTaskInfo,
 * which stores taskInfo, reveals the content and loads the task page. The screenshot button then
 * runs captureScreenshot and hands the saved path and bitmap to a ViewShotSuccess panel. The
 * fields taskInfo, capturing, screenshotBitmap and screenshotPath are the state shared between the
 * network callback, the click handler and the capture routine.
 */
package com.fc.seltetia.ui.high;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.model.tagHighTaskDetaileInfo;
import com.fc.seltetia.ui.TaskListActivity;
import com.fc.seltetia.utils.AppUtils;
import com.fc.seltetia.utils.ImagePicker;
import com.fc.seltetia.utils.JsonParser;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.fc.seltetia.view.ViewPicExample;
import com.fc.seltetia.view.ViewShotSuccess;
import com.fc.seltetia.view.ViewTitle;
import com.fc.seltetia.view.ViewWebNew;
import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestDispatcher;
import com.brasarel.util.Toaster;
import com.lingku.apploadlib.log.LogUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Back presses and give-up all route through onBack, and the web view reports page loads back
 * through onPageLoaded.
 */
public class HighPicTaskWebShotAty extends ZKBaseActivity implements
        View.OnClickListener {
    private ViewTitle titleView;
    private ViewWebNew webView;
    private Button shotButton, exampleButton, prePageButton;
    private String appId;
    private tagHighTaskDetaileInfo taskInfo;
    private RelativeLayout refreshLayout, contentContainer;
    private ViewPicExample examplePicView;
    private ViewShotSuccess shotSuccessView;
    /**
     * Set and cleared within one synchronous captureScreenshot call, so it only blocks a second
     * shot click that arrives during that call.
     */
    private boolean capturing;// 正在进行截屏操作
    /**
     * Holds the cropped bitmap from the latest capture; onClick passes it to shotSuccessView
     * together with screenshotPath.
     */
    private Bitmap screenshotBitmap;
    private String screenshotPath;

    @Override
    protected void initView() {
        // appId becomes the IDTask request parameter in initListener and the argument to
        // confirmGiveUp in onBack.
        appId = getIntent().getStringExtra("appId");
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_taskpic_shotweb);
        contentContainer = (RelativeLayout) findViewById(R.id.containerRL);
        refreshLayout = (RelativeLayout) findViewById(R.id.refresh);
        // Kept invisible until showTaskInfo receives non-null task info.
        contentContainer.setVisibility(View.INVISIBLE);
        titleView = (ViewTitle) findViewById(R.id.title);
        titleView.setTitleText(this, "应用任务详情");
        // A positive shared title colour is applied as RGB; zero or negative falls back to the
        // title_bg colour resource.
        if (TaskListActivity.titleBgColor > 0) {
            titleView.setBgColorRgb(TaskListActivity.titleBgColor);
        } else {
            titleView.setBgColor(R.color.title_bg);
        }

        webView = (ViewWebNew) findViewById(R.id.viewWeb);

        exampleButton = (Button) findViewById(R.id.example);
        shotButton = (Button) findViewById(R.id.shotPic);
        prePageButton = (Button) findViewById(R.id.prePage);
        // Hidden until onPageLoaded finds web history to go back to.
        prePageButton.setVisibility(View.INVISIBLE);
        exampleButton.setOnClickListener(this);
        shotButton.setOnClickListener(this);
        prePageButton.setOnClickListener(this);
        refreshLayout.setOnClickListener(this);
        exampleButton.setOnClickListener(this);
    }


    /**
     * Returns the saved file path, or an empty string after a toast if the drawing cache, the crop
     * or the save produced nothing.
     */
    private String captureScreenshot() {
        capturing = true;
        String bitmapFilePath = "";
        View view = getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        if (bitmap != null) {
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // frame.top is the status bar height; for a 1080x1920 cache with top 72, the crop
            // starts at y=72 and is 1080x1848.
            int statusBarHeight = frame.top;

            // 去掉状态栏部分
            screenshotBitmap = Bitmap.createBitmap(bitmap, 0, statusBarHeight, bitmap.getWidth(),
                    bitmap.getHeight() - statusBarHeight);

            // Caching is turned off once the crop has been taken, so the next capture rebuilds a
            // fresh drawing cache.
            view.setDrawingCacheEnabled(false);
            //保存到本地

            if (screenshotBitmap != null) {
                // Uses getByteCount on API 12 and up, and rowBytes times height below that. At 4
                // bytes per pixel, 1080x1848 gives 7,983,360 bytes, or 7796 KB.
                int byteCount =
                        android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1 ?
                                screenshotBitmap.getByteCount()
                                : screenshotBitmap.getRowBytes() * screenshotBitmap.getHeight();// 压缩前图片尺寸
                // 70 is used unless the image is taller than 1280 px and larger than 1536 KB; the
                // 1080x1848 example meets both tests and gets 150.
                int quility = 70;
                if (screenshotBitmap.getHeight() > 1280 && byteCount / 1024 > 1536) {
                    quility = 150;
                }
                bitmapFilePath = ImagePicker.saveBitmap("zhuankewebscreenshot.jpg", screenshotBitmap,
                        quility);

                // An empty path is what onClick checks to decide whether to show the success
                // panel.
                if (TextUtils.isEmpty(bitmapFilePath)) {
                    Toaster.getInstance().show("截图保存失败请重试", Toast.LENGTH_SHORT);
                }

            } else {
                Toaster.getInstance().show("截图失败请重试", Toast.LENGTH_SHORT);
            }
            bitmap.recycle();
        } else {
            Toaster.getInstance().show("截图失败请重试", Toast.LENGTH_SHORT);
        }

        // Both failure branches fall through to here, so the flag is always cleared and the empty
        // path is returned.
        capturing = false;
        return bitmapFilePath;

    }



    /**
     * Null info goes back through onBack instead of showing the page. The content stays
     * invisible until a non-null info arrives.
     */
    private void showTaskInfo(tagHighTaskDetaileInfo taskInfo1) {

        if (taskInfo1 == null) {
            onBack();
        } else {
            taskInfo = taskInfo1;
            // The notice is shown before the page loads and does not block loading.
            if (!TextUtils.isEmpty(taskInfo.NoticeMsg)) {
                showNoticeDialog(taskInfo.NoticeMsg);
            }
            // The example button stays visible only for a DemoPic with an http-prefixed Src and
            // positive height and width, the data ViewPicExample is built from.
            if (taskInfo.DemoPic == null
                    || TextUtils.isEmpty(taskInfo.DemoPic.Src) || taskInfo.DemoPic.High <= 0
                    || taskInfo.DemoPic.Width <= 0 || !taskInfo.DemoPic.Src.startsWith("http")) {
                exampleButton.setVisibility(View.INVISIBLE);
            }

            contentContainer.setVisibility(View.VISIBLE);
            webView.loadUrl(HighPicTaskWebShotAty.this, taskInfo.JTUrl_AD, 4);

        }
    }

    private void showNoticeDialog(String message) {

        final DialogHelper dialog = new DialogHelper(this);
        // Both buttons only dismiss the dialog; the user's choice has no other effect.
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

    @Override
    protected void initListener() {
        // The "jietu/info" key and the value 1 are the same pair handed to showNetRetryDialog on a
        // code 51 error.
        showLoadingBar("jietu/info", 1);
        Map<String, String> requestParams = new HashMap<String, String>();
        // The map is passed through HttpRequest.buildParams before dispatch rather than sent as it
        // is.
        requestParams.put("IDTask", appId);
        String url = AppConstants.apiBaseUrl + "gaoe/info";
        RequestDispatcher.getInstance().request(this, url,
                HttpRequest.buildParams(requestParams, "leeencry"), new ApiCallback() {
                    @Override
                    public void onError(int code, String data, HttpRequest request) {
                        super.onError(code, data, request);
                        dismissProgress();
                        // Code 51 hands the failed request to AppUtils.showNetRetryDialog; other
                        // errors only close the progress.
                        if (code == 51) {
                            AppUtils.showNetRetryDialog("jietu/info", 1,
                                    HighPicTaskWebShotAty.this, request);
                        }
                    }

                    @Override
                    public void onSuccess(Object res) {
                        dismissProgress();
                        // A null parse result only shows a toast, so the content container stays
                        // invisible.
                        tagHighTaskDetaileInfo taskInfo =
                                JsonParser.fromJson((JSONObject) res, tagHighTaskDetaileInfo.class);
                        if (taskInfo != null) {
                            showTaskInfo(taskInfo);
                        } else {
                            Toaster.getInstance().showRes(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
                        }
                    }
                });
    }


    @Override
    public void onBack() {

        // Every back path ends here, so leaving goes through confirmGiveUp for this task id.
        confirmGiveUp(appId);

    }

    /**
     * Reload requests are ignored; the page only reloads through the refresh layout click.
     */
    @Override
    public void setNeedReload(boolean reload) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes a visible example picture. While the success view is showing, back is
        // swallowed. Otherwise it goes to onBack. Back is never passed to the superclass, so
        // it never finishes the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (examplePicView != null) {
                boolean mayBeHide = examplePicView.hideIfVisible();
                if (mayBeHide) {
                    return true;
                }
            }
            if (shotSuccessView != null) {
                boolean mayBeHide = shotSuccessView.isShowing();
                if (mayBeHide) {
                    return true;
                }
            }

            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onPageLoaded(boolean success, String url) {
        // Runs whether or not the load succeeded; the back button simply mirrors the web view's
        // history.
        if (webView.canGoBack()) {
            prePageButton.setVisibility(View.VISIBLE);
        } else {
            prePageButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reloadPage();
                }
                break;
            case R.id.example:
                // Built once from the first taskInfo.DemoPic and reused on later clicks.
                if (examplePicView == null) {
                    examplePicView = new ViewPicExample(HighPicTaskWebShotAty.this, taskInfo.DemoPic);
                }
                examplePicView.show();
                examplePicView.startAnimation(AnimationUtils.loadAnimation(
                        HighPicTaskWebShotAty.this, R.anim.activity_zoom_in));
                break;
            case R.id.prePage:
                // The button is re-evaluated only when goBack reports that it moved back.
                if (webView.goBack()) {
                    if (webView.canGoBack()) {
                        prePageButton.setVisibility(View.VISIBLE);
                    } else {
                        prePageButton.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case R.id.shotPic:
                // Rapid repeat clicks and a capture already in progress are both dropped before
                // any state changes.
                if (AppUtils.isFastRepeatClick())
                    return;
                if (capturing) {
                    return;
                }
                // Cleared first so a failed capture leaves no stale path from an earlier shot.
                screenshotPath = "";
                // An empty JTUrl_Allow allows capture on any page. Otherwise the current URL must
                // contain it as a substring: an allow value "/order" matches a URL ending in
                // "/order/detail".
                if (TextUtils.isEmpty(taskInfo.JTUrl_Allow)) {
                    screenshotPath = captureScreenshot();
                    if (!TextUtils.isEmpty(screenshotPath)) {
                        if (shotSuccessView == null) {
                            // Created once with the first SubmitTip and DemoPic; each later show
                            // call passes the new bitmap and path.
                            shotSuccessView = new ViewShotSuccess(HighPicTaskWebShotAty.this,
                                    taskInfo.SubmitTip, taskInfo.DemoPic);
                        }
                        shotSuccessView.show(6, screenshotBitmap, screenshotPath,
                                taskInfo.IDTask, taskInfo.IDJT, 0);
                    }
                } else {
                    // The URL is read at click time, so navigating inside the web view changes
                    // which pages pass the check.
                    String currentUrl = webView.getUrl();
                    LogUtil.debug("tag", "web shot cur url==" + currentUrl);
                    //验证当前网址是否正确
                    if (currentUrl.contains(taskInfo.JTUrl_Allow)) {
                        screenshotPath = captureScreenshot();
                        if (!TextUtils.isEmpty(screenshotPath)) {
                            if (shotSuccessView == null) {
                                shotSuccessView = new ViewShotSuccess(HighPicTaskWebShotAty.this,
                                        taskInfo.SubmitTip, taskInfo.DemoPic);
                            }
                            shotSuccessView.show(6, screenshotBitmap, screenshotPath,
                                    taskInfo.IDTask, taskInfo.IDJT, 0);
                        }
                    } else {
                        // A page outside the allowed URL gets only a toast, and no capture is
                        // attempted.
                        Toaster.getInstance().show("请按照截图要求进行截图", Toast.LENGTH_SHORT);
                    }
                }
                break;
            default:
                break;
        }

    }


}

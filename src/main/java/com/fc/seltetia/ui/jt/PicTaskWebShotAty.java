/*
 * Runs a screenshot task: it fetches the task detail for the appId and taskId from the launching
 * intent, then shows the task's web page so the user can capture and submit a screenshot. The
 * request callback passes the parsed detail to showTaskInfo, which stores it in taskInfo, shows
 * any notice and loads the page. Click handling reads taskInfo from then on. captureScreenshot
 * copies the window minus the status bar, saves it as a JPEG and returns the path. The click
 * handler then hands the bitmap and path, with the task ids, to a reused ViewShotSuccess.
 */
package com.fc.seltetia.ui.jt;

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
import com.fc.seltetia.model.tagPicTaskDetaileInfo;
import com.fc.seltetia.ui.TaskListActivity;
import com.fc.seltetia.utils.ActivityNavigator;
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
 * 网页截图任务页面
 **/
public class PicTaskWebShotAty extends ZKBaseActivity implements View.OnClickListener {
	/**
	 * Read in initView and sent by initListener as the "appId" and "IDJT" request parameters.
	 */
	private String taskId, appId;

	private tagPicTaskDetaileInfo taskInfo;
	private RelativeLayout containerLayout;
	private ViewWebNew webView;
	/**
	 * Cropped bitmap from the last capture, shown by shotSuccessView next to the saved file path.
	 */
	private Bitmap screenshot;
	private Button exampleButton, prePageButton;
	/**
	 * True only while captureScreenshot runs; shot clicks are ignored while it is set.
	 */
	private boolean shotInProgress;
	private ViewPicExample examplePopup;
	private ViewShotSuccess shotSuccessView;
	
	@Override
	protected void initView() {
		appId = getIntent().getStringExtra("appId");
		taskId = getIntent().getStringExtra("taskId");
	}

	@Override
	protected void initData(Bundle bd) {
		setContentView(R.layout.activity_taskpic_shotweb);
		containerLayout = (RelativeLayout) findViewById(R.id.containerRL);
		RelativeLayout refresh = (RelativeLayout) findViewById(R.id.refresh);
		// Stays hidden until showTaskInfo receives a parsed task detail.
		containerLayout.setVisibility(View.INVISIBLE);
		ViewTitle titleView = (ViewTitle) findViewById(R.id.title);
		titleView.setTitleText(this, "深度任务详情");

		// Only a positive value counts as a chosen colour; otherwise the title uses the colour
		// resource.
		if (TaskListActivity.titleBgColor > 0) {
			titleView.setBgColorRgb(TaskListActivity.titleBgColor);
		} else {
			titleView.setBgColor(R.color.title_bg);
		}
		webView = (ViewWebNew) findViewById(R.id.viewWeb);
		exampleButton = (Button) findViewById(R.id.example);
		Button shotPic = (Button) findViewById(R.id.shotPic);
		prePageButton = (Button) findViewById(R.id.prePage);
		// Hidden until the web view has back history, checked again in onPageLoaded and after each
		// goBack.
		prePageButton.setVisibility(View.INVISIBLE);
		exampleButton.setOnClickListener(this);
		shotPic.setOnClickListener(this);
		prePageButton.setOnClickListener(this);

		refresh.setOnClickListener(this);
	}

	private String captureScreenshot() {
		// 返回保存的截图文件路径，失败时为空串

		shotInProgress = true;
		// Draws the whole window, title and buttons included, into its drawing cache.
		View decorView = getWindow().getDecorView();
		decorView.setDrawingCacheEnabled(true);
		decorView.buildDrawingCache();
		Bitmap bmp = decorView.getDrawingCache();
		String filepath = "";
		if (null != bmp) {
			Rect rect = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			// The top of the visible display frame is taken as the status bar height. For example,
			// a 1080x1920 cache with top 63 gives a 1080x1857 crop.
			int statusBarHeight = rect.top;

			screenshot = Bitmap.createBitmap(bmp, 0, statusBarHeight,
					bmp.getWidth(), bmp.getHeight() - statusBarHeight);

			decorView.setDrawingCacheEnabled(false);
			if (screenshot != null) {
				// Size in KB of the raw pixel data. At 4 bytes per pixel, 720x1600 gives 4,608,000
				// bytes, which is 4500 KB; with a height over 1280, the quality value passed
				// becomes 150 instead of 70.
				int size = screenshot.getByteCount() / 1024;
				int imgQuality = 70;
				if (screenshot.getHeight() > 1280 && size > 1536) { // 1.5M图太大
					imgQuality = 150;
				}
				// An empty path from saveBitmap means the save failed, so the caller shows no
				// success view.
				filepath = ImagePicker.saveBitmap("zhuankewebscreenshot.jpg", screenshot, imgQuality);
				if (TextUtils.isEmpty(filepath)) {
					Toaster.getInstance().show("截图保存失败请重试", Toast.LENGTH_SHORT);
				}
			} else {
				Toaster.getInstance().show("截图失败请重试", Toast.LENGTH_SHORT);
			}
			// The cache bitmap is recycled once the crop has been taken from it.
			bmp.recycle();
		} else {
			Toaster.getInstance().show("截图失败请重试", Toast.LENGTH_SHORT);
		}
		// Cleared on every path that returns normally, so later shot clicks are accepted.
		shotInProgress = false;
		return filepath;
	}

	@Override
	protected void initListener() {
		String method = "jietu/info";
		int version = 1;
		showLoadingBar(method, version);

		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("appId", appId);
		paramsMap.put("IDJT", taskId);

		String url = AppConstants.apiBaseUrl + method;
		String params = HttpRequest.buildParams(paramsMap, "leeencry");

		RequestDispatcher.getInstance().request(this, url, params, new ApiCallback() {
			@Override
			public void onSuccess(Object response) {
				dismissProgress();
				// If parsing returns null, only a toast is shown and the container stays hidden.
				tagPicTaskDetaileInfo result = JsonParser.fromJson((JSONObject)response, tagPicTaskDetaileInfo.class);
				if (null != result) {
					showTaskInfo(result);
				} else {
					Toaster.getInstance().showRes(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onError(int status, String msg, HttpRequest request) {
				super.onError(status, msg, request);
				dismissProgress();
				// Only status 51 offers a retry dialog that reuses the same request; other errors
				// get only the base handling.
				if (status == 51) {
					AppUtils.showNetRetryDialog("jietu/info", 1, PicTaskWebShotAty.this, request);
				}
			}
		});
	}

	private void showTaskInfo(tagPicTaskDetaileInfo taskInfoobj) {
		if (null == taskInfoobj) {
			onBack();
			return;
		}
		taskInfo = taskInfoobj;

		if (!TextUtils.isEmpty(taskInfo.NoticeMsg)) {
			showNoticeDialog(taskInfo.NoticeMsg);
		}

		// The example button is hidden unless the demo picture has a non-empty source starting
		// with "http" (which also covers "https") and positive height and width.
		if (taskInfo.DemoPic == null || TextUtils.isEmpty(taskInfo.DemoPic.Src)
				|| taskInfo.DemoPic.High <= 0 || taskInfo.DemoPic.Width <= 0
				|| !taskInfo.DemoPic.Src.startsWith("http")) { // url有且只能为http开头的网址
			exampleButton.setVisibility(View.INVISIBLE);
		}

		containerLayout.setVisibility(View.VISIBLE);
		webView.loadUrl(this, taskInfo.JTUrl_AD, 4);
	}

	private void showNoticeDialog(String msg) {
		final DialogHelper dialog = new DialogHelper(this);
		// Both buttons only close the dialog.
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
		dialog.showMessage("深度任务提示", msg);
		dialog.showDialog();
	}

	@Override
	public void onBack() {
		ActivityNavigator.finishActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes a visible example popup. While the success view is showing, back is
		// consumed and the view is left open. Otherwise the activity finishes. The key is never
		// passed on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 返回键
			if (null != examplePopup && examplePopup.hideIfVisible()) { // 示例图在屏显中，就消失
				return true;
			} else if (null != shotSuccessView && shotSuccessView.isShowing()) { 
				// 此窗口在显示中
				return true;
			}
			onBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPageLoaded(boolean success, String url) {
		// Runs after every load, whatever its result, so the previous-page button follows the web
		// view's history.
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
			if (null != webView) {
				webView.reloadPage();
			}
			break;
		case R.id.shotPic:
			// Repeated fast taps are dropped before any capture starts.
			if (AppUtils.isFastRepeatClick()) {
				break;
			}
			if (shotInProgress) {
				return;
			}

			// With no required URL, a shot of any page is accepted.
			if (TextUtils.isEmpty(taskInfo.JTUrl_Allow)) { // 如果没有url要求，仅要求截图
				String shotFilepath = captureScreenshot();
				if (!TextUtils.isEmpty(shotFilepath)) {
					if (shotSuccessView == null) {
						// Created once with the tip and demo picture taken from taskInfo, then
						// reused for later shots.
						shotSuccessView = new ViewShotSuccess(this, taskInfo.SubmitTip, taskInfo.DemoPic);
					}
					shotSuccessView.show(2, screenshot, shotFilepath, taskInfo.IDTask, taskInfo.IDJT, 0);
				}
				break;
			}

			String curUrl = webView.getUrl();
			LogUtil.log("tag", "web shot cur url==" + curUrl);
			// Plain substring match: an allowed value "done" accepts a current URL ending in
			// "page/done?id=5".
			if (curUrl.contains(taskInfo.JTUrl_Allow)) { // 有url要求
				String shotFilepath = captureScreenshot();
				if (!TextUtils.isEmpty(shotFilepath)) {
					if (shotSuccessView == null) {
						shotSuccessView = new ViewShotSuccess(this, taskInfo.SubmitTip, taskInfo.DemoPic);
					}
					shotSuccessView.show(2, screenshot, shotFilepath, taskInfo.IDTask, taskInfo.IDJT, 0);
				}
			} else {
				Toaster.getInstance().show("请按照截图要求进行截图", Toast.LENGTH_SHORT);
			}
			break;
		case R.id.prePage:
			// Visibility is updated only when goBack reports that it navigated.
			if (webView.goBack()) {
				if (webView.canGoBack()) {
					prePageButton.setVisibility(View.VISIBLE);
				} else {
					prePageButton.setVisibility(View.INVISIBLE);
				}
			}
			break;
		case R.id.example:
			if (null == examplePopup) {
				examplePopup = new ViewPicExample(this, taskInfo.DemoPic);
			}
			examplePopup.show();
			// The zoom-in animation plays on every show, including when the existing popup is
			// reused.
			examplePopup.startAnimation(AnimationUtils.loadAnimation(this, R.anim.activity_zoom_in));
			break;
		}
	}

	@Override
	public void setNeedReload(boolean reload) {
	}
}

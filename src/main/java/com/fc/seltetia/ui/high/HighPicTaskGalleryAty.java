/*
 * Shows one screenshot task's details and lets the user pick, save and submit a screenshot for it.
 * initView reads appId from the intent, initData finds the views, and initListener posts IDTask to
 * the gaoe/info endpoint. On success the JSON becomes a tagHighTaskDetaileInfo, and showTaskInfo
 * fills the views, writes limits into static AppState fields and attaches the click handlers.
 * Picking a picture starts PicTaskFilterActivity with request code 2, and onActivityResult
 * decodes, rotates and saves the image before handing it to ViewShotSuccess.
 */
package com.fc.seltetia.ui.high;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.model.tagHighTaskDetaileInfo;
import com.fc.seltetia.model.tagPic;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.TaskListActivity;
import com.fc.seltetia.ui.WebActivity;
import com.fc.seltetia.ui.jt.PicTaskFilterActivity;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.utils.AppUtils;
import com.fc.seltetia.utils.ImagePicker;
import com.fc.seltetia.utils.JsonParser;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.fc.seltetia.view.ViewPicExample;
import com.fc.seltetia.view.ViewShotSuccess;
import com.fc.seltetia.view.ViewTitle;
import com.brasarel.cache.ImageLoader;
import com.brasarel.cache.ImageRequest;
import com.brasarel.cache.LoadCallback;
import com.brasarel.util.SystemUtil;
import com.brasarel.util.Toaster;
import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestDispatcher;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class HighPicTaskGalleryAty extends ZKBaseActivity implements View.OnClickListener {

    /**
     * Sent as IDTask and passed to confirmGiveUp; stays null when there is no launching intent.
     */
    private String appId;
    /**
     * Set only in showTaskInfo, which is also the only place the click listeners are attached, so
     * onClick and the code-2 result path always see it non-null.
     */
    private tagHighTaskDetaileInfo taskInfo;
    private ImageView iconView;
    private TextView helpText;
	private TextView nameText;
	private TextView rmbText;
	private TextView stepText;
	private TextView exampleView;
	private Button choosePicButton;
	/**
	 * Holds what saveBitmapToTempFile returned; an empty or null value counts as a failed save.
	 */
	private String picPath;
    private ViewTitle titleView;
	/**
	 * saveBitmapToTempFile writes this field rather than a parameter, so it must be assigned
	 * first.
	 */
	private Bitmap bitmap;
	private ScrollView rootScroll;

	/**
	 * Both overlays are built on first use and reused; onKeyDown checks them so Back is handled by
	 * a visible overlay first.
	 */
	private ViewPicExample picExampleView;
	private ViewShotSuccess shotSuccessView;
	private LinearLayout containerLayout;

	@Override
	public void setNeedReload(boolean reload) {

    }

	@Override
	protected void initView() {
      Intent intent = getIntent();
		if (intent != null) {
			appId = intent.getStringExtra("appId");
		}

	}


    @Override
	protected void initData(Bundle bundle) {

		setContentView(R.layout.activity_taskpic_gallery);

		titleView = (ViewTitle) findViewById(R.id.title);
		titleView.setTitleText(this, "应用任务详情");
		// A positive titleBgColor is applied as an RGB value; zero or below uses the title_bg
		// resource instead.
		if (TaskListActivity.titleBgColor > 0) {
			titleView.setBgColorRgb(TaskListActivity.titleBgColor);
		} else {
			titleView.setBgColor(R.color.title_bg);
		}
		rootScroll = (ScrollView) findViewById(R.id.rootContainer);
		// Stays invisible until showTaskInfo runs, so on a request error or a null parse result
		// the page is never shown.
		rootScroll.setVisibility(View.INVISIBLE);
		iconView = (ImageView) findViewById(R.id.icon);
		helpText = (TextView) findViewById(R.id.help);
		nameText = (TextView) findViewById(R.id.name);
		rmbText = (TextView) findViewById(R.id.rmb);
		stepText = (TextView) findViewById(R.id.taskStep);
		exampleView = (TextView) findViewById(R.id.example);
		choosePicButton = (Button) findViewById(R.id.choosePic);
		containerLayout = (LinearLayout) findViewById(R.id.containerLL);
		// Narrow screens get extra side padding
		if (AppState.screenWidth <= 480) {
			// 25dp is converted to device pixels and used for both the left and right padding.
			int padding = SystemUtil.dip2px(this.getApplicationContext(), 25.0F);
			containerLayout.setPadding(padding, 0, padding, 0);
		}
	}

    @Override
    protected void initListener() {
		showLoadingBar("jietu/info", 2);
		Map map = new HashMap();
		map.put("IDTask", appId);
		String path = AppConstants.apiBaseUrl + "gaoe/info";
		RequestDispatcher.getInstance().request(this, path, HttpRequest.buildParams(map, "leeencry"), new ApiCallback() {

			@Override
			public void onError(int code, String error, HttpRequest request) {
				// super.onError keeps the base callback's handling, and the progress bar is
				// dismissed for every error code, not only 51.
				super.onError(code, error, request);
				dismissProgress();
				// Code 51 opens the update dialog with the same "jietu/info" and 2 pair given to
				// showLoadingBar, plus the failed request.
				if (code == 51) {
					AppUtils.showNetRetryDialog("jietu/info", 2, HighPicTaskGalleryAty.this, request);
				}
			}

			@Override
			public void onSuccess(Object data) {
				// Dismissed before parsing, so the bar closes even when parsing yields nothing.
				dismissProgress();
				JSONObject obj = (JSONObject)data;
				tagHighTaskDetaileInfo bean = JsonParser.fromJson(obj, tagHighTaskDetaileInfo.class);
				// A null bean shows the parse-error toast and leaves the page invisible.
				if (bean != null) {
					showTaskInfo(bean);
				} else {
					Toaster.getInstance().showRes(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
				}

			}
		});

	}

	@Override
	protected void onDestroy() {
    	super.onDestroy();
    	AppUtils.stopFrontService(HighPicTaskGalleryAty.this);
	}

    /**
     * Stores the task and publishes its time limit, screenshot directories and device-limit match
     * into AppState for other code to read. The front service starts only when AppName is
     * non-empty, and onDestroy stops it. The page is revealed before the views are filled and the
     * listeners are attached.
     */
    private void showTaskInfo(tagHighTaskDetaileInfo bean) {
		taskInfo = bean;
		if (!TextUtils.isEmpty(taskInfo.AppName)) {
            AppUtils.startFrontService(this, 1, bean.AppName);
        }
		AppState.screenshotTimeLimit = taskInfo.TimeLimit;
		AppState.screenshotDirs = taskInfo.ScreenshotsDir;
		AppState.deviceInLimitList = matchesDeviceVersion(taskInfo.limitList);

		rootScroll.setVisibility(View.VISIBLE);

		// onImageLoaded sets the icon only when the returned request's type is 1.
		ImageLoader.getInstance().load(new ImageRequest(taskInfo.Logo,0,1,0,0),loadListener);
		nameText.setText(String.format(getResources().getString(R.string.pictask_taskname), taskInfo.Title));
		rmbText.setText(taskInfo.Gold);
		// Content is HTML and is shown as styled text.
		stepText.setText(Html.fromHtml(taskInfo.Content));

		choosePicButton.setOnClickListener(this);
		helpText.setOnClickListener(this);
		exampleView.setOnClickListener(this);

		tagPic pic = taskInfo.DemoPic;
		// The example link stays only when DemoPic has a Src starting with "http" and both High
		// and Width are above 0; for example, a Src of "/a.png" or a Width of 0 hides it.
		if (pic == null || TextUtils.isEmpty(pic.Src) || pic.High <= 0 || pic.Width <= 0 || !pic.Src.startsWith("http")) {
			exampleView.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(bean.NoticeMsg)) {
			showNoticeDialog(bean.NoticeMsg);
		}

    }

    /**
     * Failures and progress are ignored, so a failed logo load leaves the icon at its layout
     * default.
     */
    LoadCallback loadListener = new LoadCallback() {

		@Override
		public void onLoadFailed(ImageRequest imageRequest, int errorCode) {

		}

		@Override
		public void onLoadProgress(ImageRequest imageRequest, int percent) {

		}

		@Override
		public void onImageLoaded(ImageRequest req, Bitmap bitmap) {
			 if (req.type == 1) {
                 iconView.setImageBitmap(bitmap);
			}
		}
	};

    private void showNoticeDialog(String msg) {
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
		dialog.showMessage("应用任务提示", msg);
		dialog.showDialog();
	}

   
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled results are dropped before the request code is looked at.
		if (Activity.RESULT_OK != resultCode)
			return;

		switch (requestCode) {
			case 2: {
				// A literal "null" path string ends handling with no message.
				final String path = intent.getExtras().getString("path");
				if (path.equals("null")) {
					return;
				}
				// The rotate extra is applied only when it is above 0.
				bitmap = loadBitmap(path, intent.getExtras().getInt("rotate"));
				if (bitmap != null) {
					picPath = saveBitmapToTempFile();
					if (TextUtils.isEmpty(picPath)) {
						Toaster.getInstance().show("保存图片失败，请重新截图", Toast.LENGTH_SHORT);
						return;
					}
					// Built once with the task's SubmitTip and DemoPic; later results reuse this
					// view and only call show again.
					if (shotSuccessView == null) {
						shotSuccessView = new ViewShotSuccess(this, taskInfo.SubmitTip, taskInfo.DemoPic);
					}
					shotSuccessView.show(5, bitmap, picPath, taskInfo.IDTask, taskInfo.IDJT, 0);
				} else {
					Toaster.getInstance().showRes(R.string.get_picresource_fail, Toast.LENGTH_SHORT);
				}
			}
		}
	}

	/**
	 * Screens taller than 1280px decode through decodeHalfSize with 2, and the others through
	 * decodeAndCache; at exactly 1280 the second branch runs. A null decode skips rotation and
	 * returns null, which the caller reports with a toast.
	 */
	private Bitmap loadBitmap(String path, int rotate) {
		Bitmap bitmap;
		if (AppState.screenHeight > 1280) {
			bitmap = ImageLoader.getInstance().decodeHalfSize(path, 2);
		} else {
			bitmap = ImageLoader.getInstance().decodeAndCache(path);
		}
		if (bitmap != null && rotate > 0) {
			bitmap = ImagePicker.rotateBitmap(rotate, bitmap);
		}
		return bitmap;
	}

	@Override
	public void onBack() {
		confirmGiveUp(appId);
	}

	/**
	 * Back closes a visible example overlay first and is ignored while the success view shows;
	 * otherwise it goes to onBack's give-up confirmation. Back never reaches super here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (picExampleView != null && picExampleView.hideIfVisible()) {
				return true;
			}
			if (shotSuccessView != null && shotSuccessView.isShowing()) {
				return true;
			}
			onBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Quality is chosen by the same 1280px height test that loadBitmap uses; the caller checks the
	 * result with TextUtils.isEmpty.
	 */
	public String saveBitmapToTempFile() {
		String picPath = ImagePicker.createTempFileName();
		int quality = AppState.screenHeight > 1280 ? 200 : 100;
		picPath = ImagePicker.saveBitmap(picPath, bitmap, quality);
		return picPath;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.help:
				// Opens WebActivity with the task's HelpUrl and a fixed title.
				Bundle b = new Bundle();
				b.putString("url", taskInfo.HelpUrl);
				b.putString("title", "如何完成应用任务");
				ActivityNavigator.startActivityWithBundle(this, WebActivity.class, b);
				break;
			case R.id.example:
				if (picExampleView == null) {
					picExampleView = new ViewPicExample(this, taskInfo.DemoPic);
				}
				picExampleView.show();
				// The zoom-in animation is started on every click, including when the view is
				// reused.
				picExampleView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.activity_zoom_in));
				break;
			case R.id.choosePic:
				// Request code 2 is the one onActivityResult handles.
				ActivityNavigator.startActivityForResultWithAnim(this, PicTaskFilterActivity.class, 2, null);
				break;
		}
	}
}

/*
 * Shows a screenshot task loaded from the "jietu/info" endpoint and lets the user attach a
 * screenshot chosen in PicTaskFilterActivity. initView reads appId and taskId from the intent, and
 * initListener posts them. On success, bindTaskInfo stores the task, copies its time limit,
 * screenshot folder names and device match into AppState for the filter screen, and only then
 * attaches the click listeners. onActivityResult for request code 2 decodes and rotates the chosen
 * file, saves it to a temp file and hands it to ViewShotSuccess. The back key first closes the
 * example panel, does nothing while the success view is showing, and otherwise finishes.
 */
package com.fc.seltetia.ui.jt;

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
import com.fc.seltetia.model.tagPicTaskDetaileInfo;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.TaskListActivity;
import com.fc.seltetia.ui.WebActivity;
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
import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestDispatcher;
import com.brasarel.util.SystemUtil;
import com.brasarel.util.Toaster;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 截图任务
 */
public class PicTaskGalleryAty extends ZKBaseActivity implements View.OnClickListener {

	private ScrollView rootContainer;
	private ImageView iconView;
	private TextView helpView;
	private TextView nameView;
	private TextView rmbView;
	private TextView taskStepView;
	private TextView exampleView;
	private Button choosePicButton;

	private ViewPicExample examplePanel;

	/**
	 * Null until the request succeeds. The click handlers that read it are attached only in
	 * bindTaskInfo, after it is set.
	 */
	private tagPicTaskDetaileInfo taskInfo;
	private String appId, taskId;
	/**
	 * Set in onActivityResult and read by saveShotToFile, so it must be assigned before that call.
	 */
	private Bitmap shotBitmap;
	/**
	 * Created on the first successful save and reused afterwards, keeping the SubmitTip and
	 * DemoPic it was built with.
	 */
	private ViewShotSuccess successView;

	@Override
	protected void initView() {
		// Both ids stay null if the extras are missing, and are then sent as null parameter
		// values.
		if (getIntent() != null) {
			appId = getIntent().getStringExtra("appId");
			taskId = getIntent().getStringExtra("taskId");
		}
	}

	@Override
	protected void initData(android.os.Bundle savedInstanceState) {
		setContentView(R.layout.activity_taskpic_gallery);
		ViewTitle title = (ViewTitle) findViewById(R.id.title);
		title.setTitleRes(this, R.string.title_screenshotDesc);
		if (TaskListActivity.titleBgColor > 0)
			title.setBgColorRgb(TaskListActivity.titleBgColor);
		else
			title.setBgColor(R.color.title_bg);
		rootContainer = (ScrollView) findViewById(R.id.rootContainer);
		// Stays invisible until bindTaskInfo has data to show.
		rootContainer.setVisibility(View.INVISIBLE);
		iconView = (ImageView) findViewById(R.id.icon);
		helpView = (TextView) findViewById(R.id.help);
		nameView = (TextView) findViewById(R.id.name);
		rmbView = (TextView) findViewById(R.id.rmb);
		taskStepView = (TextView) findViewById(R.id.taskStep);
		exampleView = (TextView) findViewById(R.id.example);
		choosePicButton = (Button) findViewById(R.id.choosePic);
		// 分辨率适配
		LinearLayout ll = (LinearLayout) findViewById(R.id.containerLL);
		// Extra 25 dp side padding is applied only when screenWidth is 480 or less.
		if (AppState.screenWidth <= 480) {
			int fcDp = SystemUtil.dip2px(getApplicationContext(), 25.0F);
			ll.setPadding(fcDp, 0, fcDp, 0);
		}

	}

	@Override
	protected void initListener() {
		showLoadingBar("jietu/info", 2);
		Map<String, String> params = new HashMap<String, String>();
		params.put("appId", appId);
		// The task id is sent under the key "IDJT".
		params.put("IDJT", taskId);
		String url = AppConstants.apiBaseUrl + "jietu/info";
		RequestDispatcher.getInstance()
				.request(this, url, HttpRequest.buildParams(params, "leeencry"), new ApiCallback() {

					@Override
					public void onError(int code, String msg, HttpRequest request) {
						super.onError(code, msg, request);
						dismissProgress();
						// Code 51 is passed to AppUtils.showNetRetryDialog; other codes only reach
						// the base handler.
						if (code == 51) {
							AppUtils.showNetRetryDialog("jietu/info", 2, PicTaskGalleryAty.this, request);
						}
					}

					@Override
					public void onSuccess(Object data) {
						dismissProgress();
						// This local shadows the field; bindTaskInfo copies it into the field.
						tagPicTaskDetaileInfo taskInfo = JsonParser.fromJson((JSONObject) data,
								tagPicTaskDetaileInfo.class);

						if (taskInfo != null) {
							bindTaskInfo(taskInfo);
						} else {
							Toaster.getInstance().showRes(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
						}

					}
				});
	}

	private void bindTaskInfo(tagPicTaskDetaileInfo taskInfo) {
		this.taskInfo = taskInfo;
		// 截图任务内容
		AppState.screenshotTimeLimit = this.taskInfo.TimeLimit;
		AppState.screenshotDirs = this.taskInfo.ScreenshotsDir;
		AppState.deviceInLimitList = matchesDeviceVersion(this.taskInfo.limitList);
		rootContainer.setVisibility(View.VISIBLE);
		// The icon is set only for results whose request type is 1; see onImageLoaded.
		ImageLoader.getInstance().load(new ImageRequest(taskInfo.Logo, 0, 1, 0, 0), imageListener);
		nameView.setText(String.format(getResources().getString(R.string.pictask_taskname), taskInfo.Title));
		rmbView.setText(taskInfo.Gold);
		taskStepView.setText(Html.fromHtml(taskInfo.Content));
		choosePicButton.setOnClickListener(this);
		helpView.setOnClickListener(this);
		exampleView.setOnClickListener(this);
		// The example link is hidden when there is no demo picture, its Src is empty or not
		// http-prefixed, or its height or width is zero or below.
		if (taskInfo.DemoPic == null || TextUtils.isEmpty(taskInfo.DemoPic.Src) || taskInfo.DemoPic.High <= 0
				|| taskInfo.DemoPic.Width <= 0 || !taskInfo.DemoPic.Src.startsWith("http")) {
			exampleView.setVisibility(View.GONE);
		}
		// An empty or null NoticeMsg shows no dialog.
		if (!TextUtils.isEmpty(taskInfo.NoticeMsg)) {
			showNoticeDialog(taskInfo.NoticeMsg);
		}
	}

	private void showNoticeDialog(String errorMsg) {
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
		dialog.showMessage("深度任务提示", errorMsg);
		dialog.showDialog();
	}

	LoadCallback imageListener = new LoadCallback() {

		@Override
		public void onLoadProgress(ImageRequest ir, int percent) {
		}

		@Override
		public void onLoadFailed(ImageRequest ir, int errorCode) {
		}

		@Override
		public void onImageLoaded(ImageRequest ir, Bitmap bitmap) {

			if (ir.type == 1) {
				iconView.setImageBitmap(bitmap);
			}
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 2 matches the one used to start PicTaskFilterActivity in onClick.
		if (resultCode == RESULT_OK && requestCode == 2) {
			String path = data.getExtras().getString("path");

			// "null" is what PicTaskFilterActivity returns when nothing was selected. In that case
			// nothing happens.
			if (!path.equals("null")) {
				// 根据路径加载图片并按需旋转
				shotBitmap = loadRotatedBitmap(path, data.getExtras().getInt("rotate"));
				if (shotBitmap != null) {
					// An empty result means saving failed, so the user is asked to take a new
					// screenshot.
					String success = saveShotToFile();
					if (TextUtils.isEmpty(success)) {
						Toaster.getInstance().show("保存图片失败，请重新截图", Toast.LENGTH_SHORT);
					} else {
						if (successView == null)
							successView = new ViewShotSuccess(this, taskInfo.SubmitTip, taskInfo.DemoPic);
						// The saved file path and the task's IDTask and IDJT are passed together
						// with the bitmap.
						successView.show(3, shotBitmap, success, taskInfo.IDTask, taskInfo.IDJT, 0);
					}
				} else {
					Toaster.getInstance().showRes(R.string.get_picresource_fail, Toast.LENGTH_SHORT);
				}
			}
		}
	}

	/**
	 * When screenHeight is above 1280, the image is decoded with factor 2 to limit memory;
	 * otherwise it is decoded through the cache. Returns null if decoding fails, and rotates only
	 * for a positive angle.
	 */
	private Bitmap loadRotatedBitmap(String path, int rotate) {
		Bitmap bitmap = null;
		if (AppState.screenHeight > 1280)
			bitmap = ImageLoader.getInstance().decodeHalfSize(path, 2);/* avodi OOM */
		else
			bitmap = ImageLoader.getInstance().decodeAndCache(path);

		if (bitmap == null)
			return null;
		if (rotate <= 0)
			return bitmap;
		else
			return ImagePicker.rotateBitmap(rotate, bitmap);
	}

	public void onBack() {
		ActivityNavigator.finishActivity(this);
	}

	@Override
	public void setNeedReload(boolean reload) {

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The example panel takes the back key first, and only if it was visible.
			if (examplePanel != null) {
				if (examplePanel.hideIfVisible())
					return true;
			}
			// While the success view is showing, back is consumed without finishing.
			if (successView != null && successView.isShowing())
				return true;

			this.onBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 将截图保存到临时文件，返回保存路径
	 */
	public String saveShotToFile() {
		// The temp name is replaced by whatever saveBitmap returns, which the caller treats as
		// failure when empty.
		String path = ImagePicker.createTempFileName();
		// The quality value depends only on whether screenHeight is above 1280.
		int quality = AppState.screenHeight > 1280 ? 200 : 100;
		path = ImagePicker.saveBitmap(path, shotBitmap, quality);

		return path;
	}

	@Override
	public void onClick(View clickView) {
		switch (clickView.getId()) {
		case R.id.choosePic:
			// Request code 2 routes the result to the branch in onActivityResult.
			ActivityNavigator.startActivityForResultWithAnim(this, PicTaskFilterActivity.class, 2, null);
			break;
		case R.id.example:
			// The panel is built once from DemoPic and reused, so later taps only show and animate
			// it.
			if (examplePanel == null)
				examplePanel = new ViewPicExample(this, taskInfo.DemoPic);
			examplePanel.show();
			examplePanel.startAnimation(AnimationUtils.loadAnimation(PicTaskGalleryAty.this, R.anim.activity_zoom_in));
			break;
		case R.id.help:
			Bundle bundle = new Bundle();
			// The help page opens in WebActivity with the task's HelpUrl and a fixed title.
			bundle.putString("url", taskInfo.HelpUrl);
			bundle.putString("title", "如何完成深度任务");
			ActivityNavigator.startActivityWithBundle(this, WebActivity.class, bundle);
			break;
		default:
			break;
		}
	}

}

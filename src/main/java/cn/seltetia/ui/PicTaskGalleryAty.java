/*
 * Shows a screenshot task's details fetched from the server, lets the user pick a screenshot, and
 * hands the saved picture to a success view. initViews reads appId, taskId and isHighTask from the
 * intent, and initListeners depends on those values to choose the request, so it needs initViews
 * to have run first. initData binds the views and keeps the scroll area hidden until showTaskInfo
 * receives the detail, reveals it and attaches the click listeners. The submit button starts a
 * picker for request code 2, and onActivityResult decodes, rotates and saves the returned image,
 * then shows it in a reused success view. The high-task flag chooses the request fields, the
 * success-view mode and how closing works.
 */
package cn.seltetia.ui;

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

import cn.seltetia.R;
import cn.seltetia.base.ZKBaseActivity;
import cn.seltetia.config.AppConfig;
import cn.seltetia.model.tagPicTaskDetaileInfo;
import cn.seltetia.utils.ActivityUtils;
import cn.seltetia.utils.ImageChooser;
import cn.seltetia.view.MessageDialog;
import cn.seltetia.view.ViewPicExample;
import cn.seltetia.view.ViewShotSuccess;
import cn.seltetia.view.ViewTitle;

import com.brasarel.image.ImageCallback;
import com.brasarel.image.ImageRequest;
import com.brasarel.image.TaskScheduler;
import com.brasarel.net.HttpClient;
import com.brasarel.net.RequestEncryptor;
import com.brasarel.util.DisplayUtils;
import com.brasarel.util.Logger;
import com.brasarel.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Clicks on submit, help and example are handled by onClick; because the listeners are attached
 * only in showTaskInfo, every click path can read detailInfo.
 */
public class PicTaskGalleryAty extends ZKBaseActivity implements View.OnClickListener {
	
	ImageView imageView;
	TextView taskTitle;
	TextView goldText;
	TextView helpView;
	TextView contentText;
	TextView exampleView;
	ScrollView scrollView;
	Button submitButton;
	
	private Bitmap shotBitmap;
	private String savePath;
	private String appId;
	private String taskId;
	private boolean highTask;
	/**
	 * Assigned only in showTaskInfo; onClick and onActivityResult read it without a null check and
	 * rely on that method having run first.
	 */
	tagPicTaskDetaileInfo detailInfo;
	
	private ViewPicExample picExample;
	private ViewShotSuccess successView; 
	private LinearLayout contentLayout; 
	private ViewTitle titleBar;
	
	/** 图片接口回调 */
	ImageCallback imageListener = new GalleryImageCallback(this);

	/** 显示任务详情 */
	void showTaskInfo(tagPicTaskDetaileInfo info) {
		detailInfo = info;
		// Time limit and screenshot directory go into global AppConfig fields, so other screens
		// can read them and they stay set after this activity closes.
		AppConfig.timeLimit = detailInfo.TimeLimit;
		AppConfig.screenshotsDir = detailInfo.ScreenshotsDir;
		scrollView.setVisibility(View.VISIBLE);
		// The logo loads asynchronously and arrives through imageListener rather than being set on
		// imageView here.
		TaskScheduler.getInstance().load(new ImageRequest(detailInfo.Logo, 1, 0, 0), imageListener);
		taskTitle.setText(String.format(getResources().getString(R.string.task_title_format), detailInfo.Title));
		goldText.setText(detailInfo.Gold);
		contentText.setText(Html.fromHtml(detailInfo.Content));
		submitButton.setOnClickListener(this);
		helpView.setOnClickListener(this);
		exampleView.setOnClickListener(this);
		// 示例图无效时隐藏示例入口
		if (detailInfo.DemoPic == null || TextUtils.isEmpty(detailInfo.DemoPic.Src) || detailInfo.DemoPic.High <= 0
				|| detailInfo.DemoPic.Width <= 0 || !detailInfo.DemoPic.Src.startsWith("http")) {
			// Any failed check hides the entry: for example, a Src that starts with http but has
			// Width 0 still hides it, and the null test comes first so the field reads never meet
			// a null DemoPic.
			exampleView.setVisibility(View.GONE);
		}
		// A non-empty notice opens a two-button dialog, and its callback is given the dialog
		// itself.
		if (!TextUtils.isEmpty(detailInfo.NoticeMsg)) {
			String notice = detailInfo.NoticeMsg;
			MessageDialog dialog = new MessageDialog(this);
			dialog.setButtons(2, new GalleryNoticeCallback(this, dialog));
			dialog.setMessage(notice);
			dialog.show();
		}
	}

	@Override
	protected final void initViews() {
		// If the extras are missing, appId and taskId stay null and highTask stays false, which
		// selects the ordinary request in initListeners.
		if (null != getIntent()) {
			appId = getIntent().getStringExtra("appId");
			taskId = getIntent().getStringExtra("taskId");
			highTask = getIntent().getBooleanExtra("isHighTask", false);
		}
	}

	@Override
	protected final void initData() {
		setContentView(R.layout.activity_picgallery_info);
		titleBar = (ViewTitle) findViewById(R.id.title);
		titleBar.attachTitleRes(this, R.string.scan_detail);
		// A positive colour kept in TaskListActivity.titleBg overrides the default title
		// background resource.
		if (TaskListActivity.titleBg > 0) {
			titleBar.setBackgroundRgb(TaskListActivity.titleBg);
		} else {
			titleBar.setBgColor(R.color.title_bg);
		}
		scrollView = (ScrollView) findViewById(R.id.prtask_scrollview);
		// Kept invisible until showTaskInfo has data, so the empty layout is never shown.
		scrollView.setVisibility(View.INVISIBLE);
		imageView = (ImageView) findViewById(R.id.prtask_image);
		helpView = (TextView) findViewById(R.id.prtask_help);
		taskTitle = (TextView) findViewById(R.id.prtask_title);
		goldText = (TextView) findViewById(R.id.prtask_gold);
		contentText = (TextView) findViewById(R.id.prtask_content);
		exampleView = (TextView) findViewById(R.id.prtask_example);
		submitButton = (Button) findViewById(R.id.prtask_submit);

		contentLayout = (LinearLayout)findViewById(R.id.prtask_information_layout);
		// When screenWidth is 480 or less, the content gets 25 dp of side padding.
		if (AppConfig.screenWidth <= 480) {
			int padding = DisplayUtils.dip2px(getApplicationContext(), 25);
			contentLayout.setPadding(padding, 0, padding, 0);
		}
	}

	@Override
	protected final void initListeners() {
		showMessage("jietu/info", 2);
		
		Map<String, String> postMap = new HashMap<String, String>();
		String url = "";
		// High tasks send only IDTask, filled from appId, to the high-task info endpoint; ordinary
		// tasks send appId and IDJT to the screenshot info endpoint.
		if (highTask) {
			postMap.put("IDTask", appId);
			url = "http://api.taskapp.example/api/app/v1/gaoe/info";
		} else {
			postMap.put("appId", appId);
			postMap.put("IDJT", taskId);
			url = "http://api.taskapp.example/api/app/v1/jietu/info";
		}
		
		HttpClient.getInstance();
		// The parameter map is encrypted before posting; nothing here retries, so the scroll area
		// stays hidden until a reply reaches showTaskInfo.
		HttpClient.post(this, url, 
				RequestEncryptor.encrypt(postMap, "ENCRYPT_KEY_PLACEHOLDER"), 
				new GalleryTaskInfoCallback(this, this));
	}

	@Override
	public final void closePage() {
		Logger.debug("tag", "isHighTask==" + highTask);
		// For a high task, closing asks for confirmation with appId instead of finishing at once.
		if (highTask){
			showConfirmDialog(appId);
		} else {
			ActivityUtils.finish(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prtask_submit:
			// Request code 2 must match the check in onActivityResult, which expects path and
			// rotate extras in the result.
			ActivityUtils.startActivityForResult(this, PicTaskFilterActivity.class, 2, null);
			break;

		case R.id.prtask_help:
			Bundle bundle = new Bundle();
			bundle.putString("url", detailInfo.HelpUrl);
			bundle.putString("title", "如何完成截图任务");
			ActivityUtils.startActivity(this, WebActivity.class, bundle);
			break;

		case R.id.prtask_example:
			if (null == picExample) {
				// Built on first use from the current DemoPic and reused on later taps; each tap
				// shows it again and replays the top-in animation.
				picExample = new ViewPicExample(this, detailInfo.DemoPic);
			}
			picExample.show();
			picExample.startAnimation(AnimationUtils.loadAnimation(this, R.anim.top_in));
			break;

		}
	}
	
	

	@Override
	public final void refresh() {}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request code 2 is handled, and a path equal to the text
		// "null" is skipped without any message.
		if (resultCode == RESULT_OK && requestCode == 2) {
			// 1:取出图片路径
			String orgPath = data.getExtras().getString("path");
			if (!orgPath.equals("null")) {
				Bitmap orgBitmap = null;
				int angle = data.getExtras().getInt("rotate");

				// 2:高分辨率屏幕按采样率解码图片
				if (AppConfig.screenHeight > 1280) {
					// On screens taller than 1280 the file is decoded with sample size 2, and
					// otherwise at full size.
					orgBitmap = TaskScheduler.getInstance().decodeSampled(orgPath,2);
				} else {
					orgBitmap = TaskScheduler.getInstance().decodeFile(orgPath);
				}
				// 3:按角度旋转图片
				if (orgBitmap != null && angle > 0) {
					orgBitmap = ImageChooser.rotate(angle, orgBitmap);
				}

				// shotBitmap ends up null when decoding failed, which leads to the gallery_info
				// toast below.
				shotBitmap = orgBitmap;

				if (shotBitmap != null) {
					// 4:保存到文件
					String path = ImageChooser.createImagePath();
					int width = 0;
					// The value passed to saveBitmap is 200 for screens taller than 1280 and 100
					// otherwise.
					if (AppConfig.screenHeight > 1280) {
						width = 200;
					} else {
						width = 100;
					}
					savePath = ImageChooser.saveBitmap(path, shotBitmap, width);
					// An empty path means the save failed; the user is asked to take the shot
					// again and no success view opens.
					if (TextUtils.isEmpty(savePath)){
						ToastUtils.getInstance().show("保存图片失败，请重新截图", 0);
						return;
					}
					// Created once with the current submit tip and demo picture, then reused for
					// later shots.
					if (successView == null) {
						successView = new ViewShotSuccess(this, detailInfo.SubmitTip, detailInfo.DemoPic);
					}
					// High tasks open the success view in mode 5 and ordinary tasks in mode 3,
					// both with the saved path and the task ids.
					if (highTask) {
						successView.show(5, shotBitmap, savePath, detailInfo.IDTask, 
								detailInfo.IDJT, 0);
					} else {
						successView.show(3, shotBitmap, savePath, detailInfo.IDTask, 
								detailInfo.IDJT, 0);
					}
						
				} else {
					ToastUtils.getInstance().showRes(R.string.gallery_info);
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// Back first tries to dismiss the example overlay; while the success view is showing, back
		// is consumed with no action; otherwise closePage runs. This branch always returns true.
		if (keycode == KeyEvent.KEYCODE_BACK) {
			boolean isClose = false;
			if (null != picExample) {
				isClose = picExample.dismiss();
			}
			if (isClose){
				return true;
			} else {
				if (null != successView) {
					if (successView.isShowing()) {
						return true;
					}
				}
				closePage();
				return true;
			}
		} else {
			return super.onKeyDown(keycode, event);
		}
	}



}

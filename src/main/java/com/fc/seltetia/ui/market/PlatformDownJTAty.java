/*
 * Runs one app-download task screen. It loads the task's details from the server using the id
 * passed in the intent, fills the views, and queues the task app's download with AppLoader, keyed
 * by its download URL. The user is guided in order: copy the search keyword, start the task
 * (download, install, open), then choose screenshots. Animated arrows and button states mark each
 * step. AppLoader callbacks update the start button and progress bar. A MessageCenter event
 * (source 2, event 5) or an already finished monitor record unlocks screenshot choice. Giving up,
 * or a successful screenshot result, releases the listeners, download and monitor record, then
 * finishes the screen.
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
import com.brasarel.cache.ImageLoader;
import com.brasarel.cache.ImageRequest;
import com.brasarel.cache.LoadCallback;
import com.brasarel.event.MessageCenter;
import com.brasarel.event.EventListener;
import com.brasarel.picViewer.PicInfo;
import com.brasarel.picViewer.PicViewer;
import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestDispatcher;
import com.brasarel.util.AppPreferences;
import com.brasarel.util.SystemUtil;
import com.brasarel.util.Toaster;
import com.lingku.apploadlib.apploader.AppLoader;
import com.lingku.apploadlib.apploader.listener.DownloadListener;
import com.lingku.apploadlib.apploader.listener.DownloadError;
import com.lingku.apploadlib.apploader.task.DownloadTask;
import com.lingku.apploadlib.util.PackageUtil;
import com.lingku.apploadlib.log.LogUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 任务下载页
 */
public class PlatformDownJTAty extends ZKBaseActivity implements EventListener, DownloadListener {
	private ScrollView scrollView;
	private ImageView iconView;
	private TextView nameView;
	private TextView rmbView;
	private TextView taskTipView;
	private ImageView lineView;
	private TextView taskStepView;
	private TextView exampleView;
	
	// 复制关键字
	private TextView copyKeywordsView;
	
	// 开始任务
	private TextView taskStartView;
	
	// 选择截图
	private TextView choicePicView;
	
	private ProgressBar downProgressBar;
	/**
	 * One animation instance is shared by the three arrows; the code moves it from arrow to arrow
	 * rather than running several at once.
	 */
	private TranslateAnimation translateAnimation;
	private ImageView arrowView1;
	private ImageView arrowView2;
	private ImageView arrowView3;
	/**
	 * Created on the first tap of the example view; onKeyDown lets it consume the back key before
	 * the give-up dialog.
	 */
	private PicViewer picViewer;
	/**
	 * Used only to post the delayed screenshot reminder after the market or app is opened.
	 */
	private Handler handler;
	
	/** 任务详细信息实体 */
	private tagHighTaskDetaileInfo taskInfo;
	
	/** 传入的任务ID */
	String appId;
	
	/**
	 * Becomes true once screenshot choice is unlocked; after that, copying the keyword no longer
	 * shows arrow 2.
	 */
	private boolean picReady;
	
	/** 任务详情原始json，传给截图选择页 */
	String taskJson;
	/**
	 * Holds only the demo pictures that passed the filter in showTaskInfo; PicViewer is given this
	 * list.
	 */
	private List<PicInfo> picList;
	
	/** 任务是否已开始 */
	private boolean taskStarted;
	
	@Override
	protected void initView() {
		// Without an appId extra, appId stays null and is still sent as the task id in the detail
		// and give-up requests.
		if (getIntent() != null) {
			appId = getIntent().getStringExtra("appId");
		}
		
		handler = new Handler();
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.activity_platform_down_jt);
		// Both registrations are undone in onDestroy and also in releaseTask.
		MessageCenter.getInstance().register(this);
		AppLoader.addListener(this);
		
		ViewTitle mTitle = (ViewTitle) findViewById(R.id.title);
    	mTitle.setTitleText(this,"应用任务详情");
    	mTitle.setBackText("返回");
    	
    	// Only a positive stored colour is applied; zero or negative falls back to the default
    	// title colour.
    	if (TaskListActivity.titleBgColor > 0) {
    		mTitle.setBgColorRgb(TaskListActivity.titleBgColor);
    	} else {
    		mTitle.setBgColor(R.color.title_bg);
    	}
    	
    	scrollView = (ScrollView) findViewById(R.id.rootContainer);
		//隐藏根视图,等接口成功，再去显示
		scrollView.setVisibility(View.INVISIBLE);
		
		iconView = (ImageView) findViewById(R.id.icon);
		nameView = (TextView) findViewById(R.id.name);
		rmbView = (TextView) findViewById(R.id.rmb);
		taskTipView = (TextView) findViewById(R.id.taskTip);
		lineView = (ImageView) findViewById(R.id.line);
		taskStepView = (TextView) findViewById(R.id.taskStep);
		exampleView = (TextView) findViewById(R.id.example);
		copyKeywordsView = (TextView) findViewById(R.id.copyKeywords);
		taskStartView = (TextView) findViewById(R.id.taskStart);
		choicePicView = (TextView) findViewById(R.id.choicePic);
		
		arrowView1 = (ImageView) findViewById(R.id.arrow1);
		arrowView2 = (ImageView) findViewById(R.id.arrow2);
		arrowView3 = (ImageView) findViewById(R.id.arrow3);
		downProgressBar = (ProgressBar) findViewById(R.id.downProgress);
		
		// The cast only works if the resource is a translate animation; any other type throws
		// ClassCastException here.
		translateAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.translateh);
	}

	@Override
	protected void initListener() {
		showLoadingBar("jietu/info", 1);
		
    	Map<String, String> params = new HashMap<String, String>();
		params.put("IDTask", appId);
		
		// On success the raw JSON is kept in taskJson for ChoicePicActivity and the parsed entity
		// drives showTaskInfo; on a parse failure the root view stays invisible.
		RequestDispatcher.getInstance().request(
				this,
				AppConstants.apiBaseUrl + "gaoe/info",
				HttpRequest.buildParams(params, "leeencry"),
				new ApiCallback() {

					@Override
					public void onSuccess(Object response) {
						dismissProgress();
						
						tagHighTaskDetaileInfo resultInfo = JsonParser.fromJson((JSONObject)response, tagHighTaskDetaileInfo.class);
						if (resultInfo != null) {
							taskJson = response.toString();
							showTaskInfo(resultInfo);
						} else {
							Toaster.getInstance().showRes(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
						}
					}
					
					@Override
					public void onError(int errorCode, String msg, HttpRequest request) {
						super.onError(errorCode, msg, request);
						dismissProgress();
						
						// Code 51 offers a retry dialog; any other error leaves only the base
						// handling, and the screen stays hidden.
						if (errorCode == 51) {
							//版本需要更新
							AppUtils.showNetRetryDialog("jietu/info", 1, PlatformDownJTAty.this, request);
						}
					}
				});
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		//把服务关闭
		AppUtils.stopFrontService(this);
		AppLoader.removeListener(this);
		MessageCenter.getInstance().unregister(this);
	}
	
	LoadCallback iconLoadListener = new LoadCallback() {
		
		@Override
		public void onLoadProgress(ImageRequest loader, int percent) {
			
		}
		
		@Override
		public void onLoadFailed(ImageRequest loader, int errorCode) {
			
		}

		@Override
		public void onImageLoaded(ImageRequest loader, Bitmap result) {
			// Only loads of type 1 reach the icon view; progress and failure callbacks do nothing,
			// so the icon keeps whatever it showed before.
			if (loader.type == 1) {
				iconView.setImageBitmap(result);
			}
		}
	};
	
	/**
	 * Fills every view from the parsed task, queues the download, wires the click handler, stores
	 * task limits in AppState, then chooses the starting step. Resuming a finished task jumps
	 * straight to screenshot choice. Otherwise, start and choose stay disabled until the keyword
	 * is copied.
	 */
	private void showTaskInfo(tagHighTaskDetaileInfo info) {
		taskInfo = info;
		
		if (!TextUtils.isEmpty(taskInfo.AppName)) {
			AppUtils.startFrontService(this, 1, info.AppName);
		}
		
		// 显示根视图
		scrollView.setVisibility(View.VISIBLE);
		
		ImageLoader.getInstance().load(new ImageRequest(taskInfo.Logo, 0, 1, 0, 0), iconLoadListener);
		
		nameView.setText(String.format(getResources().getString(R.string.pictask_taskname), taskInfo.Title));
		rmbView.setText(taskInfo.Gold);
		// Without tips, both the tip text and its divider line are hidden.
		if (!TextUtils.isEmpty(taskInfo.Tips)) {
			taskTipView.setText(taskInfo.Tips);
		} else {
			taskTipView.setVisibility(View.GONE);
			lineView.setVisibility(View.GONE);
		}
		
		taskStepView.setText(Html.fromHtml(taskInfo.Content));
		
		boolean availableExample = false;
		picList = new ArrayList<PicInfo>();
		if (taskInfo.DemoPicList != null) {
			int size = taskInfo.DemoPicList.size();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					tagPic pic = taskInfo.DemoPicList.get(i);
					// A picture is kept only with a non-empty source and positive height and
					// width. For example, a 0×400 entry is skipped.
					if (pic == null
							|| TextUtils.isEmpty(pic.Src)
							|| pic.High <= 0 || pic.Width <= 0) {
						continue;
					}
					
					// A prefix check, so both http and https URLs pass, while a relative path such
					// as "/a.png" is dropped.
					if (!pic.Src.startsWith("http")) {
						continue;
					}
					
					availableExample = true;
					PicInfo info1 = new PicInfo();
					info1.url = pic.Src;
					info1.height = pic.High;
					info1.width = pic.Width;
					picList.add(info1);
				}
			}
		}
		
		if (availableExample) {
			exampleView.setVisibility(View.VISIBLE);
		} else {
			exampleView.setVisibility(View.GONE);
		}
		
		copyKeywordsView.setText(String.format("复制关键字：%s", taskInfo.SearchKey));
		taskStartView.setText("开始任务");
		
		downProgressBar.setProgress(0);
		downProgressBar.setVisibility(View.INVISIBLE);
		
		// The download URL becomes the key for every later AppLoader call (getState,
		// startDownload, install, removeTask). MarketInfo must be non-null here, or this line
		// throws.
		AppLoader.addTask(new DownloadTask(taskInfo.MarketInfo.DownloadUrl)
		.setPackageName(taskInfo.MarketInfo.PackageName).setTaskId(taskInfo.IDTask)
		.setCredentialId(taskInfo.CredentialID)
		.setAutoInstall(true));
		
		ClickHandler clickHandler = new ClickHandler();
		exampleView.setOnClickListener(clickHandler);
		copyKeywordsView.setOnClickListener(clickHandler);
		taskStartView.setOnClickListener(clickHandler);
		choicePicView.setOnClickListener(clickHandler);
		
		// 任务时限
		AppState.screenshotTimeLimit = taskInfo.TimeLimit;
		// 有提示信息时弹窗
		if (!TextUtils.isEmpty(taskInfo.NoticeMsg)) {
			showNoticeDialog(taskInfo.NoticeMsg);
		}
		
		// 截图目录
		AppState.screenshotDirs = taskInfo.ScreenshotsDir;
		// 任务限制条件
		AppState.deviceInLimitList = matchesDeviceVersion(taskInfo.limitList);
		
		arrowView2.setVisibility(View.INVISIBLE);
		arrowView3.setVisibility(View.INVISIBLE);
		// Resumes a task whose monitor record has reached OpenTime and has postStatus 1. For
		// example, progress 200 with OpenTime 180 counts as done; progress 120 does not.
		if (hasCompletedTask()) {
			picReady = true;
			taskStartView.setBackgroundResource(R.drawable.selector_shape_red);
			taskStartView.setClickable(true);
			showChoicePicButton();
		} else {
			// Fresh start: arrow 1 points at the copy-keyword step, and both later buttons stay
			// disabled.
			arrowView1.startAnimation(translateAnimation);
			
			setStartButtonEnabled(false);
			
			choicePicView.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
			choicePicView.setClickable(false);
		}
	}
	
	private void showNoticeDialog(String content){
		final DialogHelper dialog = new DialogHelper(this);
        // Both buttons only close the notice; it does not block the task.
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
        
        dialog.showMessage("应用任务提示", content);
        dialog.showDialog();
	}
	
	/**
	 * Background and clickability are always switched together, so the gray look matches an
	 * unclickable button.
	 */
	private void setStartButtonEnabled(boolean enabled) {
		if (enabled) {
			taskStartView.setBackgroundResource(R.drawable.selector_shape_red);
			taskStartView.setClickable(true);
		} else {
			taskStartView.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
			taskStartView.setClickable(false);
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Runs when the user returns after pressing start, for example from the market or
		// installer. Refreshing by URL lets AppLoader's callbacks bring the button and progress
		// bar back in line with the real state.
		if (taskStarted) {
			taskStartView.setText("继续任务");
			taskStartView.setClickable(true);
			
			if (taskInfo != null && taskInfo.MarketInfo != null) {
				AppLoader.refreshState(taskInfo.MarketInfo.DownloadUrl);
			}
		}
	}
	
	private void startTaskByState()
	{
		// None or paused starts the download and leaves the button unclickable with no background
		// until a callback restores it. Downloaded installs, or shows the hold dialog when a hold
		// bitmap exists. Installed opens the app; any other state does nothing.
		int state = AppLoader.getState(taskInfo.MarketInfo.DownloadUrl);
		LogUtil.debug("tag", "state==="+state);
		if (state == AppLoader.STATE_NONE || state == AppLoader.STATE_PAUSED) {
			AppLoader.startDownload(taskInfo.MarketInfo.DownloadUrl);
			
			if (downProgressBar.getVisibility() == View.INVISIBLE) {
				downProgressBar.setVisibility(View.VISIBLE);
			}
			
			taskStartView.setClickable(false);
			taskStartView.setBackgroundResource(0);
		} else if (state == AppLoader.STATE_DOWNLOADED) {
			// 待安装
			Bitmap hold = AppUtils.getHoldInstallBitmap();
			if (hold != null) {
				AppUtils.showHoldInstallDialog(this, hold);
			} else {
				AppLoader.install(taskInfo.MarketInfo.DownloadUrl);
			}
		} else if (state == AppLoader.STATE_INSTALLED) {
			// 已安装
			openMarketOrApp();
		}
	}
	
	private void openMarketOrApp() {
		// Saves the monitor record before leaving the screen, so time spent in the opened app is
		// tracked for this task.
		AppUtils.reportTypedStatus(6, 4,
				taskInfo.IDTask);
		
		//重置任务状态
		saveTaskRecord();
		
		// The market detail page is tried only when JumpDetail is non-zero; if it is zero, or
		// openMarket returns false, the app itself is opened.
		if (taskInfo.MarketInfo.JumpDetail == 0
				|| !AppUtils.openMarket(this, taskInfo.MarketInfo.PackageName, taskInfo.CredentialID)) {
			PackageUtil.openApp(this, taskInfo.MarketInfo.PackageName);
		}
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// If ToastManager throws, the same reminder falls back to Toaster.
				try {
					ToastManager.getInstance().showToast("请按任务要求截图", Toast.LENGTH_LONG);
				} catch (Exception e) {
					Toaster.getInstance().show("请按任务要求截图", Toast.LENGTH_LONG);
				}
			}
		}, 1000);
	}
	
	private boolean hasCompletedTask() {
		boolean taskAvailable = false;
		DoTaskRecord record = MonitorAppMgr.getInstance().findTaskByAppId(
				taskInfo.IDTask);
		if (record != null
				&& record.progress >= taskInfo.OpenTime
				&& record.postStatus == 1) {
			taskAvailable = true;
		}
		
		return taskAvailable;
	}
	
	/**
	 * Reads the old progress before clearAllTasks wipes it. Progress carries over only from a
	 * type-5 record with the same id: an earlier record at 90 restarts monitoring at 90, otherwise
	 * at 0. Afterwards the monitor holds just this task, with postStatus reset to 0.
	 */
	private void saveTaskRecord() {
		int oldTaskProgress = 0;
		DoTaskRecord oldTask = MonitorAppMgr.getInstance().findTaskByAppId(
				taskInfo.IDTask);
		if (oldTask != null
				&& oldTask.appId.equals(taskInfo.IDTask)
				&& oldTask.taskType == 5) {
			oldTaskProgress = oldTask.progress;
		}
		
		MonitorAppMgr.getInstance().clearAllTasks();

		DoTaskRecord task = new DoTaskRecord();
		task.appId = taskInfo.IDTask;
		task.progress = oldTaskProgress;
		task.appName = taskInfo.AppName;
		task.taskAward = taskInfo.Gold;
		task.taskType = 5;
		task.recordTime = System.currentTimeMillis();
		task.totalSeconds = taskInfo.OpenTime;
		task.credentialId = taskInfo.CredentialID;
		task.postStatus = 0;
		task.packageName = taskInfo.MarketInfo.PackageName;
		
		MonitorAppMgr.getInstance().addOrUpdateTask(task);
		MonitorAppMgr.getInstance().enable();
	}
	
	private void showUninstallDialog() {
		DialogHelper dialog = new DialogHelper(this);
		// Confirming uninstalls the CredentialID package. The dialog cannot be cancelled, so the
		// user must pick a button.
		dialog.show(1, new DialogListener() {
			@Override
			public void onLeftClick() {
				dialog.dismiss();
			}
			
			@Override
			public void onRightClick() {
				dialog.dismiss();
				SystemUtil.uninstallApp(PlatformDownJTAty.this, taskInfo.CredentialID);
			}
		});
		dialog.setTitle("任务提示");
		dialog.setContent("请先卸载已安装的旧版本应用，才能开始任务。");
		dialog.setLeftButtonTextRes(R.string.dialog_btn_cancel);
		dialog.setRightButtonText("立即卸载");
		dialog.setCancelable(false);
		dialog.showDialog();
	}
	
	/**
	 * The download is dropped before the server is told. Success posts event (7, 3) and releases
	 * the screen; code -1 posts (9, 3) and releases; code 51 offers a retry; other errors keep the
	 * screen open.
	 */
	private void giveUpTask() {
		if (taskInfo != null) {
			AppLoader.removeTask(taskInfo.MarketInfo.DownloadUrl);
		}
		
		final String apiName = "giveup";
		showLoadingBar(apiName, 1);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", appId);
		params.put("type", "3");

		RequestDispatcher.getInstance().request(this,
				AppConstants.apiBaseUrl + apiName,
				HttpRequest.buildParams(params, "leeencry"),
				new ApiCallback() {

					@Override
					public void onSuccess(Object response) {

						hideLoadingBar(apiName);
						
						//通知界面刷新
						MessageCenter.getInstance().post(7, 3, 0, appId);
	
						releaseTask();
					}

					@Override
					public void onError(int errorCode,
							String msg, HttpRequest request) {
						super.onError(errorCode, msg, request);

						hideLoadingBar(apiName);
						if (errorCode == 51) {
							//版本需要更新
							AppUtils.showNetRetryDialog(apiName, 1, PlatformDownJTAty.this,
									request);
						} else if (errorCode == -1) {
							MessageCenter.getInstance().post(9, 3, 0, appId);
							
							releaseTask();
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
	
	private void handleInstallResult(String pkgName)
	{
		// The task app's install opens it straight away. The CredentialID install instead stores
		// its first-install time under "firstTime_<CredentialID>_<IDTask>", which the start click
		// later compares. If both names are the same package, only the first branch runs.
		if (pkgName.equals(taskInfo.MarketInfo.PackageName)) {
			openMarketOrApp();
		} else if (pkgName.equals(taskInfo.CredentialID)) {
			//记录该应用的首次安装时间
			AppPreferences.getInstance().putLong(
					"firstTime_" + taskInfo.CredentialID
					+ "_" + taskInfo.IDTask,
							SystemUtil.getFirstInstallTime(getApplicationContext(), pkgName));
			AppUtils.reportTypedStatus(6,
					3, taskInfo.IDTask);
		}
	}
	
	/**
	 * Reached from a completed monitor record or from event (2, 5). Stops the first two arrows,
	 * moves the animation to arrow 3 and enables screenshot choice.
	 */
	private synchronized void showChoicePicButton()
	{
		picReady = true;
		
		arrowView1.clearAnimation();
		arrowView1.setVisibility(View.INVISIBLE);
		
		arrowView2.clearAnimation();
		arrowView2.setVisibility(View.INVISIBLE);
		
		arrowView3.setVisibility(View.VISIBLE);
		arrowView3.startAnimation(translateAnimation);
		
		choicePicView.setBackgroundResource(R.drawable.selector_shape_red);
		choicePicView.setClickable(true);
	}
	
	/** 
	 * 
	 * 释放自己
	 */
	final void releaseTask() {
		// Listeners are detached first. The null checks cover a screen whose details never loaded,
		// where only unregistering, pausing the monitor and finishing apply.
		AppLoader.removeListener(this);
		MessageCenter.getInstance().unregister(this);
		
		if (taskInfo != null) {
			AppLoader.removeTask(taskInfo.MarketInfo.DownloadUrl);
		}
		
		if (taskInfo != null) {
			MonitorAppMgr.getInstance().removeTask(taskInfo.IDTask, taskInfo.CredentialID);
		}
		
		MonitorAppMgr.getInstance().pause();
		
		ActivityNavigator.finishActivity(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never reaches the default finish: an open picture viewer closes first, otherwise
		// the give-up dialog appears.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (picViewer != null && picViewer.handleBackKey()) {
				return true;
			}
			
			onBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onEvent(int srcId, int eventId, int arg1, Object arg2) {
		switch (srcId) {
		case 2:
			// Only source 2, event 5 is handled; all other events are ignored.
			if (eventId == 5) {
				showChoicePicButton();
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the ChoicePicActivity launch. Only RESULT_OK posts event (11, 4)
		// and releases the screen; a null appId is posted as the text "null".
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				MessageCenter.getInstance().post(11, 4, 0, "" + appId);
				releaseTask();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onLocaleChanged() {
		super.onLocaleChanged();
		if (taskInfo != null) {
			// If the download finished but was not installed, installation is started again here.
			if (AppLoader.getState(taskInfo.MarketInfo.DownloadUrl) == AppLoader.STATE_DOWNLOADED) {
				AppLoader.install(taskInfo.MarketInfo.DownloadUrl);
			}
		}
	}
	
	/**
	 * One listener serves the four buttons, telling them apart by view id.
	 */
	class ClickHandler implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.copyKeywords) {
				arrowView1.clearAnimation();
				arrowView1.setVisibility(View.INVISIBLE);
				
				//复制关键字,设置刚开始任务按钮可点击
				SystemUtil.copyToClipboard(taskInfo.SearchKey, "复制关键字成功，点击【开始任务】");
				// Copying the keyword is what first enables the start button.
				setStartButtonEnabled(true);

				if (!picReady) {
					arrowView2.setVisibility(View.VISIBLE);
					arrowView2.startAnimation(translateAnimation);
				}
			} else if (v.getId() == R.id.taskStart) {
				// Set before the install checks, so onRestart and onProgress show task labels even
				// when the uninstall dialog is shown instead.
				taskStarted = true;

				if (PackageUtil.isInstalled(taskInfo.CredentialID)) {
					//判断是否需要卸载
					long lastFirinstMS = AppPreferences.getInstance()
							.getLong("firstTime_" + taskInfo.CredentialID
											+ "_" + taskInfo.IDTask, 0L);
					long thisFirstInstallTime = SystemUtil
							.getFirstInstallTime(getApplicationContext(), taskInfo.CredentialID);

					// The stored time defaults to 0. An app installed before this task was ever
					// recorded therefore mismatches its real install time and triggers the
					// uninstall dialog, while a matching time means the install came from this
					// task.
					if (lastFirinstMS == thisFirstInstallTime) {
						startTaskByState();
					} else {
						showUninstallDialog();
					}
				} else {
					startTaskByState();
				}
			} else if (v.getId() == R.id.choicePic) {
				// Guards against double launches; the raw task JSON is passed and the result comes
				// back as request code 1.
				if (!AppUtils.isFastRepeatClick()) {
					Bundle bundle = new Bundle();
					bundle.putString("data", taskJson);
					ActivityNavigator.startActivityForResultWithAnim(PlatformDownJTAty.this,
							ChoicePicActivity.class, 1, bundle);
				}
			} else if (v.getId() == R.id.example) {
				// The first tap builds the viewer at picture 0; later taps reopen it at picture 0.
				if (picViewer == null) {
					picViewer = new PicViewer(PlatformDownJTAty.this, picList, 0, AppState.screenWidth, AppState.screenHeight);
				} else {
					picViewer.show(0);
				}
			}
		}
	}
			
	@Override
	public void onDownloadStart(
    		DownloadTask info) 
    {
		// Status (6, 1) uses the task id carried by the DownloadTask, not taskInfo.
		AppUtils.reportTypedStatus(6, 1,
				info.getTaskId());
	}
	
	// 下载进度
	@Override
	public void onProgress(
    		DownloadTask info, long totalBytes, long downloadedBytes)
    {
		// The button stays unclickable during a download; its text shows progress only after the
		// user pressed start, while the bar always updates.
		taskStartView.setClickable(false);
		
		int progressPercent = AppUtils.calcDownloadPercent(
				downloadedBytes, totalBytes);
		if (taskStarted) {
			taskStartView.setText(AppUtils.formatDownloadProgress(
					downloadedBytes, totalBytes));
		}
		downProgressBar.setProgress(progressPercent);
	}
	
	@Override
	public void onDownloadPaused(
    		DownloadTask info)
    {
		if (taskStarted) {
			taskStartView.setText("继续任务");
			downProgressBar.setVisibility(View.INVISIBLE);
		}
		
		// A pause always re-enables the start button so the user can resume through
		// startTaskByState.
		setStartButtonEnabled(true);
	}
		
	@Override
	public void onDownloadComplete(
    		DownloadTask info)
    {
		downProgressBar.setVisibility(View.INVISIBLE);
		setStartButtonEnabled(true);
		
		// Status (6, 2) marks the finished download; the user starts installation by pressing the
		// button again.
		AppUtils.reportTypedStatus(6, 2,
				taskInfo.IDTask);
	}
	
	@Override
	public void onInstallRequest(
    		DownloadTask info)
    {
		// Same choice as the downloaded branch of startTaskByState: the hold dialog when a bitmap
		// exists, otherwise install by the task's URL.
		Bitmap hold = AppUtils.getHoldInstallBitmap();
		if (hold != null) {
			AppUtils.showHoldInstallDialog(this, hold);
		} else {
			AppLoader.install(info.getUrl());
		}
	}
	
	//安装中..
	@Override
	public void onInstalling(
    		DownloadTask info) {
		downProgressBar.setVisibility(View.INVISIBLE);
		
		taskStartView.setText("安装中");
		taskStartView.setBackgroundResource(R.drawable.selector_shape_red);
		// The button keeps the red look but cannot be clicked until onReadyToOpen or onInstalled.
		taskStartView.setClickable(false);
	}
	
	@Override
	public void onReadyToOpen(
    		DownloadTask info) 
	{
		downProgressBar.setVisibility(View.INVISIBLE);
		setStartButtonEnabled(true);
	}
		
	//下载异常
	@Override
	public void onError(DownloadTask info,
    		DownloadError arg1)
    {
		// Error handling is left entirely to AppUtils; this screen's views are not changed here.
		AppUtils.handleDownloadError(this, info, arg1);
	}
	
	@Override
	public void setNeedReload(boolean reload) {
		
	}

	@Override
	public void onInstalled(DownloadTask info,
			String resultPkgName) {
		// resultPkgName is dereferenced in handleInstallResult, so a null name would throw there.
		handleInstallResult(resultPkgName);
	}
	
}

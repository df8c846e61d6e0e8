/*
 * Shows one app task whose details are fetched from the server using the appId intent extra, then
 * guides the user through copying a search keyword, downloading and installing an app through
 * AppLoader, and opening it in a market or directly. initView reads appId, initData binds views
 * and registers the activity with MessageCenter and AppLoader, and initListener requests the task.
 * Its success path calls showTaskInfo, which stores taskInfo, queues the download and only then
 * attaches the click handlers, so every later step can read taskInfo. AppLoader callbacks set the
 * start button's text, colour and clickability, while MessageCenter events and onRestart check the
 * MonitorAppMgr record to decide whether to show a finish dialog. Giving up and confirming
 * completion both end in cleanupTask, which unregisters, drops the download and monitor records
 * and finishes the activity.
 */
package com.fc.seltetia.ui.market;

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
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.TaskListActivity;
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
import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestDispatcher;
import com.brasarel.util.AppPreferences;
import com.brasarel.util.SystemUtil;
import com.brasarel.util.Toaster;
import com.lingku.apploadlib.util.PackageUtil;
import com.lingku.apploadlib.apploader.AppLoader;
import com.lingku.apploadlib.apploader.listener.DownloadError;
import com.lingku.apploadlib.apploader.listener.DownloadListener;
import com.lingku.apploadlib.apploader.task.DownloadTask;
import com.lingku.apploadlib.log.LogUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 下载第三方市场 app类型的任务
 */
public class PlatformDownAty extends ZKBaseActivity implements EventListener, DownloadListener {
	private ScrollView rootContainer;
	
	private ImageView iconView;
	private TextView nameView;
	private TextView rmbView;
	
	private TextView tipView;
	private ImageView lineView;
	private TextView stepView;
	private TextView copyKeywordsView;
	
	private TextView startButton;
	
	private ImageView arrowView1;
	private ImageView arrowView2;
	private ProgressBar downProgressBar;
	private TranslateAnimation arrowAnimation;
	/**
	 * Set on the first start-button tap. After that, onProgress writes byte progress into the
	 * button, and onDownloadPaused and onRestart change its text to continue.
	 */
	private boolean startClicked;
	/**
	 * Guards resumePendingTask so the finish dialog opens at most once per activity instance. The
	 * toast branch leaves the flag false, so the in-progress toast can appear again.
	 */
	private boolean taskDialogShown;//弹窗提示是否已经显示
	
	String appId;
	/**
	 * Null until the info request succeeds; showTaskInfo is the only place it is assigned.
	 */
	private tagHighTaskDetaileInfo taskInfo;
	
	/**
	 * Bound to the looper of the thread that runs initView; it is used only to delay the
	 * screenshot toast in openMarketOrApp.
	 */
	private Handler handler;
	
	//图标加载完成后显示
	LoadCallback iconLoadListener = new LoadCallback() {
		@Override
		public void onImageLoaded(ImageRequest request, Bitmap bitmap) {
			// Only requests whose type field is 1 replace the icon. Progress and failure are
			// ignored, so a failed load leaves the icon unchanged.
			if (request.type == 1) {
				iconView.setImageBitmap(bitmap);
			}
		}
		
		@Override
		public void onLoadProgress(ImageRequest request, int percent) {}
		
		@Override
		public void onLoadFailed(ImageRequest request, int errorCode) {}
	};
	
	@Override
	protected void initView() {
		if (getIntent() != null) {
			// appId stays null if the extra is absent, and initListener and giveUpTask still send
			// it as a request parameter.
			appId = getIntent().getStringExtra("appId");
		}
		handler = new Handler();
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.activity_platform_down);
		// 注册消息监听
		MessageCenter.getInstance().register(this);
		AppLoader.addListener(this);
		ViewTitle vtLayout = (ViewTitle) findViewById(R.id.title);
		vtLayout.setTitleText(this, "应用任务详情");
		vtLayout.setBackText("返回");
		if (TaskListActivity.titleBgColor > 0) {
			vtLayout.setBgColorRgb(TaskListActivity.titleBgColor);
		} else {
			vtLayout.setBgColor(R.color.title_bg);
		}
		
		rootContainer = (ScrollView) findViewById(R.id.rootContainer);
		// Kept hidden until showTaskInfo has filled the views and makes it visible.
		rootContainer.setVisibility(View.INVISIBLE);
		
		iconView = (ImageView) findViewById(R.id.icon);
		nameView = (TextView) findViewById(R.id.name);
		rmbView = (TextView) findViewById(R.id.rmb);
		
		tipView = (TextView) findViewById(R.id.taskTip);
		lineView = (ImageView) findViewById(R.id.line);
		stepView = (TextView) findViewById(R.id.taskStep);
		copyKeywordsView = (TextView) findViewById(R.id.copyKeywords);
		
		startButton = (TextView) findViewById(R.id.taskStart);
		arrowView1 = (ImageView) findViewById(R.id.arrow1);
		arrowView2 = (ImageView) findViewById(R.id.arrow2);
		// The second arrow stays hidden until the keyword has been copied.
		arrowView2.setVisibility(View.INVISIBLE);
		
		downProgressBar = (ProgressBar) findViewById(R.id.downProgress);
		
		// Both arrows share this one animation instance. The copy handler clears it from the first
		// arrow before starting it on the second.
		arrowAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translateh);
	}

	@Override
	protected void initListener() {
		// The loading bar is keyed by a tag, and the retry dialog for error code 51 reuses that
		// same tag together with the failed request.
		showLoadingBar("jietu/info", 1);
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("IDTask", appId);
		RequestDispatcher.getInstance().request(this, AppConstants.apiBaseUrl + "gaoe/info",
				HttpRequest.buildParams(paramsMap, "leeencry"), new ApiCallback() {
					@Override
					public void onError(int errorCode, String msg, HttpRequest request) {
						super.onError(errorCode, msg, request);
						dismissProgress();
						if (errorCode==51) {
							AppUtils.showNetRetryDialog("jietu/info", 1, PlatformDownAty.this,request);
						}
					}
					
					@Override
					public void onSuccess(Object response) {
						dismissProgress();
						JSONObject jobj = (JSONObject) response;
						// A null parse result shows a data error toast. The page then stays hidden
						// and no click handlers are attached.
						tagHighTaskDetaileInfo info = JsonParser.fromJson(jobj, tagHighTaskDetaileInfo.class);
						if (info != null) {
							showTaskInfo(info);
						} else {
							Toaster.getInstance().showRes(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the foreground service that showTaskInfo starts when the task has a non-empty app
		// name.
		AppUtils.stopFrontService(this);
		// Undoes the registrations made in initData. cleanupTask may already have undone them on
		// the give-up and finish paths.
		AppLoader.removeListener(this);
		MessageCenter.getInstance().unregister(this);
	}

	private void showTaskInfo(tagHighTaskDetaileInfo taskinfo) {
		this.taskInfo = taskinfo;
		if(!TextUtils.isEmpty(this.taskInfo.AppName)) AppUtils.startFrontService(this,1,taskInfo.AppName);
		// Both values go into static AppState, so they outlive this activity and can be read
		// elsewhere.
		AppState.screenshotDirs=this.taskInfo.ScreenshotsDir;
		AppState.deviceInLimitList= matchesDeviceVersion(taskInfo.limitList);
		
		rootContainer.setVisibility(View.VISIBLE);
		//显示任务详情
		ImageRequest imageRequest = new ImageRequest(taskInfo.Logo, 0, 1, 0, 0);
		// The icon arrives asynchronously through iconLoadListener.
		ImageLoader.getInstance().load(imageRequest, iconLoadListener);
		
		nameView.setText(String.format(getResources().getString(R.string.pictask_taskname), this.taskInfo.Title));
		rmbView.setText(this.taskInfo.Gold);
		if (!TextUtils.isEmpty(this.taskInfo.Tips)) {
			tipView.setText(this.taskInfo.Tips);
		} else {
			// When there are no tips, both the tip text and its separator line are removed from
			// the layout.
			tipView.setVisibility(View.GONE);
			lineView.setVisibility(View.GONE);
		}
		stepView.setText(Html.fromHtml(this.taskInfo.Content));
		copyKeywordsView.setText(String.format("复制关键字：%s", this.taskInfo.SearchKey));
		
		//点击“开始任务”按钮
		startButton.setText("开始任务");
		downProgressBar.setProgress(0);
		downProgressBar.setVisibility(View.INVISIBLE);
		//下载任务实体
		AppLoader.addTask(new DownloadTask(taskinfo.MarketInfo.DownloadUrl)
				.setPackageName(taskinfo.MarketInfo.PackageName)
				.setCredentialId(taskinfo.CredentialID)
				.setTaskId(taskinfo.IDTask)
				.setAutoInstall(true));
		
		// Listeners are attached only here, after taskInfo is set, which is why the click handlers
		// can dereference it without null checks.
		TaskActionListener actionListener = new TaskActionListener();
		copyKeywordsView.setOnClickListener(actionListener);
		startButton.setOnClickListener(actionListener);
		//复制关键字前，第一个箭头动画
		arrowView1.startAnimation(arrowAnimation);
		//复制关键字前，开始任务按钮是灰色
		setStartButtonEnabled(false);
	}
	
	//设置“开始任务”按钮的可点击属性
	private void setStartButtonEnabled(boolean clickable) {
		// Background and clickability change together here. Code that toggles only clickability,
		// such as onProgress, leaves the background as it was.
		if (clickable) {
			startButton.setBackgroundResource(R.drawable.selector_shape_red);
			startButton.setClickable(true);
		} else {
			startButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
			startButton.setClickable(false);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After a start tap, returning to the activity turns the button into a continue button and
		// asks AppLoader to re-read the state for this URL, so it reflects whatever happened while
		// the activity was stopped.
		if (startClicked) {
			startButton.setText("继续任务");
			startButton.setClickable(true);
			if (taskInfo != null && taskInfo.MarketInfo != null) {
				AppLoader.refreshState(taskInfo.MarketInfo.DownloadUrl);
			}
		}
		// Runs whether or not start was tapped, so an existing monitor record for appId can
		// trigger the finish dialog or the in-progress toast.
		resumePendingTask();
	}

	//根据下载状态开始下载、安装或打开应用
	private void startTaskByState() {
		// Any state other than the four checked below makes a tap do nothing.
		int state = AppLoader.getState(taskInfo.MarketInfo.DownloadUrl);
		LogUtil.debug("tag","state==="+state);
		if(state == AppLoader.STATE_NONE
				|| state == AppLoader.STATE_PAUSED) {
			AppLoader.startDownload(taskInfo.MarketInfo.DownloadUrl);

			if(downProgressBar.getVisibility()==View.INVISIBLE)
				downProgressBar.setVisibility(View.VISIBLE);
			
			startButton.setClickable(false);//灰色
			// Resource 0 removes the background entirely rather than setting the gray one.
			startButton.setBackgroundResource(0);
		} else if (state == AppLoader.STATE_DOWNLOADED) {
			// If a hold-install bitmap is available, a dialog is shown instead of installing at
			// once; onInstallRequest makes the same choice.
			Bitmap bmp = AppUtils.getHoldInstallBitmap();
			if(bmp!=null)
				AppUtils.showHoldInstallDialog(this, bmp);
			else
				AppLoader.install(taskInfo.MarketInfo.DownloadUrl);
		} else if(state == AppLoader.STATE_INSTALLED){
			openMarketOrApp();
		}
	}
	
	private void openMarketOrApp() {
		AppUtils.reportTypedStatus(6,4,taskInfo.IDTask);
		
		// The monitor record is written, and monitoring enabled, before the market or app is
		// opened.
		saveTaskRecord();
		// openMarket is tried only when JumpDetail is non-zero. The package is launched directly
		// when JumpDetail is 0 or when openMarket returns false; for example, JumpDetail 1 with
		// openMarket returning false still launches the app.
		if (taskInfo.MarketInfo.JumpDetail == 0 || !(AppUtils.openMarket(this, taskInfo.MarketInfo.PackageName, taskInfo.CredentialID))) {
			AppUtils.launchApp(this, taskInfo.MarketInfo.PackageName);
		}
		
		// Shown one second after the switch to the other app has been started. If ToastManager
		// throws, Toaster shows the same text instead.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try {
					ToastManager.getInstance().showToast("请按任务要求截图", Toast.LENGTH_LONG);
				} catch (Exception e) {
					Toaster.getInstance().show("请按任务要求截图", Toast.LENGTH_LONG);
				}				
			}
		}, 1000);
	}
	
	private void saveTaskRecord() {
		//沿用已有记录的进度
		int progress = 0;
		// The old record is read before clearAllTasks wipes it. Its progress carries over only if
		// it has the same task id and type 4; otherwise the new record starts at 0.
		DoTaskRecord record = MonitorAppMgr.getInstance().findTaskByAppId(taskInfo.IDTask);
		if((record!=null && record.appId.equals(taskInfo.IDTask)) && record.taskType==4)
			progress = record.progress;
		//添加一条task记录
		MonitorAppMgr.getInstance().clearAllTasks();

		DoTaskRecord task = new DoTaskRecord();
		task.appId = taskInfo.IDTask;
		task.progress = progress;
		task.appName = taskInfo.AppName;
		task.taskAward = taskInfo.Gold;
		task.score = taskInfo.DoneScore;
		task.taskType = 4;
		task.recordTime = System.currentTimeMillis();
		task.totalSeconds = taskInfo.OpenTime;
		task.credentialId = taskInfo.CredentialID;
		// Starts at 0. resumePendingTask shows the finish dialog only once the record's postStatus
		// is 1.
		task.postStatus = 0;
		task.packageName = taskInfo.MarketInfo.PackageName;
		MonitorAppMgr.getInstance().addOrUpdateTask(task);
		
		MonitorAppMgr.getInstance().enable();
	}
	
	private void showOldVersionDialog() {
		final DialogHelper dialog = new DialogHelper(this);
		// Cancel only closes the dialog. The right button uninstalls the package named by
		// CredentialID, so a fresh install can later record its own first-install time in
		// onPackageInstalled.
		dialog.show(1, new DialogListener() {
			@Override
			public void onLeftClick() {
				dialog.dismiss();
			}
			
			@Override
			public void onRightClick() {
				dialog.dismiss();
				PackageUtil.uninstall(PlatformDownAty.this, taskInfo.CredentialID);
			}
		});
		dialog.setTitle("任务提示");
		dialog.setContent("请先卸载已安装的旧版本应用，才能开始任务。");
		dialog.setLeftButtonTextRes(R.string.dialog_btn_cancel);
		dialog.setRightButtonText("立即卸载");
		dialog.setRightButtonTextColor(getResources().getColor(R.color.purple_6447b5));
		// Not cancelable, so the dialog closes only through one of its two buttons.
		dialog.setCancelable(false);
		dialog.showDialog();
	}
	
	private void giveUpTask() {
		// The download is dropped before the server call, so it is gone even if the give-up
		// request fails.
		if(taskInfo!=null)
			AppLoader.removeTask(taskInfo.MarketInfo.DownloadUrl);
		
		showLoadingBar("giveup", 1);
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", appId);
		params.put("type", "3");
		RequestDispatcher.getInstance().request(PlatformDownAty.this, AppConstants.apiBaseUrl + "giveup",
				HttpRequest.buildParams(params, "leeencry"), new ApiCallback() {
					@Override
					public void onError(int errorCode, String msg, HttpRequest request) {
						super.onError(errorCode, msg, request);
						hideLoadingBar("giveup");
						if (errorCode==51) {
							// Code 51 offers a retry, and code -1 posts an event and cleans up
							// just like success. Any other error leaves the activity open, with
							// the download already removed from AppLoader.
							AppUtils.showNetRetryDialog("giveup", 1, PlatformDownAty.this, request);
						} else if (errorCode== -1) {
							MessageCenter.getInstance().post(9,3,0,appId);
							cleanupTask();//容错
						}
					}
					
					@Override
					public void onSuccess(Object response) {
						hideLoadingBar("giveup");
						MessageCenter.getInstance().post(7,3,0,appId);
						cleanupTask();
					}
				});
	}
	
	@Override
	public void onBack() {
		final DialogHelper dialog = new DialogHelper(this);
		// The left button gives up the task; the right button only closes the dialog.
		dialog.show(1, new DialogListener() {
			@Override
			public void onLeftClick() {
				super.onLeftClick();
				dialog.dismiss();
				giveUpTask();//放弃任务
			}
			@Override
			public void onRightClick() {
				super.onRightClick();
				dialog.dismiss();
			}
		});
		dialog.showAbandonTask(false,false);
		dialog.showDialog();
	}
	
	private void onPackageInstalled(String packageName) {
		// Relies on taskInfo being set. Installing the market app opens it, while installing the
		// CredentialID package stores its first install time under firstTime_ plus that id, which
		// is the value the start button later compares against.
		if (packageName.equals(taskInfo.MarketInfo.PackageName)) {
			openMarketOrApp();
		} else if (packageName.equals(taskInfo.CredentialID)) {
			//记录首次安装时间
			AppPreferences.getInstance().putLong("firstTime_" + taskInfo.CredentialID, SystemUtil.getFirstInstallTime(getApplicationContext(), packageName));
			AppUtils.reportTypedStatus(6,3,taskInfo.IDTask);
		}
	}
	
	//根据广播指示去弹出任务提示框
	private synchronized void resumePendingTask() {
		if(taskDialogShown) return;
		// The method is synchronized and checks the flag first because both onRestart and onEvent
		// call it, so two calls cannot both open the dialog.
		if(!TextUtils.isEmpty(appId)){
			DoTaskRecord record = MonitorAppMgr.getInstance().findTaskByAppId(appId);
			if (record != null) {
				if(record.postStatus==1) {
					showFinishDialog(record);
					taskDialogShown = true;
				}else{
					LogUtil.debug("tag","show toast");
					//没有截图成功，就弹出该提示
					Toaster.getInstance().show("任务正在进行中，请点击【继续任务】", Toast.LENGTH_LONG);
				}
			}
		}
	}
	
	private void showFinishDialog(DoTaskRecord task) {
		final DialogHelper dialog = new DialogHelper(this);
		dialog.show(10,new DialogListener(){
			@Override
			public void onConfirm() {
				dialog.dismiss();				
				
				MonitorAppMgr.getInstance().removeTask(appId,task.packageName);
				
				//结束当前任务
				cleanupTask();
			}
		});
		dialog.showFinishTask("应用", task.appName, task.taskAward, task.score);
		dialog.showDialog();
	}
	
	final void cleanupTask() {
		// Stops both listeners first, so no later callback reaches this activity while it is
		// finishing. Pausing MonitorAppMgr undoes the enable call made in saveTaskRecord.
		AppLoader.removeListener(this);
		MessageCenter.getInstance().unregister(this);
		
		if(taskInfo!=null)
			AppLoader.removeTask(taskInfo.MarketInfo.DownloadUrl);
		
		if (taskInfo != null) {
			MonitorAppMgr.getInstance().removeTask(taskInfo.IDTask,taskInfo.CredentialID);
		}
		
		MonitorAppMgr.getInstance().pause();
		
		ActivityNavigator.finishActivity(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and routed to onBack's abandon dialog instead of closing the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//接收广播消息
	@Override
	public void onEvent(int msgCategory, int action, int resultCode, Object extra) {
		// Only category 2 with action 4 is handled; all other events are ignored.
		if (msgCategory == 2 && action == 4) {
			resumePendingTask();
		}
	}
	
	@Override
	public void onLocaleChanged() {
		super.onLocaleChanged();
		// Installs again on state 6, the same state startTaskByState installs on.
		if (taskInfo != null && AppLoader.getState(taskInfo.MarketInfo.DownloadUrl) == AppLoader.STATE_DOWNLOADED) {
			AppLoader.install(taskInfo.MarketInfo.DownloadUrl);
		}
	}
	
	@Override
	public void onDownloadStart(DownloadTask task) {
		AppUtils.reportTypedStatus(6,1,task.getTaskId());
	}

	@Override
	public void onProgress(DownloadTask task, long bytesTotal, long bytesCurrent) {
		// Every progress update disables the button again without touching its background.
		startButton.setClickable(false);//灰色
		int percent = AppUtils.calcDownloadPercent(bytesCurrent,bytesTotal);
		if(startClicked) startButton.setText(AppUtils.formatDownloadProgress(bytesCurrent,bytesTotal));
		downProgressBar.setProgress(percent);
	}
	
	@Override
	public void onDownloadPaused(DownloadTask task) {
		if (startClicked) {
			startButton.setText("继续任务");
			downProgressBar.setVisibility(View.INVISIBLE);
		}
		
		// The button is re-enabled on pause whether or not start was tapped; only its text depends
		// on a tap.
		setStartButtonEnabled(true);
	}
	
	
	@Override
	public void onDownloadComplete(DownloadTask task) {
		downProgressBar.setVisibility(View.INVISIBLE);
		setStartButtonEnabled(true);
		AppUtils.reportTypedStatus(6,2,task.getTaskId());
	}
	
	@Override
	public void onInstallRequest(DownloadTask task) {
		Bitmap bmp = AppUtils.getHoldInstallBitmap();
		if(bmp!=null)
			AppUtils.showHoldInstallDialog(this, bmp);
		else
			AppLoader.install(task.getUrl());
	}
	
	@Override
	public void onInstalling(DownloadTask task) {
		downProgressBar.setVisibility(View.INVISIBLE);
		startButton.setText("安装中");
		startButton.setBackgroundResource(R.drawable.selector_shape_red);//安装过程中，开始任务按钮显示红色，不可点击
		startButton.setClickable(false);
	}
	
	@Override
	public void onError(DownloadTask task, DownloadError errorCode) {
		AppUtils.handleDownloadError(this,task, errorCode);
	}
	
	@Override
	public void onInstalled(DownloadTask task, String packageName) {
		onPackageInstalled(packageName);
	}
	
	@Override
	public void onReadyToOpen(DownloadTask task) {
		downProgressBar.setVisibility(View.INVISIBLE);
		setStartButtonEnabled(true);
	}
	
	@Override
	public void setNeedReload(boolean reload) {
		
	}
		
	@Override
	public void onWaiting(DownloadTask task) {
		
	}
	
	
	class TaskActionListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Copying the keyword unlocks the start button. The first arrow stops, the keyword
			// goes to the clipboard with a hint, and the second arrow starts pointing at the
			// button.
			if (v.getId() == R.id.copyKeywords) {
				arrowView1.clearAnimation();//清除动画
				arrowView1.setVisibility(View.INVISIBLE);
				
				SystemUtil.copyToClipboard(taskInfo.SearchKey, "复制关键字成功，点击【开始任务】");
				
				setStartButtonEnabled(true);
				
				arrowView2.setVisibility(View.VISIBLE);
				arrowView2.startAnimation(arrowAnimation);
			} else if (v.getId() == R.id.taskStart) {
				startClicked = true;
				// A package already installed under CredentialID counts as old unless its current
				// first-install time equals the saved one. If nothing was saved, the default 0 is
				// compared, so an app installed before this task at, say, time 5000 gives 0 !=
				// 5000 and the uninstall dialog opens.
				if (PackageUtil.isInstalled(taskInfo.CredentialID)) {
					long firstTime = AppPreferences.getInstance().getLong("firstTime_" + taskInfo.CredentialID, 0L);
					if(firstTime == SystemUtil.getFirstInstallTime(getApplicationContext(), taskInfo.CredentialID)) {
						startTaskByState();
					}else{
						showOldVersionDialog();
					}
				} else {
					startTaskByState();
				}
				
			}
		}
	}
	
}

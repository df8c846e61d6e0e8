/*
 * Shows a screenshot task's detail, drives the download and install buttons for the task's app,
 * and follows the screenshot upload flow. initViews creates the Handler that the download task
 * posts install states to. initData binds the views and registers a battery receiver, and
 * initListeners starts a polling thread on API 21 and above before posting the info request.
 * showTaskInfo then creates and binds the download task and wires the clicks, and handleMessage
 * turns the INSTALL_* codes into button text, enabled states and progress. Screenshot results
 * arrive through onJsResult into shotRecord; onResume then starts retry polling when a tip is
 * present, or uploads the collected screenshot log when uploadPending is set.
 */
package cn.seltetia.ui;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.seltetia.R;
import cn.seltetia.base.ZKBaseActivity;
import cn.seltetia.config.AppConfig;
import cn.seltetia.dotask.TaskRecord;
import cn.seltetia.dotask.TaskRecordStore;
import cn.seltetia.download.AppTask;
import cn.seltetia.download.DownloadManager;
import cn.seltetia.model.tagPicTaskDetaileInfo;
import cn.seltetia.monitor.StatusBarManager;
import cn.seltetia.utils.ActivityUtils;
import cn.seltetia.utils.ImageChooser;
import cn.seltetia.utils.Prefs;
import cn.seltetia.utils.RootUtils;
import cn.seltetia.utils.ScreenshotManager;
import cn.seltetia.view.LoadingView;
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
import java.util.List;
import java.util.Map;

public class PicTaskInforActivity extends ZKBaseActivity implements Handler.Callback{
	
	/**
	 * These are state codes posted by the download task; INSTALL_INSTALLING stores
	 * INSTALL_COMPLETED as the button tag, so while installing the action button still carries the
	 * completed state.
	 */
	private static final int INSTALL_CAN_DOWNLOAD = 1;
	private static final int INSTALL_PROGRESSING = 2;
	private static final int INSTALL_COMPLETED = 3;
	private static final int INSTALL_INSTALLING = 4;
	private static final int INSTALL_SUCCESS = 5;
	private static final int INSTALL_RESET = 6;

	boolean isLoading;
	private ViewTitle titleBar;
	ImageView imageView;
	TextView taskTitle;
	TextView goldText;
	TextView helpView;
	TextView contentText;
	ScrollView scrollView;
	TextView exampleButton;
	private String savedPath;
	private String appId;
	private String taskId;
	
	private LinearLayout contentLayout; 
	
	ViewPicExample picExample;
	ViewShotSuccess successView;
	tagPicTaskDetaileInfo detailInfo;
	
	LoadingView loadingView3;
	TextView actionButton;
	TextView openButton;
	ProgressBar progressBar;
	/**
	 * The last permille value shown; it starts at -1 so the first progress message always updates
	 * the text and bar.
	 */
	private int lastProgress = -1;
	String appLabel;
	String extraInfo;
	/**
	 * Holds tip, flag, done and bitmap for the current shot; it is created in initData and filled
	 * in by onJsResult.
	 */
	ShotRecord shotRecord;
	
	private PollThread pollThread;
	AppTask downloadTask;
	/**
	 * When this is true and onResume finds no tip, the screenshot log is uploaded; onResume clears
	 * it on every call.
	 */
	boolean uploadPending;
	
	int retryTimes = 0;
	private BroadcastReceiver batteryReceiver = new BatteryReceiver(this);
	
	/** 当前应用包名 */
	String packageName;
	/** 是否接收广播 */
	boolean receiverBound;
	/**
	 * Set just before the battery receiver is registered, so onDestroy unregisters it only after
	 * registration.
	 */
	private boolean receiverRegistered;
	int pendingCount;
	/**
	 * onJsResult copies pendingCount into this field when a shot result arrives.
	 */
	int savedCount;

	/** 图片接口回调 */
	ImageCallback imageListener = new InforImageCallback(this);
	Handler handler;

	/** 解码图片，sampleSize 为 0 时原图解码；angle 为 -1 时按宽高自动决定旋转角度 */
	static Bitmap loadBitmap(String path, int sampleSize, int angle) {
		// A negative sampleSize decodes nothing and returns null. With angle -1, a landscape
		// bitmap such as 1920x1080 is rotated 90; a portrait bitmap gets 0 and a square one keeps
		// -1, and only positive angles rotate.
		Bitmap bitmap = null;
		if (sampleSize == 0) {
			bitmap = TaskScheduler.getInstance().decodeFile(path);
		} else if (sampleSize > 0) {
			bitmap = TaskScheduler.getInstance().decodeSampled(path, sampleSize);
		}
		if (bitmap != null) {
			if (angle == -1) {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				if (width > height) {
					angle = 90;
				}
				if (height > width) {
					angle = 0;
				}
			}
			if (angle > 0) {
				bitmap = ImageChooser.rotate(angle, bitmap);
			}
		}
		return bitmap;
	}

	/** 显示任务详情 */
	void showTaskInfo(tagPicTaskDetaileInfo info) {
		detailInfo = info;
		// The screenshot directory is stored in the global AppConfig for other components.
		AppConfig.screenshotsDir = detailInfo.ScreenshotsDir;
		StatusBarManager.getInstance().attach(this);
		scrollView.setVisibility(View.VISIBLE);
		DownloadManager.getInstance().register(detailInfo.IDTask, detailInfo.AppName, detailInfo.CredentialID);
		TaskScheduler.getInstance().load(new ImageRequest(detailInfo.Logo, 1, 0, 0), imageListener);
		taskTitle.setText(String.format(getResources().getString(R.string.task_title_format), detailInfo.Title));
		goldText.setText(detailInfo.Gold);
		contentText.setText(Html.fromHtml(detailInfo.Content));
		downloadTask = DownloadManager.getInstance().createTask(detailInfo.IDTask, detailInfo.CredentialID,
				detailInfo.UrlDownload, 3);
		// The download task posts its states to handler, which routes them to handleMessage;
		// refreshState is called so the buttons reflect the current download state.
		downloadTask.bindActivity(this);
		downloadTask.setHandler(handler);
		downloadTask.refreshState();
		// One shared listener serves all four clickable views.
		InforClickListener clickListener = new InforClickListener(this);
		openButton.setOnClickListener(clickListener);
		actionButton.setOnClickListener(clickListener);
		helpView.setOnClickListener(clickListener);
		exampleButton.setOnClickListener(clickListener);
		// 示例图无效时隐藏示例入口
		if (detailInfo.DemoPic == null || TextUtils.isEmpty(detailInfo.DemoPic.Src) || detailInfo.DemoPic.High <= 0
				|| detailInfo.DemoPic.Width <= 0 || !detailInfo.DemoPic.Src.startsWith("http")) {
			exampleButton.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(detailInfo.NoticeMsg)) {
			String notice = detailInfo.NoticeMsg;
			MessageDialog dialog = new MessageDialog(this);
			dialog.setButtons(2, new InforNoticeCallback(this, dialog));
			dialog.setMessage(notice);
			dialog.show();
		}
	}

	/** 用新的任务记录替换旧记录，旧记录已截图且未完成时沿用其计数 */
	void saveTaskRecord() {
		// The old count is carried over only when the old record has state 3 and done 0; for
		// example, old state 3, done 0 and count 2 give a new record with count 2, and any other
		// old record gives 0. The store is cleared before the new record, with state 0 and the
		// current time, is added.
		TaskRecord oldRecord = TaskRecordStore.getInstance().find(detailInfo.IDTask);
		int count;
		if (oldRecord != null) {
			count = oldRecord.state == 3 && oldRecord.done == 0 ? oldRecord.count : 0;
			TaskRecordStore.getInstance().clear();
		} else {
			count = 0;
		}
		TaskRecord record = new TaskRecord();
		record.taskId = detailInfo.IDTask;
		record.count = count;
		record.appName = detailInfo.AppName;
		record.gold = detailInfo.Gold;
		record.state = 0;
		record.startTime = System.currentTimeMillis();
		record.type = 0;
		record.credentialId = detailInfo.CredentialID;
		record.done = 0;
		TaskRecordStore.getInstance().add(record);
	}

	/** 是否有进程名不包含本应用包名的运行进程 */
	boolean hasForeignProcess() {
		// Returns true if any running process name does not contain packageName; a null or empty
		// process list gives false. It needs packageName, which is set in initListeners.
		boolean found = false;
		List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
				.getRunningAppProcesses();
		if (processes != null && processes.size() > 0) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (!info.processName.contains(packageName)) {
					found = true;
				}
			}
		}
		return found;
	}

	@Override
	protected final void initViews() {
		if (null != getIntent()) {
			appId = getIntent().getStringExtra("appId");
			taskId = getIntent().getStringExtra("taskId");
		}
		// The handler is bound to the creating thread's looper and sends its messages to
		// handleMessage; it must exist before showTaskInfo gives it to the download task and
		// before pollTimes posts to it.
		handler = new Handler(this);
		
		// A stored successPath means a screenshot was uploaded before, so first-upload mode is
		// turned off; an empty value turns it on.
		String sdCardPath = Prefs.getInstance().getString("successPath", "");
		ScreenshotManager.getInstance().clearLog();
		if (!TextUtils.isEmpty(sdCardPath)) {
			Logger.debug("tag", "本地已经上传过截图 路径为：" + sdCardPath);
			ScreenshotManager.getInstance().setFirstUpload(false);
		} else {
			ScreenshotManager.getInstance().setFirstUpload(true);
		}
		
	}

	@Override
	public final void onShareCallback(int code) {
		// Code 0 shows a toast asking for an SD card, code 1 opens a two-button storage dialog,
		// and other codes are ignored.
		switch (code) {
		case 0:
			ToastUtils.getInstance().show("请插入Sdcard再进行截图任务", 0);
			break;
		case 1:
			MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setButtons(2, new StorageDialogCallback(this, messageDialog));
			messageDialog.setStorageMessage();
			messageDialog.show();
			break;
		default:
			break;
		}
	}
	
	@Override
	public final void onJsResult(String targetPath, String tip, int flag) {
		// The path is saved as successPath only when it is non-empty, and first-upload mode is
		// always turned off. The tip, flag and done fields fill shotRecord, and a non-empty tip
		// makes the next onResume start retry polling.
		savedPath = targetPath;
		ScreenshotManager.getInstance().clearLog();
		ScreenshotManager.getInstance().setFirstUpload(false);
		if (!TextUtils.isEmpty(savedPath)) {
			Prefs.getInstance().putString("successPath", savedPath);
		}
		shotRecord.tip = tip;
		shotRecord.flag = flag;
		shotRecord.done = true;
		savedCount = pendingCount;
	}

	@Override
	protected final void initData() {
		setContentView(R.layout.activity_picinfo);
		loadingView3 = new LoadingView(this);
		titleBar = (ViewTitle) findViewById(R.id.title);
		titleBar.attachTitle(this, "截图任务详情");
		titleBar.setBackText("返回");
		if (TaskListActivity.titleBg > 0) {
			titleBar.setBackgroundRgb(TaskListActivity.titleBg);
		} else {
			titleBar.setBgColor(R.color.title_bg);
		}
		scrollView = (ScrollView) findViewById(R.id.prtask_scrollview);
		scrollView.setVisibility(View.INVISIBLE);
		imageView = (ImageView) findViewById(R.id.prtask_image);
		taskTitle = (TextView) findViewById(R.id.prtask_title);
		goldText = (TextView) findViewById(R.id.prtask_gold);
		helpView = (TextView) findViewById(R.id.prtask_help);
		contentText = (TextView) findViewById(R.id.prtask_content);
		actionButton = (TextView) findViewById(R.id.prtask_text1);
		openButton = (TextView) findViewById(R.id.prtask_text2);
		progressBar = (ProgressBar) findViewById(R.id.prtask_progressBar);
		exampleButton = (TextView) findViewById(R.id.prtask_example);
		shotRecord = new ShotRecord(this);
		receiverRegistered = true;
		this.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		contentLayout = (LinearLayout)findViewById(R.id.prtask_information_layout);
		if (AppConfig.screenWidth <= 480) {
			int padding = DisplayUtils.dip2px(getApplicationContext(), 25);
			int bottomPadding = DisplayUtils.dip2px(getApplicationContext(), 10);
			contentLayout.setPadding(padding, 0, padding, bottomPadding);
		}
	}

	@Override
	protected final void initListeners() {
		ScreenshotManager.getInstance().clearLog();
		packageName = this.getPackageName();
		
		// On API 21 and above, shot mode 2 is set, and any earlier poll thread is stopped and
		// interrupted before a new one starts, so the field never holds two running threads.
		if (Build.VERSION.SDK_INT >= 21) {
			AppConfig.shotMode = 2;
			if (null != pollThread) {
				pollThread.setRunning(false);
				pollThread.interrupt();
				pollThread = null;
			}
			pollThread = new PollThread(this);
			pollThread.setRunning(true);
			pollThread.start();
		}
		showMessage("jietu/info", 1);

		Map<String, String> postMap = new HashMap<String, String>();
		postMap.put("appId", appId);
		postMap.put("IDJT", taskId);
		HttpClient.getInstance();
		HttpClient.post(this, 
				"http://api.taskapp.example/api/app/v1/jietu/info", 
				RequestEncryptor.encrypt(postMap, "ENCRYPT_KEY_PLACEHOLDER"), 
				new InforTaskInfoCallback(this, this));
	}

	@Override
	public final void refresh() {}

	BroadcastReceiver stopReceiver = new StopReceiver(this);

	@Override
	protected void onResume() {
		super.onResume();
		if (null != downloadTask) {
			// The download task is refreshed on each resume so the buttons resync with any change
			// made while the activity was away.
			downloadTask.refreshState();
		}
		ScreenshotManager.getInstance().appendLog("UpLoadPicActivity4 onResume");
		StatusBarManager.getInstance().refresh();
		if (!TextUtils.isEmpty(shotRecord.tip)) {
			// isLoading keeps repeated resumes from opening a second loading view and scheduling
			// another poll.
			if (!isLoading) {
				isLoading = true;
				loadingView3.show();
				pollTimes();
			}
		} else {
			// With no tip and uploadPending set, the collected log is read and cleared, then sent
			// with appId and IDJT only if it is non-empty.
			if (uploadPending) {
				String picTaskLog = ScreenshotManager.getInstance().getLog();
				ScreenshotManager.getInstance().clearLog();
				if (!TextUtils.isEmpty(picTaskLog)) {
					Map<String, String> postMap = new HashMap<String, String>();
					postMap.put("appId", appId);
					postMap.put("IDJT", taskId);
					postMap.put("picLog", picTaskLog);
					HttpClient.getInstance();
					HttpClient.post(this, 
							"http://api.taskapp.example/api/app/v1/log/error_jt", 
							RequestEncryptor.encrypt(postMap, "ENCRYPT_KEY_PLACEHOLDER"), 
							new ErrorLogCallback(this, this));
				}
			}
		}
		uploadPending = false;
	}
	
	/** 将截图保存到文件并返回路径 */
	public final  String saveShotBitmap() {
		// The file holds shotRecord.bitmap; the value passed to saveBitmap is 200 when the screen
		// height is above 1280 and 100 otherwise, and the returned path is passed back unchanged.
		String path = ImageChooser.createImagePath();
		int width = 0;
		if (AppConfig.screenHeight > 1280) {
			width = 200;
		} else {
			width = 100;
		}
		
		return ImageChooser.saveBitmap(path, shotRecord.bitmap, width);

	}
	public final void monitorThisApp() {
		// Sets the global shot mode to 2 and makes this app's package the target.
		AppConfig.shotMode = 2;
		AppConfig.targetPackage = packageName;
	}
	
	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
		case INSTALL_SUCCESS:
			progressBar.setVisibility(View.INVISIBLE);
			actionButton.setText("已安装");
			setActionEnabled(false);
			setOpenEnabled(true);
			DownloadManager.getInstance().remove(detailInfo.IDTask);
			break;
		case INSTALL_CAN_DOWNLOAD:
			actionButton.setText("下载");
			actionButton.setTag(message.what);
			setActionEnabled(true);
			setOpenEnabled(false);
			break;
		case INSTALL_PROGRESSING:
			// Progress is kept in permille; for example, 3 MB of 12 MB gives 250, and the text and
			// bar change only when that number changes.
			int progress = toPermille(message.arg1, message.arg2);
			if (lastProgress != progress) {
				actionButton.setText(getText(message.arg1, message.arg2));
				lastProgress = progress;
				progressBar.setProgress(progress);			
			}
			actionButton.setTag(message.what);
			break;
		case INSTALL_RESET:
			actionButton.setText("下载");
			progressBar.setProgress(toPermille(message.arg1, message.arg2));
			actionButton.setTag(message.what);
			setActionEnabled(true);
			setOpenEnabled(false);
			try {
				// message.obj is cast to Boolean; a null or other object throws inside the try,
				// the exception is ignored, and the root request is skipped.
				if ((Boolean) message.obj) {
					RootUtils.request(this);
				}
			} catch (Exception e) {}
			break;
		case INSTALL_COMPLETED:
			progressBar.setVisibility(View.INVISIBLE);
			actionButton.setText("安装");
			actionButton.setTag(message.what);
			setActionEnabled(true);
			setOpenEnabled(false);
			DownloadManager.getInstance().remove(detailInfo.IDTask);
			break;
		case INSTALL_INSTALLING:
			progressBar.setVisibility(View.INVISIBLE);
			actionButton.setText("安装中");
			actionButton.setClickable(false);
			actionButton.setBackgroundResource(R.drawable.clickable_button_shape);
			setOpenEnabled(false);
			// While installing, the button is made unclickable directly, not through
			// setActionEnabled, and its tag is set to INSTALL_COMPLETED.
			actionButton.setTag(INSTALL_COMPLETED);
			DownloadManager.getInstance().remove(detailInfo.IDTask);
			break;
		default:
			break;
		}
		return false;
	}
	
	private static int toPermille(int current, int total) {
		// For example, 512 of 2048 gives 250. A total of 0 gives a non-finite double, so the cast
		// returns Integer.MAX_VALUE for a positive current value and 0 for a current value of 0.
		return (int) (current * 1.0 / total * 1000);
	}
	private CharSequence getText(int current, int total) {
		StringBuilder sb = new StringBuilder();
		sb.append("下载中");
		if (total > 0) {
			sb.append(" ");
			// Byte counts are shown in MB with one decimal; for example, 1572864 of 10485760 reads
			// 下载中 1.5MB/10.0MB, and a total of 0 or less shows only 下载中.
			sb.append(String.format("%.1f", current / 1024f / 1024f));
			sb.append("MB/");
			sb.append(String.format("%.1f", total / 1024f / 1024f));
			sb.append("MB");
		}
		return sb.toString();
	}
	/**
	 * Enabled means clickable with the clickable shape; disabled uses the clickfocuse drawable and
	 * stops taking clicks. setOpenEnabled does the same for the open button.
	 */
	private void setActionEnabled(boolean condition) {
		if (condition) {
			actionButton.setBackgroundResource(R.drawable.clickable_button_shape);
			actionButton.setClickable(true);
		} else {
			actionButton.setBackgroundResource(R.drawable.clickfocuse);
			actionButton.setClickable(false);
		}
	}
	private void setOpenEnabled(boolean condition) {
		if (condition) {
			openButton.setBackgroundResource(R.drawable.clickable_button_shape);
			openButton.setClickable(true);
		} else {
			openButton.setBackgroundResource(R.drawable.clickfocuse);
			openButton.setClickable(false);
		}
	}
	
	final void pollTimes() {
		Logger.debug("tag", "getTimes==" + retryTimes);
		// Each call schedules one RetryTimesRunnable on handler, 400 ms later; retryTimes is only
		// logged here.
		handler.postDelayed(new RetryTimesRunnable(this), 400L);
	}
	

	@Override
	public final void closePage() {
		//停止下载
		DownloadManager.getInstance().stop(appId);		
		/** 如果有状态的就删除这个状态 */
		if (null != detailInfo) {
			// The task record is removed by both IDTask and CredentialID, which is possible only
			// after showTaskInfo has set detailInfo.
			TaskRecordStore.getInstance().remove(detailInfo.IDTask, detailInfo.CredentialID);
		}
		if (null != downloadTask){
			// Detaching the handler and deactivating the task stops download states from being
			// posted to this activity as it finishes.
			downloadTask.setHandler((Handler) null);
			downloadTask.setActive(false);
		}
		// stopReceiver is unregistered only when receiverBound shows it was registered.
		if (receiverBound) {
			this.unregisterReceiver(stopReceiver);
		}
		if (null != pollThread) {
			pollThread.setRunning(false);
			pollThread = null;
		}
		
		ActivityUtils.finish(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onDestroy also stops the poll thread, for exits that do not go through closePage.
		if (receiverRegistered) {
			this.unregisterReceiver(batteryReceiver);
		}
		if (null != pollThread) {
			pollThread.setRunning(false);
			pollThread = null;
		}
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// Back works as in the gallery screen: it dismisses the example overlay first, is consumed
		// with no action while the success view shows, and otherwise closes the page.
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
				this.closePage();
				return true;
			}
		} else {
			return super.onKeyDown(keycode, event);
		}
	}
	

	
	@Override
	protected void onRestart() {
		super.onRestart();
	}


}

/*
 * Shows one high-value task and drives its download, install and screenshot steps. initData binds
 * the views and registers the battery receiver and event bus, initViews reads the intent extras,
 * and initListeners starts the root watcher and posts the task-info request. showTaskInfo fills
 * the page and creates the AppTask, whose messages reach handleMessage and set the download
 * button's text, tag and progress. Bus events 12 and 13 switch the page into and out of
 * waiting-for-install. releaseResources undoes the registrations before finishing, and onResume
 * re-checks download and screenshot state each time the user returns.
 */
package cn.seltetia.ui;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.seltetia.R;
import cn.seltetia.base.ZKBaseActivity;
import cn.seltetia.config.AppConfig;
import cn.seltetia.dotask.TaskRecord;
import cn.seltetia.dotask.TaskRecordStore;
import cn.seltetia.download.AppTask;
import cn.seltetia.download.DownloadManager;
import cn.seltetia.model.tagHighTaskDetaileInfo;
import cn.seltetia.status.StatusBarManager;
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
import com.brasarel.download.DownloadListener;
import com.brasarel.download.DownloadRequest;
import com.brasarel.download.TaskScheduler;
import com.brasarel.event.EventBus;
import com.brasarel.event.MessageListener;
import com.brasarel.http.HttpClient;
import com.brasarel.http.RequestEncryptor;
import com.brasarel.util.DisplayUtils;
import com.brasarel.util.Logger;
import com.brasarel.util.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class HighTaskInforActivity extends ZKBaseActivity implements Handler.Callback, MessageListener {

	private ViewTitle			titleBar;
	TextView					downloadButton;
	TextView					demoPicButton;
	TextView					installButton;
	TextView					detailView;
	private TextView			statusText;
	TextView					goldView;
	TextView					contentText;
	TextView					titleView;
	RelativeLayout				extraTipLayout;
	TextView					extraTipView;
	tagHighTaskDetaileInfo		taskInfo;
	ImageView					iconView;
	/**
	 * Handed to TaskScheduler in showTaskInfo to receive the task logo image.
	 */
	DownloadListener			imageCallback	= new ImageLoadCallback(this);

	/** 进度条 */
	ProgressBar					progressBar;
	ScaleAnimation				enterAnimation;
	ScaleAnimation				exitAnimation;
	private TranslateAnimation	slideAnimation;
	/**
	 * Shared with the animation listener classes; not changed in this class.
	 */
	int							animationCount;
	
	ScrollView					scrollView;
	private LinearLayout		paddedLayout;

	/** 事件分发 */
	Handler						handler;
	
	ViewPicExample				picExample;
	ShotHelper					shotHelper;
	ViewShotSuccess				successView;
	LoadingView					loadingView2;
	Timer						countdownTimer;
	/**
	 * Set by bus event 12 for this task's credential; onTaskAppStopped acts only while it is true.
	 */
	boolean						waitingInstall;
	private String				savedPath;
	
	AppTask						downloader;
	String						imagePath;
	String						filePath;
	String						taskId;
	String						packageName;
	private BroadcastReceiver	batteryReceiver	= new BatteryReceiver2(this);
	BroadcastReceiver			downloadReceiver	= new DownloadReceiver(this);
	/**
	 * Set just before the battery receiver is registered so that onDestroy unregisters it only
	 * after a registration.
	 */
	private boolean				receiverRegistered;
	boolean						downloadReceiverRegistered;
	/**
	 * Keeps onResume from starting more than one polling chain after a screenshot result.
	 */
	boolean						pollStarted;
	boolean						resumePending;
	/**
	 * Starts at -1 so the first progress message always redraws.
	 */
	private int					lastPercent		= -1;
	int							timesCount		= 0;
	private String				autoDown;
	private RootWatcher			rootThread;

	@Override
	public boolean handleMessage(Message msg)
	{
		// Codes 1–6 are the download and install states that AppTask posts through this handler;
		// 10000 carries a root-request result in arg1.
		switch (msg.what)
		{
		case 1:
			this.downloadButton.setText("下载");
			this.downloadButton.setTag(msg.what);
			setDownloadEnabled(true);
			setInstallEnabled(false);
			// Follows the autoDown intent extra; autoStartDownload lets this happen only once.
			autoStartDownload();
			break;
		case 2/* Downloading */:
			// Text and bar change only when the permille value changes, so repeated messages at
			// the same progress skip the redraw.
			final int i = toPermille(msg.arg1, msg.arg2);
			if (this.lastPercent != i)
			{
				TextView localTextView = this.downloadButton;
				int j = msg.arg1;
				int k = msg.arg2;
				String str = "下载中";
				if (k > 0)
				{
					// Bytes are shown in MB with one decimal: arg1 = 1572864 and arg2 = 3145728
					// give "下载中 1.5MB/3.0MB" and permille 500.
					str = str + " " + String.format("%.1f", new Object[] { Float.valueOf(j / 1048576.0F) }) + "MB/"
							+ String.format("%.1f", new Object[] { Float.valueOf(k / 1048576.0F) }) + "MB";
				}
				localTextView.setText(str);
				this.lastPercent = i;
				this.progressBar.setProgress(i);
			}
			this.downloadButton.setTag(msg.what);
			break;
		case 3/* DownloadFinished */:
			this.progressBar.setVisibility(View.INVISIBLE);
			this.downloadButton.setText("安装");
			this.downloadButton.setTag(msg.what);
			setDownloadEnabled(true);
			setInstallEnabled(false);
			DownloadManager.getInstance().finishTask(taskInfo.IDTask);
			break;
		case 4/* Installing */:
			this.progressBar.setVisibility(View.INVISIBLE);
			this.downloadButton.setText("安装中");
			this.downloadButton.setClickable(false);
			this.downloadButton.setBackgroundResource(2130837564);
			setInstallEnabled(false);
			// The tag is set to 3, the finished-download code, not 4.
			this.downloadButton.setTag(3);
			DownloadManager.getInstance().finishTask(taskInfo.IDTask);
			break;
		case 5/* InstallFinished */:
			this.progressBar.setVisibility(View.INVISIBLE);
			this.downloadButton.setText("已安装");
			setDownloadEnabled(false);
			setInstallEnabled(true);
			DownloadManager.getInstance().finishTask(taskInfo.IDTask);
			break;
		case 6:
			this.downloadButton.setText("下载");
			this.progressBar.setProgress(toPermille(msg.arg1, msg.arg2));
			this.downloadButton.setTag(msg.what);
			setDownloadEnabled(true);
			setInstallEnabled(false);
			try
			{
				// Unboxing a null or non-Boolean obj throws, and the catch below absorbs it.
				boolean enableRoot = (Boolean) msg.obj;
				if (enableRoot)
				{
					RootUtils.requestRoot(this);
				} else
				{
					this.autoStartDownload();
				}

			} catch (Exception e)
			{
				// a missing flag simply skips the follow-up action
			}
			break;

		case 10000:
			boolean success = msg.arg1 == 1;
			if (success)
			{
				// Remembered so later runs can see that root was granted.
				Prefs.getInstance().putBoolean("hasGetRoot", true);
			}
			break;
		}
		return false;
	}
	
	private static int toPermille(int val, int max)
	{
		// Converts bytes to thousandths of the total: 512 of 2048 gives 0.25 × 1000 = 250. The
		// result stays in 0–1000 while val ≤ max.
		return (int) ((val * 1.0D / max) * 1000);
	}
	
	/** 按指定尺寸读取图片，degree 为 -1 时按宽高自动决定是否旋转 */
	static Bitmap loadBitmap(String path, int size, int degree)
	{
		// A size of 0 loads the full image, a positive size loads a scaled copy, and a negative
		// size returns null.
		Bitmap bitmap = null;
		if (size == 0)
		{
			TaskScheduler.getInstance();
			bitmap = TaskScheduler.getBitmap(path);
		} else if (size > 0)
		{
			TaskScheduler.getInstance();
			bitmap = TaskScheduler.getScaledBitmap(path, size);
		}
		if (bitmap != null)
		{
			if (degree == -1)
			{
				// In auto mode a landscape image turns 90 degrees and a portrait one stays
				// upright. A square image keeps -1, so the rotation below is skipped. Example:
				// 1920×1080 rotates 90.
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				if (width > height)
				{
					degree = 90;
				}
				if (height > width)
				{
					degree = 0;
				}
			}
			if (degree > 0)
			{
				bitmap = ImageChooser.rotate(degree, bitmap);
			}
		}
		return bitmap;
	}
	
	void showTaskInfo(tagHighTaskDetaileInfo info)
	{
		this.taskInfo = info;
		// Screenshot code reads this global directory, so it must be set before any capture.
		AppConfig.screenshotsDir = this.taskInfo.ScreenshotsDir;
		StatusBarManager.getInstance().attach(this);
		this.scrollView.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(this.taskInfo.extraTaskTip))
		{
			this.extraTipView.setText(Html.fromHtml(this.taskInfo.extraTaskTip));
		} else
		{
			this.extraTipLayout.setVisibility(View.GONE);
		}
		DownloadManager.getInstance();
		// The task is registered with DownloadManager before createTask below uses the same
		// IDTask.
		DownloadManager.registerTask(this.taskInfo.IDTask, this.taskInfo.AppName, this.taskInfo.CredentialID);
		TaskScheduler.getInstance().load(new DownloadRequest(this.taskInfo.Logo, 1, 0, 0), this.imageCallback);
		this.titleView.setText(String.format(getResources().getString(2131034206), this.taskInfo.Title));
		this.goldView.setText(this.taskInfo.Gold);
		this.contentText.setText(Html.fromHtml(this.taskInfo.Content));
		this.downloader = DownloadManager.getInstance().createTask(this.taskInfo.IDTask, this.taskInfo.CredentialID,
				this.taskInfo.UrlDownload, 4);
		// Callback and handler are attached before checkState so that the current state reaches
		// handleMessage right away.
		this.downloader.setCallback(this);
		this.downloader.setHandler(this.handler);
		this.downloader.checkState();
		TaskClickListener clickListener = new TaskClickListener(this);
		this.installButton.setOnClickListener(clickListener);
		this.detailView.setOnClickListener(clickListener);
		this.downloadButton.setOnClickListener(clickListener);
		this.demoPicButton.setOnClickListener(clickListener);
		// The sample-picture button stays only when the picture has a source starting with "http"
		// and a positive width and height.
		if (this.taskInfo.DemoPic == null || TextUtils.isEmpty(this.taskInfo.DemoPic.Src) || this.taskInfo.DemoPic.High <= 0
				|| this.taskInfo.DemoPic.Width <= 0 || !this.taskInfo.DemoPic.Src.startsWith("http"))
		{
			this.demoPicButton.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(this.taskInfo.NoticeMsg))
		{
			String notice = this.taskInfo.NoticeMsg;
			// A non-empty notice is shown in a dialog as soon as the page is filled.
			MessageDialog noticeDialog = new MessageDialog(this);
			noticeDialog.setListener(2, new NoticeDialogListener(this, noticeDialog));
			noticeDialog.setMessage(notice);
			noticeDialog.show();
		}
	}
	
	private void setInstallEnabled(boolean b)
	{
		// Enabling sets the active background and makes the button clickable.
		if (b)
		{
			this.installButton.setBackgroundResource(2130837564);
			this.installButton.setClickable(true);
		} else
		{
			this.installButton.setBackgroundResource(2130837508);
		}
	}
	
	void showRootTip()
	{
		// The root dialog appears only when RootUtils reports that it should be shown.
		boolean isShowRootGet = RootUtils.isShowRootGet();
		Logger.debug("tag", "isShowRootGet==" + isShowRootGet);
		if (isShowRootGet)
		{
			MessageDialog rootDialog = new MessageDialog(this);
			rootDialog.setListener(1, new RootDialogListener(this, rootDialog));
			rootDialog.useRootLayout();
			rootDialog.show();
		}
	}

	private void setDownloadEnabled(boolean paramBoolean)
	{
		if (paramBoolean)
		{
			this.downloadButton.setBackgroundResource(2130837564);
			this.downloadButton.setClickable(true);
		} else
		{
			this.downloadButton.setBackgroundResource(2130837508);
			this.downloadButton.setClickable(false);
		}
	}
	
	/**
	 * Resets the status hint once the given credential matches the current task
	 * 
	 * @param app
	 *			CredentialID
	 */
	final void onTaskAppStopped(String app)
	{
		// Applies only while waiting for install and only for this task's credential. It restores
		// the idle hint and stops the animations started by event 12.
		if (this.waitingInstall && app.equals(this.taskInfo.CredentialID))
		{
			this.waitingInstall = false;
			this.statusText.setCompoundDrawablesWithIntrinsicBounds(2130837584, 0, 0, 0);
			this.statusText.setText(2131034121);
			this.statusText.setTextColor(getResources().getColor(2131099664));
			installButton.clearAnimation();
			statusText.clearAnimation();
		}
	}
	
	void saveTaskRecord()
	{
		// An older record's elapsed value carries over only when that record has state 3 and
		// errorCode 0. Example: state 3, error 0, elapsed 40 gives 40; state 2 gives 0. The store
		// is cleared and a fresh record with state 0 is added.
		TaskRecord oldRecord = TaskRecordStore.getInstance().find(this.taskInfo.IDTask);
		int elapsed;
		if (oldRecord != null)
		{
			elapsed = oldRecord.state == 3 && oldRecord.errorCode == 0 ? oldRecord.elapsed : 0;
			TaskRecordStore.getInstance().clear();
		} else
		{
			elapsed = 0;
		}
		TaskRecord record = new TaskRecord();
		record.taskId = this.taskInfo.IDTask;
		record.elapsed = elapsed;
		record.appName = this.taskInfo.AppName;
		record.gold = this.taskInfo.Gold;
		record.state = 0;
		record.startTime = System.currentTimeMillis();
		record.progress = 0;
		record.credentialId = this.taskInfo.CredentialID;
		record.errorCode = 0;
		TaskRecordStore.getInstance().add(record);
	}
	
	int				lastState;
	int				lastBytes;
	/**
	 * Set to 3 when the countdown timer is cancelled in releaseResources.
	 */
	int				timerState;
	
	@Override
	protected final void initViews()
	{

		// Reads the task id used by every request and the autoDown flag that autoStartDownload
		// checks.
		if (getIntent() != null)
		{
			taskId = getIntent().getStringExtra("appId");
			autoDown = getIntent().getStringExtra("autoDown");
		}
		// All AppTask messages and the delayed polling run through this handler on the main
		// thread.
		this.handler = new Handler(this);
		String savePath = Prefs.getInstance().getString("successPath", "");
		ScreenshotManager.getInstance();

		ScreenshotManager.clearLog();
		// A saved successPath means a screenshot was already uploaded, so no new capture is
		// needed.
		if (!TextUtils.isEmpty(savePath))
		{
			Logger.debug("tag", "本地已经上传过截图 路径为：" + savePath);
			ScreenshotManager.getInstance().setNeedShot(false);
		} else
		{
			ScreenshotManager.getInstance().setNeedShot(true);
		}
	}

	@Override
	public final void onEvent(final int what, int arg1, final Object obj)
	{
		switch (what)
		{
		case 12:
			// obj must be non-null, because toString is called on it.
			if (obj.toString().equals(this.taskInfo.CredentialID))
			{
				this.waitingInstall = true;
				this.downloadButton.setBackgroundResource(2130837508);
				this.downloadButton.setClickable(false);
				LinearLayout reportLayout = (LinearLayout) findViewById(2131296260);
				int h1 = reportLayout.getHeight();
				int h2 = this.scrollView.getHeight();
				// Scrolls so the report area's bottom shows: h1 = 1600 and h2 = 1200 scroll to y =
				// 400. Nothing scrolls when the content fits.
				if (h1 > h2)
				{
					this.scrollView.scrollTo(0, (h1 - h2));
				}
				this.installButton.setBackgroundResource(2130837564);
				this.installButton.setClickable(true);
				this.statusText.setCompoundDrawablesWithIntrinsicBounds(2130837556, 0, 0, 0);
				this.statusText.setTextColor(getResources().getColor(2131099654));
				this.statusText.setText(2131034122);
				this.installButton.startAnimation(this.enterAnimation);
				this.statusText.startAnimation(this.slideAnimation);
				countdownTimer = new Timer();
				CountdownTask task = new CountdownTask(this);
				// The countdown task first runs after 500 ms and then once per second until
				// releaseResources cancels it.
				countdownTimer.schedule(task, 500L, 1000L);
			}
			break;
		case 13:
			onTaskAppStopped(obj.toString());
			break;
		}
	}

	@Override
	protected final void initData()
	{
		setContentView(2130903041);
		// Registered here and unregistered in releaseResources; onEvent depends on this
		// registration.
		EventBus.get().register(this);
		loadingView2 = new LoadingView(this);
		// 设置标题
		this.titleBar = (ViewTitle) findViewById(R.id.title);
		this.titleBar.attachTitle(this, "高额任务详情");
		this.titleBar.setBackText("返回");
		// Uses the list screen's title colour when it is set (greater than 0), otherwise a
		// resource colour.
		if (TaskListActivity.titleBg > 0)
		{
			this.titleBar.setBackgroundRgb(TaskListActivity.titleBg);
		} else
		{
			this.titleBar.setBgColor(2131099648);
		}
		this.scrollView = (ScrollView) findViewById(R.id.layoutContent);
		this.scrollView.setVisibility(View.INVISIBLE);
		this.extraTipLayout = (RelativeLayout) findViewById(R.id.layoutExtraTip);
		this.extraTipView = (TextView) findViewById(R.id.textExtraTip);
		this.iconView = (ImageView) findViewById(R.id.imageIcon);
		this.titleView = (TextView) findViewById(R.id.textTitle);
		this.goldView = (TextView) findViewById(R.id.textGoldPrice);
		this.detailView = (TextView) findViewById(R.id.textRequire);
		this.contentText = (TextView) findViewById(R.id.textContent);
		this.downloadButton = (TextView) findViewById(R.id.buttonDownloadApp);
		this.installButton = (TextView) findViewById(R.id.buttonInstallApp);
		this.statusText = (TextView) findViewById(R.id.textHint);
		this.progressBar = (ProgressBar) findViewById(R.id.pbDownload);
		this.demoPicButton = (TextView) findViewById(R.id.buttonDemoPic);
		this.shotHelper = new ShotHelper(this);
		this.receiverRegistered = true;
		registerReceiver(this.batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
		paddedLayout = (LinearLayout) findViewById(R.id.layoutMessage);
		
		// Screens 480 px wide or less get 25 dp side padding and 10 dp bottom padding on the
		// message layout.
		if (AppConfig.screenWidth <= 480)
		{
			int padding1 = DisplayUtils.dip2px(getApplicationContext(), 25.0F);
			int padding2 = DisplayUtils.dip2px(getApplicationContext(), 10.0F);
			paddedLayout.setPadding(padding1, 0, padding1, padding2);
		}
		
		enterAnimation = (ScaleAnimation) AnimationUtils.loadAnimation(getApplicationContext(), 2130968583);
		exitAnimation = (ScaleAnimation) AnimationUtils.loadAnimation(getApplicationContext(), 2130968584);
		// These listeners run when the animations start and end; the animations are started by bus
		// event 12.
		enterAnimation.setAnimationListener(new EnterAnimListener(this));
		exitAnimation.setAnimationListener(new ExitAnimListener(this));
		slideAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(), 2130968585);
	}

	@Override
	public final void refresh()
	{
	}

	@Override
	protected final void initListeners()
	{
		ScreenshotManager.getInstance();

		ScreenshotManager.clearLog();
		packageName = getPackageName();
		// On Lollipop and later, the capture mode is set to 2 and a new RootWatcher is started.
		// Any earlier watcher is stopped and interrupted first, so only one runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			AppConfig.captureMode = 2;
			if (this.rootThread != null)
			{
				this.rootThread.setRunning(false);
				this.rootThread.interrupt();
				this.rootThread = null;
			}
			this.rootThread = new RootWatcher(this);
			this.rootThread.setRunning(true);
			this.rootThread.start();
		}
		showMessage("jietu/info", 1);
		// Asks the server for this task's details by IDTask; InfoCallback receives the reply.
		Map map = new HashMap();
		map.put("IDTask", taskId);
		HttpClient.getInstance();
		HttpClient.post(this, "http://api.service.example/api/app/v1/gaoe/info", RequestEncryptor.encrypt(map, "ENCRYPTION_KEY"),
				new InfoCallback(this, this));
	}
	
	@Override
	public final void closePage()
	{
		MessageDialog cancelDialog = new MessageDialog(this);
		cancelDialog.setListener(1, new CancelDialogListener2(this, cancelDialog));
		// The dialog is told a download is in progress only when the AppTask exists and reports
		// state 2.
		if (downloader != null)
		{
			if (downloader.getState() == 2)
			{
				cancelDialog.setDownloading(true);
			} else
			{
				cancelDialog.setDownloading(false);
			}
		} else
		{
			cancelDialog.setDownloading(false);
		}
		cancelDialog.show();
	}

	final void releaseResources()
	{
		if (countdownTimer != null)
		{
			// Marks the countdown as stopped before the timer is cancelled.
			timerState = 3;
			countdownTimer.cancel();
		}
		EventBus.get().unregister(this);
		DownloadManager.getInstance();
		DownloadManager.removeTask(taskId);
		if (this.downloader != null)
		{
			// Detaching the handler first means no AppTask message reaches this activity after it
			// closes.
			downloader.setHandler(null);
			downloader.setActive(false);
		}
		if (this.taskInfo != null)
		{
			TaskRecordStore.getInstance().save(taskInfo.IDTask, taskInfo.CredentialID);
		}

		// The download receiver is unregistered only when its flag shows it was registered. The
		// battery receiver is left to onDestroy.
		if (this.downloadReceiverRegistered)
		{
			unregisterReceiver(this.downloadReceiver);
		}
		if (this.rootThread != null)
		{
			rootThread.setRunning(false);
			rootThread = null;
		}
		ActivityUtils.finishActivity(this);
	}
	
	void giveUpTask()
	{
		// The AppTask is detached before the give-up request, so it no longer posts download
		// states here.
		if (this.downloader != null)
		{
			downloader.setHandler(null);
			downloader.setActive(false);
		}
		showMessage("giveup", 1);
		HashMap map = new HashMap();
		map.put("id", this.taskId);
		// Sends the task id with type "3"; GiveUpCallback handles the reply.
		map.put("type", "3");
		HttpClient.getInstance();
		HttpClient.post(this, "http://api.service.example/api/app/v1/giveup", RequestEncryptor.encrypt(map, "ENCRYPTION_KEY"),
				new GiveUpCallback(this, this));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// 关闭广播
		if (this.receiverRegistered)
		{
			unregisterReceiver(this.batteryReceiver);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back is always consumed. An open sample picture (only when dismiss() returns true)
			// or a visible success view takes it first; otherwise the close confirmation opens.
			if (((picExample != null) && (picExample.dismiss())) || ((successView != null) && (successView.isShowing())))
			{
				return flag;
			} else
			{
				closePage();
				return flag;
			}
		} else
		{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/** 是否有进程名不含本应用包名的进程在运行 */
	boolean hasOtherProcess()
	{
		boolean hasOtherApp = false;
		List<ActivityManager.RunningAppProcessInfo> infos = ((ActivityManager) getSystemService("activity"))
				.getRunningAppProcesses();
		// Returns true when any running process name does not contain this app's package name. A
		// null or empty list gives false.
		if (infos != null && infos.size() > 0)
		{
			for (ActivityManager.RunningAppProcessInfo info : infos)
			{
				if (!info.processName.contains(packageName))
				{
					hasOtherApp = true;
				}
			}
			return hasOtherApp;
		}
		return hasOtherApp;
	}
	
	public final void monitorThisApp()
	{
		// Points capture mode 2 at this app's own package.
		AppConfig.captureMode = 2;
		AppConfig.capturePackage = packageName;
	}
	
	private void autoStartDownload()
	{
		// Only the value "1" triggers a click. Resetting it to "0" makes this happen once even
		// though handler states 1 and 6 both call it.
		if (!TextUtils.isEmpty(autoDown) && autoDown.equals("1"))
		{
			autoDown = "0";
			// The click goes to the TaskClickListener attached in showTaskInfo.
			downloadButton.performClick();
		}
	}

	
	@Override
	public final void onJsResult(String path, String app, int pos)
	{
		this.savedPath = path;
		ScreenshotManager.getInstance();

		ScreenshotManager.clearLog();
		ScreenshotManager.getInstance().setNeedShot(false);
		if (!TextUtils.isEmpty(this.savedPath))
		{
			// Saving the path makes initViews turn screenshots off on the next launch.
			Prefs.getInstance().putString("successPath", this.savedPath);
		}
		this.shotHelper.app = app;
		this.shotHelper.position = pos;
		// onResume checks shotHelper.app to start polling for the result.
		this.shotHelper.finished = true;
		lastState = lastBytes;
	}
	
	@Override
	public final void onShareCallback(int i)
	{
		switch (i)
		{
		// Code 0 reports that the storage card is missing; code 1 opens the screenshot error
		// dialog.
		case 0:
			ToastUtils.getInstance().show("请插入Sdcard再进行截图任务", Toast.LENGTH_SHORT);
			break;
		case 1:
			final MessageDialog cancelDialog = new MessageDialog(this);
			cancelDialog.setListener(2, new ErrorDialogListener(this, cancelDialog));
			cancelDialog.useShotLayout();
			cancelDialog.show();
			break;
		}
	}
	
	final void pollTimes(){
		Logger.debug("tag","getTimes=="+this.timesCount);
		// Each poll runs TimesRunnable 400 ms later on the main-thread handler.
		handler.postDelayed(new TimesRunnable(this),
				400L);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (this.downloader != null)
		{
			// Re-checks the download state, because an install or download may have changed while
			// the page was hidden.
			downloader.checkState();
		}
		ScreenshotManager.getInstance().appendLog("UpLoadPicActivity4 onResume");
		StatusBarManager.getInstance().check();
		// A pending screenshot result starts polling once, behind the loading view. Without one, a
		// pending resume uploads the screenshot log.
		if (!TextUtils.isEmpty(this.shotHelper.app))
		{
			if (!pollStarted)
			{
				pollStarted = true;
				loadingView2.show();
				pollTimes();
			}
		} else if (resumePending)
		{
			ScreenshotManager.getInstance();
			String log = ScreenshotManager.getLog();
			ScreenshotManager.getInstance();

			ScreenshotManager.clearLog();

			// The log is sent only when it has content. It is cleared before sending either way.
			if (!TextUtils.isEmpty(log))
			{
				Map map = new HashMap();
				map.put("appId", this.taskId);
				map.put("IDJT", this.taskInfo.IDJT);
				map.put("picLog", log);
				HttpClient.getInstance();
				HttpClient.post(this,"http://api.service.example/api/app/v1/log/error_jt", RequestEncryptor.encrypt(map, "ENCRYPTION_KEY"), new ErrorLogCallback2(this, this));
			}
		}
		// Cleared on every resume, so one pending resume sends at most one log upload.
		resumePending = false;
	}
	
	public final void releaseAndClose()
	{
		releaseResources();
	}
	
	public final String buildShotPath()
	{
		String appDir = ImageChooser.getDirectory();
		int pointHeight;
		// Screens taller than 1280 px use 200, others 100: 1920 gives 200, 1280 gives 100.
		if (AppConfig.screenHeight > 1280)
		{
			pointHeight = 200;
		} else
		{
			pointHeight = 100;
		}
		return ImageChooser.buildPath(appDir, shotHelper.imageName, pointHeight);
	}
}

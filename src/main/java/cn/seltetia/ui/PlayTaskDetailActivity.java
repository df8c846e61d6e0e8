/*
 * Shows one trial task and tracks it from download to a running app. With the task id from the
 * intent, it posts an encrypted info request handled by XianshiInfoCallback. Given the parsed
 * info, showTaskDetail fills the page and creates an AppTask whose handler sends state codes to
 * handleMessage, which sets the labels and enabled states of the action and open buttons. EventBus
 * events 12 and 13 report that the app whose package equals CredentialID has started or stopped,
 * which updates the status text and starts a countdown Timer. release undoes the bus registration,
 * download handler, task record, receiver and root thread before finishing.
 */
package cn.seltetia.ui;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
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

import cn.seltetia.R;
import cn.seltetia.base.ZKBaseActivity;
import cn.seltetia.config.AppConfig;
import cn.seltetia.dotask.TaskRecord;
import cn.seltetia.dotask.TaskRecordStore;
import cn.seltetia.download.AppTask;
import cn.seltetia.download.DownloadManager;
import cn.seltetia.model.tagDownTaskDetailInfo;
import cn.seltetia.utils.ActivityUtils;
import cn.seltetia.utils.Prefs;
import cn.seltetia.utils.RootUtils;
import cn.seltetia.view.MessageDialog;
import cn.seltetia.view.ViewAppinfor;
import cn.seltetia.view.ViewTitle;
import com.brasarel.event.EventBus;
import com.brasarel.event.MessageListener;
import com.brasarel.loader.DownloadListener;
import com.brasarel.loader.ImageLoader;
import com.brasarel.loader.ImageRequest;
import com.brasarel.net.HttpClient;
import com.brasarel.net.RequestEncryptor;
import com.brasarel.util.DisplayUtils;
import com.brasarel.util.Logger;
import com.brasarel.util.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class PlayTaskDetailActivity extends ZKBaseActivity implements Handler.Callback,
		MessageListener {
	/**
	 * Holds the last permille drawn in case 2 of handleMessage; starting at -1 makes the first
	 * progress message always redraw.
	 */
	private int lastProgress = -1;
	private ViewTitle titleBar;
	private ViewAppinfor appInfoView;
	TextView appNameText, goldText, stepTipText, actionButton,
			openButton;
	ImageView iconView;
	ProgressBar progressBar;
	private LinearLayout stepsLayout;
	Handler handler;
	String appId;
	tagDownTaskDetailInfo taskInfo;
	ScaleAnimation scaleInAnim, scaleOutAnim;
	private TranslateAnimation translateAnim;
	private boolean dialogShown;
	private TextView statusText;
	TextView extraTipText;
	ScrollView scrollView;
	RelativeLayout extraTipLayout;
	private String autoDown;
	AppTask downloader;
	DownloadListener downloadListener = new DownloadProgressListener(this);
	String packageName;
	RootThread rootThread;
	/**
	 * Unregistered in release only when receiverRegistered is true, so whoever registers it must
	 * also call markReceiverRegistered.
	 */
	BroadcastReceiver installReceiver = new InstallReceiver(this);
	int countdown, timerState;
	/**
	 * Set by event 12 and cleared only in onTaskAppStopped, so a stop event is handled only after
	 * a matching start.
	 */
	boolean isTaskRunning;
	Timer timer;
	String extraData;
	boolean receiverRegistered;

	@Override
	protected final void initViews() {
		// autoDown "1" makes autoStartDownload click the action button once, as soon as the download
		// button becomes ready.
		if (getIntent() != null) {
			appId = getIntent().getStringExtra("appId");
			autoDown = getIntent().getStringExtra("autoDown");
		}
		// The Handler is bound to the looper of the calling thread and is handed to the downloader
		// in showTaskDetail, so download state messages reach handleMessage on that thread.
		handler = new Handler(this);
	}

	@Override
	protected final void initData() {
		// The layout is set here rather than in initViews; every findViewById below depends on it.
		setContentView(R.layout.activity_playtaskdetail);
		// Registered here and unregistered in release; onEvent receives bus events from this point
		// on.
		EventBus.getInstance().register(this);
		titleBar = (ViewTitle) findViewById(R.id.view_title);
		titleBar.attachTitle(PlayTaskDetailActivity.this, "试玩任务详情");
		titleBar.setBackText("放弃");
		// A positive static colour from TaskListActivity is used as an RGB title background; zero
		// or negative falls back to the theme colour.
		if (TaskListActivity.titleBg > 0) {
			titleBar.setBackgroundRgb(TaskListActivity.titleBg);
		} else {
			titleBar.setBgColor(R.color.theme_main_color);
		}
		scrollView = (ScrollView) findViewById(R.id.step);
		// Kept invisible until showTaskDetail has data to show.
		scrollView.setVisibility(View.INVISIBLE);
		extraTipLayout = (RelativeLayout) findViewById(R.id.extra_tip_layout);
		extraTipText = (TextView) findViewById(R.id.extra_tip);
		iconView = (ImageView) findViewById(R.id.playtaskdetail_gameface);
		appNameText = (TextView) findViewById(R.id.playtaskdetail_gamename);
		goldText = (TextView) findViewById(R.id.playtaskdetail_money);
		stepTipText = (TextView) findViewById(R.id.playtaskdetail_steptext);
		actionButton = (TextView) findViewById(R.id.playtaskdetail_addbutton);
		openButton = (TextView) findViewById(R.id.playtaskdetail_openbutton);
		statusText = (TextView) findViewById(R.id.playtaskdetail_savetext);
		progressBar = (ProgressBar) findViewById(R.id.playtaskdetail_ProgressBar);
		stepsLayout = (LinearLayout) findViewById(R.id.playtaskdetail_stepslayout);
		// On screens 480 px wide or narrower, setPadding(left, top, right, bottom) gets 25dp
		// sides, 0 top and 10dp bottom.
		if (AppConfig.screenWidth <= 480) {
			int h = 0, t = DisplayUtils.dip2px(getApplicationContext(), 25);
			int l = DisplayUtils.dip2px(getApplicationContext(), 10);
			stepsLayout.setPadding(t, h, t, l);
		}
		scaleInAnim = (ScaleAnimation) AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.open_button_scale_in);
		scaleOutAnim = (ScaleAnimation) AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.open_button_scale_out);
		scaleInAnim.setAnimationListener(new EnterAnimListener(this));
		scaleOutAnim.setAnimationListener(new ExitAnimListener(this));
		translateAnim = (TranslateAnimation) AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.view_save_animation);
	}

	@Override
	protected final void initListeners() {
		packageName = getPackageName();
		// On Lollipop and later, any earlier RootThread is stopped and interrupted before a fresh
		// one starts, so at most one runs per activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AppConfig.monitorMode = 2;
			if (rootThread != null) {
				rootThread.setRunning(false);
				rootThread.interrupt();
				rootThread = null;
			}
			rootThread = new RootThread(this);
			rootThread.setRunning(true);
			rootThread.start();
		}
		showMessage("xianshi/info", 1);

		// The body carries the task id under IDTask and is encrypted by RequestEncryptor before
		// posting.
		Map<String, String> params = new HashMap<String, String>();
		params.put("IDTask", appId);
		HttpClient.getInstance();
		HttpClient.post(this, "https://api.taskapp.example/api/app/v1/xianshi/info",
				RequestEncryptor.encrypt(params, "YOUR_ENCRYPTION_KEY"),
				new XianshiInfoCallback(this, this));
	}

	/**
	 * An extra tip is shown as HTML only when non-empty; otherwise its whole layout is hidden. The
	 * handler is set before refresh, so whatever refresh reports can reach handleMessage.
	 */
	void showTaskDetail(tagDownTaskDetailInfo info) {
		taskInfo = info;
		scrollView.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(taskInfo.extraTaskTip)) {
			extraTipText.setText(Html.fromHtml(taskInfo.extraTaskTip));
		} else {
			extraTipLayout.setVisibility(View.GONE);
		}
		ImageLoader.getInstance().load(new ImageRequest(taskInfo.Logo, 1, 0, 0),
				downloadListener);
		appNameText.setText(String.format(
				getResources().getString(R.string.task_app_name_format),
				taskInfo.AppName));
		goldText.setText(taskInfo.Gold);
		stepTipText.setText(Html.fromHtml(taskInfo.stepTips));
		DownloadManager.getInstance();
		DownloadManager.registerTask(taskInfo.IDTask, taskInfo.AppName,
				taskInfo.CredentialID);
		downloader = DownloadManager.getInstance().createTask(taskInfo.IDTask,
				taskInfo.CredentialID, taskInfo.UrlDownload, 1);
		downloader.attach(this);
		downloader.setHandler(handler);
		downloader.refresh();
		// One listener serves both buttons; handleMessage stores the current state code in the
		// action button's tag.
		TaskButtonClickListener clickListener = new TaskButtonClickListener(this);
		openButton.setOnClickListener(clickListener);
		actionButton.setOnClickListener(clickListener);
	}

	void checkRootTip() {
		boolean showRootGet = RootUtils.shouldShowRootGet();
		Logger.debug("tag", "isShowRootGet==" + showRootGet);
		if (showRootGet) {
			MessageDialog dialog = new MessageDialog(this);
			dialog.init(1, new RootDialogListener(this, dialog));
			dialog.setRootStyle();
			dialog.showDialog();
		}
	}

	/**
	 * An existing record for the task leads to the store being cleared before the new record is
	 * saved. For example, an old type 1, state 0 record with elapsed 40 gives a new record with
	 * elapsed 40; if the old state was 1, elapsed restarts at 0.
	 */
	void saveTaskRecord() {
		TaskRecord oldRecord = TaskRecordStore.getInstance().findTask(taskInfo.IDTask);
		int elapsed;
		if (oldRecord != null) {
			// carry over progress only from an unfinished trial of the same task
			elapsed = oldRecord.taskId.equals(taskInfo.IDTask) && oldRecord.type == 1
					&& oldRecord.state == 0 ? oldRecord.elapsed : 0;
			TaskRecordStore.getInstance().clear();
		} else {
			elapsed = 0;
		}
		TaskRecord record = new TaskRecord();
		record.taskId = taskInfo.IDTask;
		record.elapsed = elapsed;
		record.appName = taskInfo.AppName;
		record.gold = taskInfo.Gold;
		record.type = 1;
		record.startTime = System.currentTimeMillis();
		record.requestTime = taskInfo.RequestTime;
		record.credentialId = taskInfo.CredentialID;
		// State 0 marks the new record unfinished, which is the same condition the carry-over
		// check above accepts.
		record.state = 0;
		TaskRecordStore.getInstance().save(record);
	}

	// true if some running process does not belong to this app
	boolean hasOtherProcess() {
		boolean found = false;
		List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
				.getRunningAppProcesses();
		// A null or empty process list yields false.
		if (processes != null && processes.size() > 0) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				// This is a substring test, so a process named after the package plus a suffix
				// such as ":remote" still counts as this app.
				if (!info.processName.contains(packageName)) {
					found = true;
				}
			}
		}
		return found;
	}

	void markReceiverRegistered() {
		receiverRegistered = true;
	}

	void showGiveUpDialog() {
		// Event 6 with the task id is posted before the dialog appears, whatever the user then
		// chooses.
		EventBus.getInstance().post(6, 1, appId);
		MessageDialog dialog = new MessageDialog(this);
		dialog.init(2, new GiveUpDialogListener(this, dialog));
		dialog.setGiveUpStyle();
		dialog.showDialog();
	}

	/**
	 * Detaching the handler stops later download messages from reaching this activity. The
	 * receiver flag guards unregisterReceiver, which throws IllegalArgumentException for a
	 * receiver that is not registered. Unlike initListeners, the root thread is only flagged to
	 * stop here, not interrupted.
	 */
	void release() {
		if (timer != null) {
			countdown = 3;
			timer.cancel();
		}
		EventBus.getInstance().unregister(this);
		DownloadManager.getInstance();
		DownloadManager.releaseTask(appId);
		if (downloader != null) {
			downloader.setHandler(null);
			downloader.setActive(false);
		}
		if (taskInfo != null) {
			TaskRecordStore.getInstance().stopTask(taskInfo.IDTask,
					taskInfo.CredentialID);
		}
		if (receiverRegistered) {
			unregisterReceiver(installReceiver);
		}
		if (rootThread != null) {
			rootThread.setRunning(false);
			rootThread = null;
		}
		ActivityUtils.finishActivity(this);
	}

	/**
	 * The downloader is detached first so no further state updates arrive while the request is
	 * pending; the request sends the id with type 1, and GiveUpCallback handles the reply.
	 */
	void giveUpTask() {
		if (downloader != null) {
			downloader.setHandler(null);
			downloader.setActive(false);
		}
		showMessage("giveup", 1);
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", appId);
		params.put("type", "1");
		HttpClient.getInstance();
		HttpClient.post(this, "https://api.taskapp.example/api/app/v1/giveup",
				RequestEncryptor.encrypt(params, "YOUR_ENCRYPTION_KEY"),
				new GiveUpCallback(this, this));
	}

	@Override
	public boolean handleMessage(Message msg) {
		// By their labels, codes 1 to 6 are download states: ready to download, downloading,
		// downloaded, installing, installed, and ready with a root result. Codes 10000 and 10001
		// are a root grant result and a request to check the running task.
		switch (msg.what) {
		case 1:
			actionButton.setText("下载");
			actionButton.setTag(msg.what);
			setActionButtonState(true);
			setOpenButtonState(false);
			autoStartDownload();
			break;
		case 2:
			// For example, arg1 5242880 and arg2 10485760 give 500 and the label shows
			// 5.0MB/10.0MB. When arg2 is not positive, only the plain downloading label is shown.
			int percent = toPermille(msg.arg1, msg.arg2);
			if (lastProgress != percent) {
				actionButton.setText(msg.arg2 > 0 ? "下载中"
						+ " "
						+ String.format("%.1f", (float) msg.arg1 / 1024 / 1024)
						+ "MB/"
						+ String.format("%.1f", (float) msg.arg2 / 1024 / 1024)
						+ "MB" : "下载中");
				lastProgress = percent;
				progressBar.setProgress(percent);
			}
			actionButton.setTag(msg.what);
			break;
		case 3:
			progressBar.setVisibility(View.INVISIBLE);
			actionButton.setText("安装");
			actionButton.setTag(msg.what);
			setActionButtonState(true);
			setOpenButtonState(false);
			// The download entry is removed once a state past downloading is reached, here and in
			// cases 4 and 5.
			DownloadManager.getInstance().removeDownload(taskInfo.IDTask);
			break;
		case 4:
			progressBar.setVisibility(View.INVISIBLE);
			actionButton.setText("安装中");
			actionButton.setClickable(false);
			actionButton
					.setBackgroundResource(R.drawable.corner_green_normal);
			// Installing stores tag 3 rather than 4, so a later reader of the tag sees it as
			// downloaded.
			actionButton.setTag(3);
			setOpenButtonState(false);
			DownloadManager.getInstance().removeDownload(taskInfo.IDTask);
			break;
		case 5:
			progressBar.setVisibility(View.INVISIBLE);
			actionButton.setText("已安装");
			setActionButtonState(false);
			setOpenButtonState(true);
			DownloadManager.getInstance().removeDownload(taskInfo.IDTask);
			break;
		case 6:
			actionButton.setText("下载");
			progressBar.setProgress(toPermille(msg.arg1, msg.arg2));
			actionButton.setTag(msg.what);
			setActionButtonState(true);
			setOpenButtonState(false);
			try {
				// msg.obj must be a Boolean; a null or another type throws, the exception is
				// swallowed, and neither the root request nor the auto-start runs.
				boolean hasRoot = (Boolean) msg.obj;
				if (hasRoot) {
					RootUtils.requestRoot(PlayTaskDetailActivity.this);
				} else {
					autoStartDownload();
				}
			} catch (Exception e) {
			}
			break;
		case 10000:
			// Only a grant (arg1 of 1) is saved; a refusal leaves any stored value unchanged.
			boolean granted = msg.arg1 == 1;
			if (granted) {
				Prefs.getInstance().putBoolean("hasGetRoot", true);
			}
			break;
		case 10001:
			checkRunningTask();
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well, which does nothing for
		// a plain Handler.
		return false;
	}

	// progress in tenths of a percent
	private static int toPermille(int i, int j) {
		// For example, i = 1 and j = 3 give 333.
		return (int) ((i * 1.0) / j * 1000);
	}

	/**
	 * Passing false only greys the background; unlike setActionButtonState, it does not make the
	 * button unclickable.
	 */
	private void setOpenButtonState(boolean clickable) {
		if (clickable) {
			openButton.setBackgroundResource(R.drawable.corner_green_normal);
			openButton.setClickable(true);
		} else {
			openButton.setBackgroundResource(R.drawable.corner_lightgrey_active);
		}
	}

	private void setActionButtonState(boolean clickable) {
		if (clickable) {
			actionButton.setBackgroundResource(R.drawable.corner_green_normal);
			actionButton.setClickable(true);
		} else {
			actionButton
					.setBackgroundResource(R.drawable.corner_lightgrey_active);
			actionButton.setClickable(false);
		}
	}

	/**
	 * Reached from the back key. downloader is set only after showTaskDetail has run; until then
	 * the exit dialog shows not installed. State 2 marks the exit dialog as installed.
	 */
	@Override
	public final void closePage() {
		MessageDialog dialog = new MessageDialog(PlayTaskDetailActivity.this);
		dialog.init(1, new ExitDialogListener(this, dialog));
		if (downloader != null && downloader.getState() == 2) {
			dialog.setInstalled(true);
		} else {
			dialog.setInstalled(false);
		}
		dialog.showDialog();
	}

	@Override
	public final void refresh() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug("tag", "PlayTaskDetailActivity onResume()");
		// Refreshing on every resume lets the buttons reflect an install or download change that
		// happened while the screen was away.
		if (downloader != null) {
			downloader.refresh();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.debug("tag", "PlayTaskDetailActivity onRestart()");
		checkRunningTask();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back is always consumed: it hides a visible app info view, and otherwise opens the exit
		// dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (appInfoView != null && appInfoView.isVisibleNow()) {
				appInfoView.setMiss();
			} else {
				closePage();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public final void monitorThisApp() {
		AppConfig.monitorMode = 2;
		AppConfig.monitorPackage = packageName;
	}

	/**
	 * dialogShown limits the resume dialog to once per activity. A missing record returns
	 * silently; state 1 opens the dialog, labelled by type 1 (trial) or 2 (sign-in); any other
	 * state only shows a toast.
	 */
	private synchronized void checkRunningTask() {
		if (!dialogShown && !TextUtils.isEmpty(appId)) {
			TaskRecord record = TaskRecordStore.getInstance().findTask(appId);
			if (record == null)
				return;
			if (record.state == 1) {
				MessageDialog dialog = new MessageDialog(
						PlayTaskDetailActivity.this);
				dialog.init(10,
						new ResumeDialogListener(this, dialog));
				String category = "";
				if (record.type == 1) {
					category = "试玩";
				} else if (record.type == 2) {
					category = "签到";
				}
				dialog.setTaskInfo(category, record.appName, record.gold);
				dialog.showDialog();
				dialogShown = true;
			} else {
				Logger.debug("tag", "show toast");
				ToastUtils
						.getInstance()
						.show("任务正在进行中，请点击“试玩应用”继续完成！",
								1);
			}
		}
	}

	private void autoStartDownload() {
		// One-shot: autoDown is set to "0" before the click, so later ready messages do not click
		// again.
		if (!TextUtils.isEmpty(autoDown) && autoDown.equals("1")) {
			autoDown = "0";
			actionButton.performClick();
		}
	}

	@Override
	public final void onEvent(int what, int arg1, Object obj) {
		// Event 2 with arg1 1 triggers the running-task check; events 12 and 13 carry a package
		// name in obj.
		if (what == 2) {
			if (arg1 == 1) {
				checkRunningTask();
			}
		} else if (12 == what) {
			String packageName = obj.toString();
			Logger.debug("tag", "packageName===" + packageName
					+ ",data.CredentialID==" + taskInfo.CredentialID);
			if (packageName.equals(taskInfo.CredentialID)) {
				isTaskRunning = true;
				actionButton.setBackgroundResource(R.drawable.corner_lightgrey_active);
				actionButton.setClickable(false);
				int scrollHeight = ((LinearLayout) findViewById(R.id.scroll_content))
						.getHeight();
				int scrollViewHeight = scrollView.getHeight();
				// For example, content 1500 px high in a 1000 px view scrolls to 500, bringing the
				// bottom into view.
				if (scrollHeight > scrollViewHeight) {
					scrollView.scrollTo(0, scrollHeight -scrollViewHeight);
				}
				openButton.setBackgroundResource(R.drawable.corner_green_normal);
				openButton.setClickable(true);
				statusText.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.view_save_icon_ok, 0, 0, 0);
				statusText.setTextColor(getResources().getColor(
						R.color.custom_color_6));
				statusText.setText(R.string.task_running_tip);
				openButton.startAnimation(scaleInAnim);
				statusText.startAnimation(translateAnim);
				timer = new Timer();
				// CountdownTask first runs after 500 ms and then every second until the timer is
				// cancelled.
				timer.schedule(new CountdownTask(this), 500, 1000);
			}
		} else if (13 == what) {
			onTaskAppStopped(obj.toString());
		}
	}

	final void onTaskAppStopped(String packageName) {
		if (isTaskRunning) {
			// Only a stop of the same package that started the task resets the status and stops
			// both animations.
			if (packageName.equals(taskInfo.CredentialID)) {
				isTaskRunning = false;
				statusText.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.view_save_icon_cancel, 0, 0, 0);
				statusText.setText(R.string.task_not_save);
				statusText.setTextColor(getResources().getColor(R.color.red));
				openButton.clearAnimation();// 去除动画
				statusText.clearAnimation();// 去除动画
			}
		}
	}
}

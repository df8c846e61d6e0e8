/*
 * Shows the details of one sign-in task and drives its download and install buttons. initViews
 * reads the intent extras and creates the Handler. initData inflates and binds the views and
 * registers on the event bus. initListeners starts a polling thread on API 21 and up and posts the
 * detail request. showTaskDetail fills the screen from a tagSignTaskDetailInfo and binds an
 * AppTask whose Handler messages reach handleMessage, which turns each download state into button
 * text and clickability. The static helpers take the activity as a parameter so that the listener
 * and callback classes can reach its fields. Teardown in releaseAndFinish and onDestroy stops the
 * poll thread and unregisters from the event bus.
 */
package cn.seltetia.ui;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.seltetia.R;
import cn.seltetia.base.ZKBaseActivity;
import cn.seltetia.config.AppConfig;
import cn.seltetia.download.AppTask;
import cn.seltetia.download.DownloadManager;
import cn.seltetia.dotask.TaskRecord;
import cn.seltetia.dotask.TaskRecordStore;
import cn.seltetia.model.tagSignTaskDetailInfo;
import cn.seltetia.utils.ActivityUtils;
import cn.seltetia.utils.Prefs;
import cn.seltetia.utils.RootUtils;
import cn.seltetia.view.MessageDialog;
import cn.seltetia.view.ViewAppinfor;
import cn.seltetia.view.ViewSignItem;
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

/**
 * Receives Handler messages through handleMessage and event-bus events through onEvent; both can
 * lead to checkRunningTask.
 */
public class SignTaskInforActivity extends ZKBaseActivity implements Handler.Callback, MessageListener {
	ProgressBar progressBar;
	TextView appNameView, goldView, finishStepView;
	String appId;
	ImageView appIconView;
	TextView actionButton, secondaryButton;
	LinearLayout signItemsLayout;
	private LinearLayout contentLayout;
	ScrollView contentScrollView;
	RelativeLayout moreItemsLayout;
	/**
	 * Index of the last sign step whose State is 1; it stays 0 when no step has that state.
	 */
	int currentSignStep;
	tagSignTaskDetailInfo taskDetail;
	/**
	 * A value of "1" asks for one automatic click on the action button; autoStartDownload sets it
	 * to "0" so the click happens only once.
	 */
	private String autoDown;
	
	/**
	 * Set only by markReceiverRegistered; releaseAndFinish unregisters finishReceiver only when
	 * this is true, because Android throws on unregistering a receiver that was never registered.
	 */
	boolean receiverRegistered;
	AppTask downloadTask;
	ProgressPollThread pollThread;
	/**
	 * packageName is filled in initListeners, so hasOtherProcess and monitorThisApp must not run
	 * before it.
	 */
	String packageName,pendingValue;
	
	private ViewAppinfor appInfoView;
	/**
	 * Last permille value drawn; starting at -1 makes the first progress message always redraw.
	 */
	private int lastProgress=-1;
	/**
	 * Once the task result dialog has been shown, checkRunningTask returns at once.
	 */
	private boolean dialogShown;
	private ViewTitle titleView;
	Handler handler;
	/** Progress in tenths of a percent (0..1000). */
	private static int toPermille(int completeLength, int totalLength) {
		// Multiplying by 1.0 makes the division floating-point so small ratios don't truncate to
		// 0; for example 512 of 2048 gives 0.25 * 1000 = 250.
		return (int)(completeLength*1.0/totalLength*1000);
	}
	
	static void showTaskDetail(SignTaskInforActivity activity, tagSignTaskDetailInfo detail) {
		activity.taskDetail = detail;
		activity.contentScrollView.setVisibility(View.VISIBLE);
		// The logo loads asynchronously and reaches iconCallback.
		TaskScheduler.getInstance().submit(new DownloadRequest(activity.taskDetail.Logo, 1, 0, 0), activity.iconCallback);
		activity.appNameView.setText(String.format(activity.getResources().getString(2131034204), activity.taskDetail.AppName));
		activity.goldView.setText(activity.taskDetail.Gold);
		if (TextUtils.isEmpty(activity.taskDetail.finishStep)) {
			activity.finishStepView.setText("数据错误");
		} else {
			activity.finishStepView.setText(Html.fromHtml(activity.taskDetail.finishStep));
		}
		DownloadManager.getInstance().saveTaskInfo(activity.taskDetail.IDTask, activity.taskDetail.AppName, activity.taskDetail.CredentialID);
		// The task gets the activity and the Handler before refreshState is called, so any state
		// it reports can reach handleMessage.
		activity.downloadTask = DownloadManager.getInstance().createTask(activity.taskDetail.IDTask, activity.taskDetail.CredentialID, activity.taskDetail.UrlDownload, 2);
		activity.downloadTask.bindActivity(activity);
		activity.downloadTask.setHandler(activity.handler);
		activity.downloadTask.refreshState();
		// One listener serves both buttons.
		ActionClickListener clickListener = new ActionClickListener(activity);
		activity.secondaryButton.setOnClickListener(clickListener);
		activity.actionButton.setOnClickListener(clickListener);
		activity.signItemsLayout.removeAllViews();
		// A null or empty SignDetail skips to hiding the list at the end. For states [1,1,0,0],
		// currentSignStep becomes 1 and all four items are shown.
		if (activity.taskDetail.SignDetail != null && activity.taskDetail.SignDetail.size() > 0) {
			int size = activity.taskDetail.SignDetail.size();
			for (int i = 0; i < size; i++) {
				if (activity.taskDetail.SignDetail.get(i).State == 1) {
					activity.currentSignStep = i;
				}
			}
			// from the third step on, only the previous step and the rest are shown until "more" is clicked
			if (activity.currentSignStep >= 2) {
				activity.moreItemsLayout.setVisibility(View.VISIBLE);
				activity.moreItemsLayout.setOnClickListener(new ShowMoreClickListener(activity));
				// With currentSignStep 3 and size 5, indices 2 to 4 are added here;
				// showEarlierSignItems later inserts 0 and 1 at the front.
				for (int i = activity.currentSignStep - 1; i < size; i++) {
					ViewSignItem item = new ViewSignItem(activity.getApplicationContext());
					// The second argument is true only for the final step.
					item.setData(activity.taskDetail.SignDetail.get(i), i == size - 1);
					activity.signItemsLayout.addView(item);
				}
				return;
			}
			for (int i = 0; i < size; i++) {
				ViewSignItem item = new ViewSignItem(activity.getApplicationContext());
				item.setData(activity.taskDetail.SignDetail.get(i), i == size - 1);
				activity.signItemsLayout.addView(item);
			}
			return;
		}
		activity.signItemsLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Background and clickability always change together, so a greyed button never takes clicks.
	 */
	private void setSecondaryButtonState(boolean enabled) {
		if (enabled) {
			secondaryButton.setBackgroundResource(2130837564);
			secondaryButton.setClickable(true);
		} else {
			secondaryButton.setBackgroundResource(2130837508);
			secondaryButton.setClickable(false);
		}
	}
	
	/**
	 * The root dialog appears only when RootUtils.shouldShowRootGet returns true.
	 */
	static void showRootDialog(SignTaskInforActivity activity) {
		boolean showRootGet = RootUtils.shouldShowRootGet();
		Logger.debug("tag", "isShowRootGet==" + showRootGet);
		if (showRootGet) {
			MessageDialog rootDialog = new MessageDialog(activity);
			rootDialog.setup(1, new RootDialogListener(activity, rootDialog));
			rootDialog.applyRootStyle();
			rootDialog.showDialog();
		}
	}
	
	private void setActionButtonState(boolean enabled) {
		if (enabled) {
			actionButton.setBackgroundResource(2130837564);
			actionButton.setClickable(true);
		} else {
			actionButton.setBackgroundResource(2130837508);
			actionButton.setClickable(false);
		}
	}
	
	/**
	 * Carries over the old progress only when the stored record is a sign task (type 2) in state
	 * 0: for example type 2, state 0, progress 3 keeps 3, while a type 1 record restarts at 0. Any
	 * existing record leads to clearRecords before the new record is saved.
	 */
	static void saveTaskRecord(SignTaskInforActivity activity) {
		TaskRecord oldRecord = TaskRecordStore.getInstance().getRecord(activity.taskDetail.IDTask);
		int progress;
		if (oldRecord != null) {
			progress = oldRecord.taskType == 2 && oldRecord.state == 0 ? oldRecord.progress : 0;
			TaskRecordStore.getInstance().clearRecords();
		} else {
			progress = 0;
		}
		TaskRecord record = new TaskRecord();
		record.taskId = activity.taskDetail.IDTask;
		record.progress = progress;
		record.appName = activity.taskDetail.AppName;
		record.gold = activity.taskDetail.Gold;
		record.taskType = 2;
		record.startTime = System.currentTimeMillis();
		record.requestTime = activity.taskDetail.RequestTime;
		record.credentialId = activity.taskDetail.CredentialID;
		record.state = 0;
		TaskRecordStore.getInstance().saveRecord(record);
	}
	
	/**
	 * Returns true as soon as any running process name does not contain this app's package name; a
	 * null or empty list gives false.
	 */
	static boolean hasOtherProcess(SignTaskInforActivity activity) {
		boolean found = false;
		List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) activity.getSystemService("activity"))
				.getRunningAppProcesses();
		if (processes != null && processes.size() > 0) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (!info.processName.contains(activity.packageName)) {
					found = true;
				}
			}
		}
		return found;
	}
	
	static void markReceiverRegistered(SignTaskInforActivity activity) {
		activity.receiverRegistered = true;
	}
	
	/**
	 * The event (6, 2, appId) is posted before the finish dialog is shown.
	 */
	static void notifySignDone(SignTaskInforActivity activity) {
		EventBus.getInstance().post(6, 2, activity.appId);
		MessageDialog doneDialog = new MessageDialog(activity);
		doneDialog.setup(2, new SignDoneDialogListener(activity, doneDialog));
		doneDialog.applyFinishStyle();
		doneDialog.showDialog();
	}
	
	/**
	 * The Handler is detached before the task is deactivated so no further state messages reach
	 * the finishing activity. The task record, the receiver and the poll thread are then released
	 * in turn.
	 */
	static void releaseAndFinish(SignTaskInforActivity activity) {
		EventBus.getInstance().unregister(activity);
		DownloadManager.getInstance().removeTask(activity.appId);
		if (activity.downloadTask != null) {
			activity.downloadTask.setHandler(null);
			activity.downloadTask.setActive(false);
		}
		if (activity.taskDetail != null) {
			TaskRecordStore.getInstance().removeRecord(activity.taskDetail.IDTask, activity.taskDetail.CredentialID);
		}
		if (activity.receiverRegistered) {
			activity.unregisterReceiver(activity.finishReceiver);
		}
		if (activity.pollThread != null) {
			activity.pollThread.setRunning(false);
			activity.pollThread = null;
		}
		ActivityUtils.finishActivity(activity);
	}
	
	/**
	 * Inserts items 0 to currentSignStep-2, each at its own index, so they come before the items
	 * showTaskDetail already added; with currentSignStep 3, items 0 and 1 go to positions 0 and 1.
	 */
	static void showEarlierSignItems(SignTaskInforActivity activity) {
		activity.moreItemsLayout.setVisibility(View.GONE);
		for (int i = 0; i < activity.currentSignStep - 1; i++) {
			ViewSignItem item = new ViewSignItem(activity.getApplicationContext());
			item.setData(activity.taskDetail.SignDetail.get(i), false);
			activity.signItemsLayout.addView(item, i);
		}
	}
	
	/**
	 * Detaches the download task first, then posts the give-up request with the task id and type
	 * "2"; GiveUpCallback handles the reply.
	 */
	static void giveUpTask(SignTaskInforActivity activity) {
		if (activity.downloadTask != null) {
			activity.downloadTask.setHandler(null);
			activity.downloadTask.setActive(false);
		}
		activity.showMessage("giveup", 1);
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", activity.appId);
		params.put("type", "2");
		HttpClient httpClient=HttpClient.getInstance();
		httpClient.post(activity, "http://api.taskapp.example/api/v1/giveup", RequestEncryptor.encrypt(params, "YOUR_ENCRYPTION_KEY"), new GiveUpCallback(activity, activity));
	}
	
	@Override
	protected final void initViews() {
		// get data
		if (getIntent() != null) {
			appId = getIntent().getStringExtra("appId");
			autoDown=getIntent().getStringExtra("autoDown");
		}
		// Passing this as the callback routes every message sent to this Handler into
		// handleMessage.
		handler=new Handler(this);

	}

	@Override
	public final void onEvent(int type, int arg1, Object obj) {
		// Only type 2 with arg1 2 is acted on; all other events are ignored.
		if (type==2) {
			if (arg1==2) {
				checkRunningTask();
			}
		}
	}

	@Override
	protected final void initData() {
		setContentView(2130903052);
		EventBus.getInstance().register(this);
		// initialize views
		titleView=(ViewTitle) findViewById(R.id.title);
		titleView.attachTitle(this, "签到任务详情");
		titleView.setBackText("放弃");
		// A positive TaskListActivity.titleBg overrides the default title color.
		if (TaskListActivity.titleBg>0) {
			titleView.setBackgroundRgb(TaskListActivity.titleBg);
		}else {
			titleView.setBgColor(2131099648);
		}
		contentScrollView = (ScrollView) findViewById(R.id.content_scroll_view);
		// Kept invisible until showTaskDetail has data to show.
		contentScrollView.setVisibility(View.INVISIBLE);
		appIconView = (ImageView) findViewById(R.id.icon_img);
		appNameView = (TextView) findViewById(R.id.name_txt);
		goldView = (TextView) findViewById(R.id.gold_txt);
		finishStepView = (TextView) findViewById(R.id.finish_txt);
		actionButton = (TextView) findViewById(R.id.action_btn);
		secondaryButton = (TextView) findViewById(R.id.secondary_btn);
		progressBar = (ProgressBar) findViewById(R.id.loading_prg);
		signItemsLayout = (LinearLayout) findViewById(R.id.sign_items_layout);
		contentLayout = (LinearLayout) findViewById(R.id.content_layout);
		// Screens 480 wide or narrower get 25dp side padding.
		if (AppConfig.screenWidth<=480) {
			int paddingPx=DisplayUtils.dip2px(getApplicationContext(), 25.0F);
			contentLayout.setPadding(paddingPx, 0, paddingPx, 0);
		}
		moreItemsLayout = (RelativeLayout) findViewById(R.id.more_items_layout);
		moreItemsLayout.setVisibility(View.GONE);
		
	}

	/**
	 * Created when the activity is constructed, so it exists before showTaskDetail submits the
	 * icon request.
	 */
	DownloadListener iconCallback = new IconLoadCallback(this);

	@Override
	protected final void initListeners() {
		packageName = getPackageName();
		
		// On API 21 and up, any existing poll thread is stopped and interrupted before a new one
		// starts, so only one runs at a time.
		if (Build.VERSION.SDK_INT >= 21) {
			AppConfig.monitorMode=2;
			if (pollThread!=null) {
				pollThread.setRunning(false);
				pollThread.interrupt();
				pollThread=null;
			}
			pollThread=new ProgressPollThread(this);
			pollThread.setRunning(true);
			pollThread.start();
		}
		showMessage("shendu/info", 1);
		Map<String, String> params = new HashMap<String, String>();
		params.put("IDTask", appId);
		HttpClient httpClient=HttpClient.getInstance();
		// Asks for the task detail by IDTask equal to appId; DetailCallback receives the reply.
		httpClient.post(this, "http://api.taskapp.example/api/v1/shendu/info", RequestEncryptor.encrypt(params, "YOUR_ENCRYPTION_KEY"), new DetailCallback(this, this));
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			actionButton.setText("下载");
			actionButton.setTag(msg.what);
			setActionButtonState(true);
			setSecondaryButtonState(false);
			autoStartDownload();
			break;
		case 2:
			// For example, arg1 5242880 and arg2 10485760 give rate 500 and the text "下载中
			// 5.0MB/10.0MB". The text and bar are redrawn only when the rate changes, and an arg2
			// of 0 drops the size suffix.
			int rate=toPermille(msg.arg1, msg.arg2);
			if (lastProgress!=rate) {
				actionButton.setText("下载中" + (msg.arg2>0?(" " + String.format("%.1f", msg.arg1/1024f/1024f) 
						+ "MB" + "/" + String.format("%.1f", msg.arg2/1024f/1024f) + "MB"):""));
				lastProgress=rate;
				progressBar.setProgress(rate);
			}
			actionButton.setTag(msg.what);
			break;
		case 3:
			progressBar.setVisibility(View.INVISIBLE);
			actionButton.setText("安装");
			actionButton.setTag(msg.what);
			setActionButtonState(true);
			setSecondaryButtonState(false);
			DownloadManager.getInstance().markDownloaded(taskDetail.IDTask);
			break;
		case 4:
			progressBar.setVisibility(View.INVISIBLE);
			actionButton.setText("安装中");
			actionButton.setClickable(false);
			actionButton.setBackgroundResource(2130837564);
			setSecondaryButtonState(false);
			// The tag is set to 3, the downloaded code, even though this case is 4.
			actionButton.setTag(3);
			DownloadManager.getInstance().markDownloaded(taskDetail.IDTask);
			break;
		case 5:
			progressBar.setVisibility(View.INVISIBLE);
			actionButton.setText("已安装");
			setActionButtonState(false);
			setSecondaryButtonState(true);
			DownloadManager.getInstance().markDownloaded(taskDetail.IDTask);
			break;
		case 6:
			actionButton.setText("下载");
			progressBar.setProgress(toPermille(msg.arg1, msg.arg2));
			actionButton.setTag(msg.what);
			setActionButtonState(true);
			setSecondaryButtonState(false);
			try {
				// obj must be a Boolean: true asks for root, false tries the one-time automatic
				// download; any exception here is swallowed.
				if ((boolean) msg.obj) {
					RootUtils.requestRoot(this);
				}else {
					autoStartDownload();					
				}
			} catch (Exception e) {
			}
			break;
		case 10000:
			// arg1 equal to 1 means root was granted, which is remembered under "hasGetRoot".
			boolean isRoot=msg.arg1==1;
			if (isRoot) {
				Prefs.getInstance().putBoolean("hasGetRoot", true);
			}
			break;
		case 10001:
			checkRunningTask();
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	@Override
	public final void refresh() {
		
	}

	@Override
	public final void closePage() {
		final MessageDialog cancelDialog=new MessageDialog(this);
		cancelDialog.setup(1, new GiveUpDialogListener(this, cancelDialog));
		if (downloadTask!=null && downloadTask.getState()==2) {
			cancelDialog.setDownloading(true);
		}else {
			cancelDialog.setDownloading(false);
		}
		cancelDialog.showDialog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first dismisses a visible appInfoView; otherwise it opens the give-up dialog. The
		// key is always consumed.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			if (appInfoView!=null&&appInfoView.isVisibleNow()) {
				appInfoView.setMiss();
				return true;
			}
			closePage();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	BroadcastReceiver finishReceiver = new FinishReceiver(this);

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.debug("tag", "SignTaskInforActivity onRestart()");
		// Coming back to the activity checks whether the task has finished or is still running.
		checkRunningTask();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (downloadTask!=null) {
			// Updates the buttons for any change to the download while the activity was paused.
			downloadTask.refreshState();
		}
	}
	
	/**
	 * Writes global monitor settings that point at this app's own package.
	 */
	public final void monitorThisApp(){
		AppConfig.monitorMode=2;
		AppConfig.monitorPackage=packageName;
	}
	
	
	/**
	 * Synchronized because onEvent, handleMessage and onRestart all call it. No record means
	 * nothing happens; state 1 shows the result dialog once; any other state shows a toast.
	 */
	private synchronized void checkRunningTask() {
		if (dialogShown || TextUtils.isEmpty(appId))
			return;
		TaskRecord rc = TaskRecordStore.getInstance().getRecord(appId);
		if (rc!=null) {
			if (rc.state==1) {
				final MessageDialog failDialog=new MessageDialog(this);
				failDialog.setup(10, new TaskResultDialogListener(this, failDialog));
				String tips="";
				// Types 1 and 2 get a label; any other type gets an empty one.
				if (rc.taskType==1) {
					tips="试玩";
				} else if(rc.taskType==2) {
					tips="签到";
				}
				failDialog.setTaskInfo(tips,rc.appName,rc.gold);
				failDialog.showDialog();
				dialogShown = true;
			}else {
				ToastUtils.getInstance().show("任务正在进行中，请点击“签到应用”继续完成！", 1);
			}
		}
	
	}
	
	private void autoStartDownload(){
		// An autoDown of "1" triggers exactly one click on the action button.
		if ( !TextUtils.isEmpty(autoDown) && autoDown.equals("1")) {
			autoDown="0";
			actionButton.performClick();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Repeats the unregistration and thread stop from releaseAndFinish, so both exit paths
		// release them.
		EventBus.getInstance().unregister(this);
		if (pollThread != null) {
			pollThread.setRunning(false);
			pollThread = null;
		}
	}
	
}

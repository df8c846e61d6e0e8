package cn.seltetia.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import cn.seltetia.R;
import cn.seltetia.base.ZKApplication;
import cn.seltetia.base.ZKBaseActivity;
import cn.seltetia.config.AppConfig;
import cn.seltetia.dotask.AlarmReceiver;
import cn.seltetia.dotask.AppInstallReceiver;
import cn.seltetia.dotask.TaskRecordStore;
import cn.seltetia.dotask.TaskResult;
import cn.seltetia.dotask.TaskResultDao;
import cn.seltetia.download.DownloadManager;
import cn.seltetia.model.tagPushData;
import cn.seltetia.utils.ActivityUtils;
import cn.seltetia.utils.JsonUtils;
import cn.seltetia.utils.PackageUtils;
import cn.seltetia.utils.Prefs;
import cn.seltetia.utils.StorageUtils;
import cn.seltetia.utils.VersionChecker;
import cn.seltetia.utils.WelcomeUtils;
import cn.seltetia.view.MessageDialog;
import cn.seltetia.view.ViewWeb;

import com.brasarel.event.EventBus;
import com.brasarel.event.MessageListener;
import com.brasarel.util.DisplayUtils;
import com.brasarel.util.Logger;
import com.brasarel.util.ScreenUtils;
import com.brasarel.util.StorageConfig;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.CookieManager;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen: a welcome image covers the web view until startup finishes. EventBus events arrive
 * in onEvent, and startup steps posted to the main-thread handler arrive in handleMessage.
 */
public class MainActivityNew extends ZKBaseActivity implements Handler.Callback, MessageListener {
  private static final int PERMISSION_REQUEST_CODE_SAVE_STORAGE_SUCCESS = 101;
  ImageView welcomeView;
  private ViewWeb webView;
  private ImageView loadingImage;
  private VersionChecker versionChecker;
  Handler handler;
  private boolean needWebRefresh;
  private AppInstallReceiver installReceiver;
  private AnimationDrawable loadingAnimation;
  /** 启动 Intent 中携带的推送数据 **/
  tagPushData pendingPushData;
  int pendingRequest = -1;
  IWXAPI wxApi2;

  /** 解析用户的push配置 **/
  private static tagPushData parsePushMessage(Intent intent) {
    // The push arrives as a serialized MiPushMessage under "key_message". A missing extra, or
    // content that is not a JSON object, yields null.
    Serializable localO = intent.getSerializableExtra("key_message");
    if (localO != null) {
      // Any other Serializable stored under this key would throw ClassCastException here.
      MiPushMessage message = (MiPushMessage) localO;
      String content = message.getContent();
      try {
        JSONObject localTemp = new JSONObject(content);
        Logger.debug("tag", "push content==" + content);
        return JsonUtils.parse(localTemp, tagPushData.class);
      } catch (JSONException e1) {
        e1.printStackTrace();
      }
    }
    return null;
  }

  static void markAsEmulator(MainActivityNew activity) {
    activity.isEmulator = true;
  }

  /** 逐条弹出已完成任务的提示 */
  static void showTaskResultDialogs(MainActivityNew activity) {
    // Each stored result is recorded in TaskRecordStore and then gets its own dialog, so n results
    // open n stacked dialogs. An empty list shows nothing.
    ArrayList<TaskResult> results = new TaskResultDao(activity.getApplicationContext()).loadAll();
    if (results.size() > 0) {
      for (TaskResult result : results) {
        TaskRecordStore.getInstance().updateTask(result.taskId, result.packageName);
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setButtons(10, new TaskResultDialogListener(activity, dialog));
        // Result types other than 1 and 2 are shown with an empty type name.
        String typeName = "";
        if (result.type == 1) {
          typeName = "试玩";
        } else if (result.type == 2) {
          typeName = "签到";
        }
        dialog.setTaskResult(typeName, result.appName, result.reward);
        dialog.showDialog();
      }
    }
  }

  static void clearPendingPushData(MainActivityNew activity) {
    activity.pendingPushData = null;
  }

  /** 显示加载动画 */
  private void showSaveSuccess() {
    if (loadingImage != null) {
      loadingImage.setVisibility(View.VISIBLE);
      if (loadingAnimation != null) {
        loadingAnimation.start();
      }
    }
  }

  /** close loading view **/
  final void stopLoadingAnimation() {
    if (loadingImage != null) {
      loadingImage.setVisibility(View.GONE);
      if (loadingAnimation != null) {
        loadingAnimation.stop();
      }
    }
  }

  @Override
  protected final void initViews() {
    // 如果sd卡存在，则取外置存储作为主存储
    if (DisplayUtils.isSdCardMounted()) {
      String baseDir = Environment.getExternalStorageDirectory().getPath();
      baseDir += "/seltetia";
      File file = new File(baseDir);
      if (!file.exists() || !file.isDirectory()) {
        file.mkdirs();
      }
      StorageConfig.getInstance().put(StorageConfig.KEY_ROOT_DIR, baseDir);
    }
    // 向微信注册
    wxApi2 = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
    wxApi2.registerApp("YOUR_WECHAT_APP_ID");
  }

  @Override
  public final void onEvent(int eventId, int state, Object eventParam) {
    switch (eventId) {
      // 监听手机共享目录文件，尝试清除可能存在的文件记录
      case 10:
        AppConfig.loggedIn = false;
        CookieManager.getInstance().removeAllCookie();
        // 文件所在目录
        String[] tmpPath = {"DCIM/Camera", "Tencent", "TencentGame_do"};
        // 将要删除的文件名
        String[] tmpName = {".zk_ztengodok.cfg", "zk_k_miso_ka.cah", "zk_tencen_dsa.tid"};
        // 判断SD卡是否可写
        if (StorageUtils.isSdCardWritable()) {
          // 获取SD卡路径
          String baseDir = Environment.getExternalStorageDirectory().getPath();
          // The two arrays are paired by index, so file i is baseDir/tmpPath[i]/tmpName[i]. An
          // extra entry in either array is ignored.
          for (int i = 0; i < tmpPath.length && i < tmpName.length; i++) {
            File temp = new File(baseDir + File.separator + tmpPath[i] + File.separator + tmpName[i]);
            if (temp.exists()) {
              temp.delete();
            }
          } // end for
        }
        finishAll();
        onBackPressedHook();
        break;
      default:
        break;
    }
  }

  @Override
  public final void onVisibilityChanged(boolean visible) {
    super.onVisibilityChanged(visible);
    // The welcome image is only scheduled to hide while it is still showing; the delay comes from
    // WelcomeUtils.
    if (welcomeView.getVisibility() == View.VISIBLE) {
      long delay = WelcomeUtils.getDelay();
      Logger.debug("tag", "welcome delay time==" + delay);
      handler.postDelayed(new WelcomeDelayRunnable(this, visible), delay);
    }
  }

  @Override
  protected final void initData() {
    setContentView(R.layout.activity_main);
    webView = (ViewWeb) findViewById(R.id.view_webview);
    loadingImage = (ImageView) findViewById(R.id.image_splash_loading);
    welcomeView = (ImageView) findViewById(R.id.image_splash_bg);
    WelcomeUtils.showImage(welcomeView);
    handler = new Handler(this);
    // get the animationa drawable
    loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
  }

  BroadcastReceiver batteryReceiver = new BatteryReceiver(this);

  @Override
  protected final void initListeners() {
    // The startup task runs once after 1000 ms on the Timer's own thread, not on the main thread.
    new Timer().schedule(new StartupTimerTask(this), 1000);
    handler = new Handler(this);
    // 注册充电广播
    registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
  }

  @Override
  public final void onBackPressedHook() {
    super.onBackPressedHook();
    welcomeView.setVisibility(View.VISIBLE);
    showSaveSuccess();
    WelcomeUtils.showImage(welcomeView);
    new VersionChecker(this).check(PERMISSION_REQUEST_CODE_SAVE_STORAGE_SUCCESS);
  }

  @Override
  public final void resetRestartFlag() {
    super.resetRestartFlag();
    MiPushClient.registerPush(this.getApplicationContext(), "YOUR_MIPUSH_APP_ID",
            "YOUR_MIPUSH_APP_KEY");
    Logger.debug("MainActivityNew", "loginSuccess");
    TaskRecordStore.getInstance().init(this.getApplicationContext());
    DownloadManager.getInstance().init(this);
    EventBus.getInstance().register(this);
    // Posting order is not run order: wrap-up fires at 4 s and follow-up at 5 s.
    handler.postDelayed(new LoginStartupRunnable(this), 3000);
    // 延时发送版本更新请求
    if (AppConfig.serverConfig != null && AppConfig.serverConfig.updateInfo != null
            && AppConfig.serverConfig.updateInfo.updateType == 1) {
      // delayTime is in seconds, so 5 becomes 5000 ms. This only runs when updateType is 1.
      handler.postDelayed(new UpdateCheckRunnable(this),
              AppConfig.serverConfig.updateInfo.delayTime * 1000L);
    }
    // 注册应用安装广播接收器
    installReceiver = new AppInstallReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_PACKAGE_ADDED);
    filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
    // Package broadcasts carry a package: URI, so without this data scheme the filter would match
    // none of them.
    filter.addDataScheme("package");
    registerReceiver(installReceiver, filter);
    // 每 10 秒触发一次 AlarmReceiver
    Context context = getApplicationContext();
    AlarmManager manager = (AlarmManager) context
            .getSystemService(Context.ALARM_SERVICE);
    int alarmInterval = 10000;
    Intent pTmp = new Intent(context.getApplicationContext(),
            AlarmReceiver.class);
    // Request code 0 and the same receiver class let showSaveFailed rebuild an equal PendingIntent
    // and cancel this alarm.
    PendingIntent alarmIntent = PendingIntent.getBroadcast(
            context.getApplicationContext(), 0, pTmp, PendingIntent.FLAG_UPDATE_CURRENT);
    // RTC does not wake the device. The first broadcast fires 10 s from now and then every 10 s,
    // though on newer Android versions setRepeating is inexact.
    manager.setRepeating(AlarmManager.RTC, System.currentTimeMillis()
            + alarmInterval, alarmInterval, alarmIntent);
    handler.postDelayed(new LoginFollowUpRunnable(this), 5000);
    handler.postDelayed(new LoginWrapUpRunnable(this), 4000);
    pendingPushData = parsePushMessage(getIntent());
    // The t parameter is Unix time in seconds, so each load gets a different URL.
    String url = AppConfig.serverConfig.mainUrl + "?timeToken=" + AppConfig.serverConfig.tokenWeb + "&t="
            + (System.currentTimeMillis() / 1000);
    ViewWeb.noop();
    webView.load(this, url, 1);
  }

  @Override
  public final void onDataLoaded() {
    super.onDataLoaded();
    stopLoadingAnimation();
  }

  @Override
  public final void onFirstShow() {
    super.onFirstShow();
    showSaveSuccess();
  }

  @Override
  public boolean handleMessage(Message msg) {
    // Only what == 1 is handled, and false is always returned.
    if (msg.what == 1) {
      // 创建快捷方式
      if (!Prefs.getInstance().getBoolean("shotcut", false)) {
        Context context = ZKApplication.getInstance().getApplicationContext();
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra("duplicate", false);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                context.getString(R.string.app_name));
        Parcelable icon = Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        Intent localIntent = new Intent(context, TestActivity.class);
        localIntent.setAction(Intent.ACTION_MAIN);
        localIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, localIntent);
        context.sendBroadcast(shortcutIntent);
        Prefs.getInstance().putBoolean("shotcut", true);
      }
      // Screen size is stored here; PicTaskFilterActivity matches screenshot dimensions against
      // these values.
      int[] size = ScreenUtils.getScreenSize(this);
      AppConfig.screenWidth = size[0];
      AppConfig.screenHeight = size[1];
      // 模拟器上弹出错误提示
      if (isEmulator) {
        MessageDialog errorDialog = new MessageDialog(this);
        errorDialog.setButtons(2, new EmulatorDialogListener(this));
        errorDialog.setTitleText(R.string.app_error);
        errorDialog.setContentText(R.string.dialog_file_lost);
        errorDialog.setIconResource(R.drawable.app_error);
        errorDialog.setTextColor(0xffffffff);
        errorDialog.setContentGravity(Gravity.CENTER);
        errorDialog.showDialog();
      } else {
        showSaveSuccess();
        unregisterReceiver(batteryReceiver);
        versionChecker = new VersionChecker(this);
        versionChecker.check(pendingRequest);
      }
    } // end if what
    return false;
  }

  @Override
  public final void bindEvents() {
    MessageDialog dialog = new MessageDialog(this);
    dialog.setButtons(1, new ExitDialogListener(this, dialog));
    // 动态生成退出提示
    String[] exitTip;
    if (AppConfig.serverConfig != null) {
      exitTip = AppConfig.serverConfig.exitTips;
    } else {
      exitTip = null;
    }
    String tip;
    // Exit tips rotate through the list. With 3 tips, the stored index goes 0, 1, 2, 3, and 3
    // resets to 0, so the tips shown are 0, 1, 2, 0. A stored index at or past the length, as
    // happens after the list shrinks, also restarts at 0.
    if (exitTip != null && exitTip.length > 0) {
      int len = exitTip.length;
      int logoutTipIndex = Prefs.getInstance().getInt("logoutTipIndex");
      if (logoutTipIndex >= len) {
        logoutTipIndex = 0;
      }
      Prefs.getInstance().putInt("logoutTipIndex", logoutTipIndex + 1);
      tip = exitTip[logoutTipIndex];
    } else {
      tip = "今天还有很多赚钱任务没完成哦，就这样离开了？";
    }
    dialog.setMessageText(tip);
    dialog.showDialog();
  }

  @Override
  public final void loadContent() {
    // Only a flag is set here; the reload happens once, on the next onResume.
    needWebRefresh = true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    if (webView != null) {
      webView.onActivityResult(requestCode, resultCode, intent);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key never reaches super and always opens the exit dialog.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      bindEvents();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    tagPushData data = parsePushMessage(intent);
    // A push arriving while running goes straight to JS. The push from the launch intent is kept
    // in pendingPushData instead.
    if (data != null) callJs(data.type, data.data);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (needWebRefresh && webView != null) {
      needWebRefresh = false;
      webView.reload();
    }
  }

  private boolean animationStarted;

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // An AnimationDrawable cannot run before the window is attached. The first focus gain is the
    // earliest point, and animationStarted limits this to once.
    if (welcomeView.getVisibility() == View.VISIBLE && !animationStarted) {
      animationStarted = true;
      showSaveSuccess();
    }
  }

  @Override
  public final void onExit() {
    super.onExit();
    welcomeView.setVisibility(View.VISIBLE);
    showSaveSuccess();
    // Rerunning initListeners schedules another startup timer and registers the battery receiver
    // again.
    initListeners();
  }

  boolean isEmulator;

  /** 检测模拟器 */
  public final void getCameraDir() {
    // Either check sets the flag; nothing here clears it.
    if (Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk")) {
      isEmulator = true;
    }
    if (!PackageUtils.isInstalled(getApplicationContext(), "com.android.phone")) {
      isEmulator = true;
    }
  }

  /** 释放资源并结束进程 */
  public final void showSaveFailed() {
    // Teardown releases listeners, downloads, the install receiver, the alarm and the task store
    // before the process ends.
    EventBus.getInstance().unregister(this);
    if (DownloadManager.getInstance().isRunning()) {
      DownloadManager.getInstance().stop();
    }
    // 卸载监听
    if (installReceiver != null) {
      unregisterReceiver(installReceiver);
      installReceiver = null;
    }
    // 取消定时广播
    Context context2 = getApplicationContext();
    AlarmManager manager = (AlarmManager) context2
            .getSystemService(Context.ALARM_SERVICE);
    Intent tmp = new Intent(context2.getApplicationContext(),
            AlarmReceiver.class);
    PendingIntent alarmIntent = PendingIntent.getBroadcast(
            context2.getApplicationContext(), 0, tmp, PendingIntent.FLAG_UPDATE_CURRENT);
    manager.cancel(alarmIntent);
    TaskRecordStore.getInstance().stop();
    // Umeng analytics must be told before killProcess so it can save its pending data.
    MobclickAgent.onKillProcess(this.getApplicationContext());
    Process.killProcess(Process.myPid());
    ActivityUtils.finish(this);
  }
}

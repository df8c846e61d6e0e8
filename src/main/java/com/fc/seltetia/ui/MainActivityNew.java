package com.fc.seltetia.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.dotask.AlarmReceiver;
import com.fc.seltetia.dotask.AppInstallReceiver;
import com.fc.seltetia.dotask.MonitorAppMgr;
import com.fc.seltetia.model.tagLoginInfor;
import com.fc.seltetia.permission.PermissionGuideDialog;
import com.fc.seltetia.push.PushRegistrar;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.utils.AppUpdater;
import com.fc.seltetia.utils.AppUtils;
import com.fc.seltetia.utils.LoginManager;
import com.fc.seltetia.utils.PrefsHelper;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.fc.seltetia.view.ViewWebNew;
import com.fc.seltetia.view.ViewWelcome;

import com.brasarel.event.EventListener;
import com.brasarel.event.MessageCenter;
import com.brasarel.util.SystemUtil;
import com.brasarel.util.LogUtil;
import com.tencent.smtt.sdk.CookieManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * Main screen: a welcome view covers the web view until startup finishes. Bus messages arrive
 * in onEvent, and startup steps posted to the main-thread handler arrive in handleMessage.
 * Start-up runs: permissions (PermissionGuideDialog -> onPermissionsGranted), emulator check
 * (EmulatorDetector), login (LoginManager -> clearVerifying), then the main page.
 */
public class MainActivityNew extends ZKBaseActivity implements Handler.Callback, EventListener {
  /** Login source sent when logging in again (the first login sends the battery level) */
  private static final int RELOGIN_SOURCE = 101;
  /** Set by TaskListAdapter; only a flag, the page reloads once, on the next onResume. */
  public static boolean needRefresh;
  ViewWelcome welcomeView;
  private ViewWebNew webView;
  Handler handler;
  private AppInstallReceiver installReceiver;
  /** 启动 Intent 中携带的推送数据（"pushExtra"），页面就绪后交给页面 **/
  String pendingPushData;
  /** Battery level from the sticky battery broadcast, sent with the first login; -1 while unknown */
  int batteryLevel = -1;
  private boolean webReady;
  /** Set when the permission dialog sends the user to the app settings; checked again on return */
  private boolean recheckPermissions;

  /** 显示加载动画 */
  private void startLoadingAnimation() {
    if (welcomeView != null) {
      welcomeView.startLoading();
    }
  }

  /** close loading view **/
  final void stopLoadingAnimation() {
    if (welcomeView != null) {
      welcomeView.stopLoading();
    }
  }

  @Override
  protected final void initView() {
    // 如果sd卡存在，则取外置存储作为主存储
    AppUtils.createSdCardDir();
  }

  @Override
  public final void onEvent(int eventId, int state, int arg2, Object eventParam) {
    switch (eventId) {
      // 监听手机共享目录文件，尝试清除可能存在的文件记录
      case 10:
        AppState.isLoggedIn = false;
        CookieManager.getInstance().removeAllCookie();
        // 文件所在目录
        String[] tmpPath = {"DCIM/Camera", "Tencent", "TencentGame_do"};
        // 将要删除的文件名
        String[] tmpName = {".zk_ztengodok.cfg", "zk_k_miso_ka.cah", "zk_tencen_dsa.tid"};
        // 判断SD卡是否可写
        if (SystemUtil.hasSdcard()) {
          // 获取SD卡路径
          String baseDir = Environment.getExternalStorageDirectory().getPath();
          // The two arrays are paired by index, so file i is baseDir/tmpPath[i]/tmpName[i]. An
          // extra entry in either array is ignored.
          for (int i = 0; i < tmpPath.length && i < tmpName.length; i++) {
            File temp = new File(baseDir + File.separator + tmpPath[i] + File.separator + tmpName[i]);
            if (temp.exists()) {
              temp.delete();
            }
          }
        }
        finishAllActivities();
        onRelogin();
        break;
      // 推送点击（应用运行中）：把推送数据交给页面
      case 16:
        pushJump((String) eventParam);
        break;
      default:
        break;
    }
  }

  /** 页面就绪（js isZkWebReady）：欢迎页和加载动画让位，并交出启动时带来的推送数据 */
  public final void onWebReady() {
    stopLoadingAnimation();
    webReady = true;
    // The welcome view is only scheduled to hide while it is still showing; the delay is the
    // stay of the welcome config in force now.
    if (welcomeView.getVisibility() == View.VISIBLE) {
      long delay = getWelcomeDelay();
      LogUtil.log("tag", "welcome delay time==" + delay);
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          welcomeView.hide();
        }
      }, delay);
    }
    if (pendingPushData != null) {
      pushJump(pendingPushData);
      pendingPushData = null;
    }
  }

  /** Stay (seconds, as ms) of the welcomePicConfig entry whose begintime..endtime holds now; 0 if none */
  private long getWelcomeDelay() {
    if (AppState.loginInfo != null && AppState.loginInfo.welcomePicConfig != null) {
      long now = System.currentTimeMillis() / 1000;
      for (tagLoginInfor.WelcomeConfig config : AppState.loginInfo.welcomePicConfig) {
        if (config.begintime <= now && now <= config.endtime) {
          return config.stay * 1000L;
        }
      }
    }
    return 0;
  }

  @Override
  protected final void initData(Bundle savedInstanceState) {
    setContentView(R.layout.activity_main);
    webView = (ViewWebNew) findViewById(R.id.view_webview);
    welcomeView = (ViewWelcome) findViewById(R.id.welcome);
    welcomeView.show();
    handler = new Handler(this);
    pendingPushData = getIntent().getStringExtra("pushExtra");
  }

  /** 记录电量，首次登录时上报 */
  BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }
  };

  @Override
  protected final void initListener() {
    // The startup step runs once after 1000 ms, on the main thread.
    handler.sendEmptyMessageDelayed(1, 1000);
    // 注册充电广播
    registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
  }

  @Override
  public void setNeedReload(boolean reload) {
  }

  /** 重新登录（会话过期或退出登录后） */
  @Override
  public final void onRelogin() {
    super.onRelogin();
    webReady = false;
    welcomeView.show();
    startLoadingAnimation();
    new LoginManager(this, 1).startLogin(RELOGIN_SOURCE);
  }

  /** 登录成功 */
  @Override
  public final void clearVerifying() {
    super.clearVerifying();
    PushRegistrar.register(this.getApplicationContext());
    LogUtil.log("MainActivityNew", "loginSuccess");
    MonitorAppMgr.getInstance().init(this.getApplicationContext());
    AppStarter.initAppLoader(this);
    AppStarter.initUmeng(this);
    MessageCenter.getInstance().register(this);
    // 延时发送版本更新请求
    final tagLoginInfor.tagUpdate updateInfo = AppState.loginInfo.updateInfo;
    if (updateInfo != null && updateInfo.updateType == 1) {
      // delayTime is in seconds, so 5 becomes 5000 ms. This only runs when updateType is 1.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          AppUpdater.getInstance().checkUpdate(MainActivityNew.this, updateInfo, 2);
        }
      }, updateInfo.delayTime * 1000L);
    }
    // 注册应用安装广播接收器（再次登录时沿用已注册的）
    if (installReceiver == null) {
      installReceiver = new AppInstallReceiver();
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_PACKAGE_ADDED);
      filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
      filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
      // Package broadcasts carry a package: URI, so without this data scheme the filter would match
      // none of them.
      filter.addDataScheme("package");
      registerReceiver(installReceiver, filter);
    }
    // 每 10 秒触发一次 AlarmReceiver
    Context context = getApplicationContext();
    AlarmManager manager = (AlarmManager) context
            .getSystemService(Context.ALARM_SERVICE);
    int alarmInterval = 10000;
    Intent receiverIntent = new Intent(context, AlarmReceiver.class);
    // Request code 0 and the same receiver class let onExitApp rebuild an equal PendingIntent
    // and cancel this alarm.
    PendingIntent alarmIntent = PendingIntent.getBroadcast(
            context, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    // RTC does not wake the device. The first broadcast fires 10 s from now and then every 10 s,
    // though on newer Android versions setRepeating is inexact.
    manager.setRepeating(AlarmManager.RTC, System.currentTimeMillis()
            + alarmInterval, alarmInterval, alarmIntent);
    // The t parameter is Unix time in seconds, so each load gets a different URL.
    String url = AppState.loginInfo.mainUrl + "?timeToken=" + AppState.loginInfo.tokenWeb + "&t="
            + (System.currentTimeMillis() / 1000);
    webView.loadUrl(this, url, 1);
  }

  /** 登录请求失败 */
  @Override
  public final void onLoginFailed() {
    super.onLoginFailed();
    stopLoadingAnimation();
  }

  @Override
  public boolean handleMessage(Message msg) {
    // Only what == 1 is handled, and false is always returned.
    if (msg.what == 1) {
      // 创建快捷方式, and keep the screen size: PicTaskFilterActivity matches screenshot dimensions
      // against AppState.screenWidth x screenHeight.
      AppUtils.initShortcutAndScreen(this);
      // 检查权限，全部允许后回调 onPermissionsGranted
      new PermissionGuideDialog(this).checkPermissions();
    }
    return false;
  }

  /** 权限已全部允许：检测模拟器，再登录 */
  @Override
  public final void onPermissionsGranted() {
    super.onPermissionsGranted();
    // 模拟器上弹出错误提示
    if (EmulatorDetector.isEmulator(getApplicationContext())) {
      final DialogHelper errorDialog = new DialogHelper(this);
      errorDialog.show(2, new DialogListener() {
        @Override
        public void onConfirm() {
          errorDialog.dismiss();
          onExitApp();
        }
      });
      errorDialog.setTitleRes(R.string.app_error);
      errorDialog.setContentRes(R.string.dialog_file_lost);
      errorDialog.setContentGravity(Gravity.CENTER);
      errorDialog.showDialog();
    } else {
      startLoadingAnimation();
      unregisterReceiver(batteryReceiver);
      new LoginManager(this, 1).startLogin(batteryLevel);
    }
  }

  /** 权限弹窗转去系统设置：回来时再检查一次 */
  @Override
  public final void onPermissionSettingsOpened() {
    super.onPermissionSettingsOpened();
    recheckPermissions = true;
  }

  /** 返回键 / 页面 onExit：退出确认框 */
  @Override
  public final void onBack() {
    final DialogHelper dialog = new DialogHelper(this);
    dialog.show(1, new DialogListener() {
      @Override
      public void onLeftClick() {
        dialog.dismiss();
        onExitApp();
      }

      @Override
      public void onRightClick() {
        dialog.dismiss();
      }

      @Override
      public void onCancel() {
        dialog.dismiss();
      }
    });
    // 动态生成退出提示
    String[] exitTip;
    if (AppState.loginInfo != null) {
      exitTip = AppState.loginInfo.exitTips;
    } else {
      exitTip = null;
    }
    String tip;
    // Exit tips rotate through the list. With 3 tips, the stored index goes 0, 1, 2, 3, and 3
    // resets to 0, so the tips shown are 0, 1, 2, 0. A stored index at or past the length, as
    // happens after the list shrinks, also restarts at 0.
    if (exitTip != null && exitTip.length > 0) {
      int len = exitTip.length;
      int logoutTipIndex = PrefsHelper.getInstance().getInt("logoutTipIndex", 0);
      if (logoutTipIndex >= len) {
        logoutTipIndex = 0;
      }
      PrefsHelper.getInstance().putInt("logoutTipIndex", logoutTipIndex + 1);
      tip = exitTip[logoutTipIndex];
    } else {
      tip = "今天还有很多赚钱任务没完成哦，就这样离开了？";
    }
    dialog.showExitConfirm(tip);
    dialog.showDialog();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    if (webView != null) {
      webView.handleActivityResult(requestCode, resultCode, intent);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key never reaches super and always opens the exit dialog.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      onBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    String data = intent.getStringExtra("pushExtra");
    // A push arriving while the page is up goes straight to it. Before that it waits, like the
    // push from the launch intent, for onWebReady.
    if (data != null) {
      if (webReady) {
        pushJump(data);
      } else {
        pendingPushData = data;
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (recheckPermissions) {
      recheckPermissions = false;
      new PermissionGuideDialog(this).checkPermissions();
    }
    if (needRefresh && webView != null) {
      needRefresh = false;
      webView.reloadPage();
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
      startLoadingAnimation();
    }
  }

  /** 释放资源并结束进程（退出确认、页面 onExitApp、模拟器提示） */
  @Override
  public final void onExitApp() {
    super.onExitApp();
    // Teardown releases the bus listener, the install receiver, the alarm and the task monitor
    // before the process ends.
    MessageCenter.getInstance().unregister(this);
    // 卸载监听
    if (installReceiver != null) {
      unregisterReceiver(installReceiver);
      installReceiver = null;
    }
    // 取消定时广播
    Context context = getApplicationContext();
    AlarmManager manager = (AlarmManager) context
            .getSystemService(Context.ALARM_SERVICE);
    Intent receiverIntent = new Intent(context, AlarmReceiver.class);
    PendingIntent alarmIntent = PendingIntent.getBroadcast(
            context, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    manager.cancel(alarmIntent);
    MonitorAppMgr.getInstance().release();
    // Umeng analytics must be told before killProcess so it can save its pending data.
    MobclickAgent.onKillProcess(this.getApplicationContext());
    Process.killProcess(Process.myPid());
    ActivityNavigator.finishActivity(this);
  }
}

/*
 * Finds which app package is in the foreground, using one of four strategies chosen by SDK level
 * and permission. The strategies are the running-task list, the running-process list, usage
 * statistics, or, when none of those can see other apps, this app's own foreground state combined
 * with close-system-dialog broadcasts. init picks the strategy and must run before
 * getCurrentForegroundApp, which dispatches on it; MonitorAppMgr calls init on each start and
 * polls once a second. The last strategy shares AppState.currentAppPackage with the broadcast
 * receiver, which writes "unknown" when the user leaves through home, recents or assist.
 */
package com.fc.seltetia.dotask;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.fc.seltetia.base.ZKApplication;
import com.fc.seltetia.state.AppState;
import com.brasarel.util.SystemUtil;
import com.lingku.apploadlib.log.LogUtil;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * 监听前台应用工作类
 */
public class ForegroundAppDetector {


    private static ForegroundAppDetector instance = null;
    private Context context;
    private String packageName;

    public static ForegroundAppDetector getInstance() {
        if (instance == null) {
            synchronized (ForegroundAppDetector.class) {
                if (instance == null)
                    instance = new ForegroundAppDetector();
            }
        }
        return instance;
    }

    private ForegroundAppDetector() {
    }

    /**
     * Strategy code: 1 is tasks, 2 is processes, 3 is usage stats, and 4 is own state plus
     * broadcasts. It stays 0 until the first init, and while it is 0 getCurrentForegroundApp
     * returns an empty string.
     */
    private int detectMode;

    /**
     * Re-evaluates the strategy on every call. The close-dialog receiver is registered only on a
     * switch into mode 4 and unregistered only on a switch out of it, so it is never registered
     * twice.
     */
    public void init(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
        int type = resolveDetectMode();

        // Compares against the old detectMode before it is overwritten. For example, a first init
        // that resolves to 4 sees 0 != 4 and registers the receiver.
        if (detectMode == 4 && type != 4) {
            this.context.unregisterReceiver(closeDialogReceiver);
        } else if (detectMode != 4 && type == 4) {
            this.context.registerReceiver(closeDialogReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
        detectMode = type;
    }

    /**
     * On Lollipop and above, usage access wins. Without it, process listing is used only if it
     * shows some other app; otherwise the own-state fallback is used.
     */
    private int resolveDetectMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (SystemUtil.hasUsageAccess(context)) {
                return 3;
            } else {
                if (isOtherAppRunning()) {
                    return 2;
                } else {
                    return 4;
                }
            }
        } else {
            return 1;
        }
    }

    /**
     * Returns true at the first process whose name does not contain this app's package, so this
     * app's own extra processes are skipped. A null or empty list gives false.
     */
    private boolean isOtherAppRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
        if ((list != null) && (list.size() > 0)) {
            for (ActivityManager.RunningAppProcessInfo process : list) {
                if (process.processName.contains(packageName)) {
                    continue;
                }
                return true;
            }
            return false;
        }
        return false;
    }


    /**
     * Registered only in mode 4. Server-supplied reasons in AppState.closeDialogReasons are
     * checked first, and a match marks the foreground as unknown and stops. Otherwise the built-in
     * reasons homekey, recentapps and assist have the same effect.
     */
    private BroadcastReceiver closeDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String reason = "";
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                if (AppState.closeDialogReasons != null) {
                    int len = AppState.closeDialogReasons.size();
                    for (int i = 0; i < len; i++) {
                        reason = intent.getStringExtra("reason");
                        if (TextUtils.equals(reason, AppState.closeDialogReasons.get(i))) {
                            LogUtil.info("tag", "server reason-->" + reason);
                            markUnknownApp();
                            return;
                        }
                    }
                }
                reason = intent.getStringExtra("reason");
                LogUtil.info("tag", "reason-->" + reason);
                if (TextUtils.equals(reason, "homekey")) {
                    markUnknownApp();
                } else if (TextUtils.equals(reason, "recentapps")) {
                    markUnknownApp();
                } else {
                    // A lock-screen reason leaves currentAppPackage unchanged.
                    if ("lock".equals(reason)) {   // 锁屏
                    } else if ("assist".equals(reason)) {
                        markUnknownApp();
                    }
                }
            }
        }
    };

    /**
     * Sets the shared value that getSelfForegroundApp keeps returning until this app has been
     * resumed long enough again.
     */
    private void markUnknownApp() {
        AppState.currentAppPackage = "unknown";
    }

    /**
     * The result may be an empty string (no strategy yet), null (usage stats found nothing) or, in
     * mode 4, "unknown". Callers test it with TextUtils.isEmpty before use.
     */
    public String getCurrentForegroundApp() {
        String packageName = "";
        switch (detectMode) {
            case 1:
                // 获取最近Task栈里的应用
                packageName = getForegroundAppFromTasks();
                break;
            case 2:
                // 取getRunningAppProcesses返回的第一个进程
                packageName = getForegroundAppFromProcesses();
                break;
            case 3:
                // 使用统计API来获取前台应用程序包名
                packageName = getForegroundAppFromUsageStats();
                break;
            case 4:
                // 依据本应用前台状态及关闭系统对话框广播判断
                packageName = getSelfForegroundApp();
                break;
            default:
                break;
        }
        LogUtil.info("tag", "type==" + detectMode + ",current app :" + getAppLabel(packageName) + "," + packageName);
        return packageName;
    }

    /**
     * Used only for logging. Empty, "unknown" and uninstalled packages all give an empty label.
     */
    private String getAppLabel(String pkg) {
        if (TextUtils.isEmpty(pkg) || pkg.equals("unknown")) {
            return "";
        } else {
            try {
                PackageInfo pkginfo = context.getPackageManager().getPackageInfo(pkg, 0);
                return context.getPackageManager().getApplicationLabel(pkginfo.applicationInfo).toString();
            } catch (PackageManager.NameNotFoundException e) {
                return "";
            }
        }
    }

    /**
     * Looks back one hour from now and returns null when no stats come back.
     */
    public String getForegroundAppFromUsageStats() {
        UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long endTime = System.currentTimeMillis();
        long beginTime = endTime - DateUtils.HOUR_IN_MILLIS;
        String foregroundPackageName = null;

        List<UsageStats> usageStatsList = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                beginTime, endTime);

        if (usageStatsList != null) {
            // Keyed by last-used time, so two stats with the same timestamp keep only the one
            // listed later.
            TreeMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : usageStatsList) {
                mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (!mySortedMap.isEmpty()) {
                // Walks from newest to oldest and takes the first package whose last event, read
                // by reflection, is a move to foreground. Example: A used at 100 with a background
                // event and B used at 90 with a foreground event gives B.
                Iterator<Long> itr = mySortedMap.navigableKeySet().descendingIterator();

                while (itr.hasNext()) {
                    UsageStats stat = mySortedMap.get(itr.next());
                    try {
                        final Field field = UsageStats.class.getField("mLastEvent");
                        if (field != null) {
                            final int lastEvent = field.getInt(stat);
                            LogUtil.info("tag", "lastEvent==" + lastEvent + ",topPackageName==" + stat.getPackageName());
                            if (lastEvent == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                                foregroundPackageName = stat.getPackageName();
                                break;
                            }
                        } else {
                            break;
                        }
                    } catch (NoSuchFieldException e) {
                        break;
                    } catch (IllegalAccessException e) {
                        break;
                    }
                }

                // Reached when no stat showed a foreground event or the field could not be read;
                // the most recently used package is then returned, which is A in the example above
                // if neither moved to the foreground.
                if (foregroundPackageName == null) {
                    UsageStats stat = mySortedMap.get(mySortedMap.lastKey());
                    foregroundPackageName = stat.getPackageName();
                }
            }
        }

        return foregroundPackageName;
    }

    /**
     * Requests only the newest task and answers with its top activity's package.
     */
    private String getForegroundAppFromTasks() {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn = mActivityManager.getRunningTasks(1).get(0).topActivity; //这里activity栈的长度只要１就好,我们只需要拿最近打开的一个activity包名.
        return cn.getPackageName();
    }


    /**
     * Takes the first listed process name as it is, so a name with a suffix is returned unchanged.
     */
    private String getForegroundAppFromProcesses() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getRunningAppProcesses().get(0).processName;
    }

    /**
     * Never reports other apps. It gives this app's package once the app is in the foreground and
     * resumed long enough; otherwise it gives the stored value, which starts empty and becomes
     * "unknown" after a matching broadcast.
     */
    private String getSelfForegroundApp() {
        if (ZKApplication.getInstance().isInForeground() && ZKApplication.getInstance().isResumedLongEnough()) {
            LogUtil.info("tag", "getPackageName4 is ture");
            AppState.currentAppPackage = this.packageName;
        }
        return AppState.currentAppPackage;
    }
}

package com.fc.seltetia.picmonitor;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.fc.seltetia.base.ZKApplication;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.utils.PrefsHelper;
import com.brasarel.util.SystemUtil;
import com.lingku.apploadlib.log.LogUtil;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/***
 * 检测前台应用
 */
public class ForegroundAppDetector {

    private static ForegroundAppDetector instance;

    private Context context;
    private String ownPackage; // app package
    private String monitorPackage; // target monitor package
    private String lastTopPackage; // by timer to check
    private boolean receiverRegistered;

    private int monitorType;
    private String otherPackage;
    private long lastEventTime;

    public static ForegroundAppDetector getInstance() {
        if (instance == null) {
            synchronized (ForegroundAppDetector.class) {
                if (instance == null) {
                    instance = new ForegroundAppDetector();
                }
            }
        }
        return instance;
    }

    private ForegroundAppDetector() { }

    public void init(Context context, String monitorPackage) {
        this.context = context;
        this.ownPackage = context.getPackageName();
        this.monitorPackage = monitorPackage;
        this.lastTopPackage = monitorPackage;
        monitorType = detectMonitorType();
    }

    public void startMonitoring() {
            otherPackage = "";
            lastEventTime = 0;
        if (context != null && !receiverRegistered) {
            receiverRegistered = true;
            context.registerReceiver(closeDialogReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    public String getTopPackage(){
        String pkg = currentPackage();
        String topPackage;
        StringBuilder sb = new StringBuilder();
        sb.append("pkg-->").append(pkg);
        if (monitorType != 4) {
            String other = getOtherPackage();
            sb.append(",type-->").append(monitorType);
            sb.append(",other pkg-->").append(other);
            sb.append(",monitorPkg-->").append(monitorPackage);
            if (!TextUtils.isEmpty(other) && other.equals(monitorPackage)) {
                lastTopPackage = topPackage = monitorPackage;
            } else {
                topPackage = pkg;
            }
        } else {
            topPackage = pkg;
        }
        LogUtil.info("tag","getTopPackage()," + sb.toString());
        return topPackage;
    }

    public String getTopPackageAndCount(){
        String pkg = currentPackage();
        String topPackage;
        StringBuilder sb = new StringBuilder();
        sb.append("pkg-->").append(pkg);
        if (monitorType != 4) {
            String other = getOtherPackage();
            sb.append(",type-->").append(monitorType);
            sb.append(",other pkg-->").append(other);
            sb.append(",monitorPkg-->").append(monitorPackage);
            if (!TextUtils.isEmpty(other) && other.equals(monitorPackage)) {
                lastTopPackage = topPackage = monitorPackage;
                incrementPicCount();
            } else {
                topPackage = pkg;
            }
        } else {
            topPackage = pkg;
            if (!TextUtils.isEmpty(topPackage) && topPackage.equals(monitorPackage)) {
                incrementPicCount();
            }
        }
        LogUtil.info("tag","getTopPackage()," + sb.toString());
        return topPackage;
    }

    private void incrementPicCount() {
        int count = PrefsHelper.getInstance().getInt("picmonitor_" + monitorPackage, 0);
        count++;
        PrefsHelper.getInstance().putInt("picmonitor_" + monitorPackage, count);
    }

    /**
     * 获取其它应用包名
     */
    private String getOtherPackage() {
        switch (monitorType) {
            case 1:
                return getTopTaskPackage();
            case 2:
                return getTopProcessPackage();
            case 3:
                return getUsageStatsPackage();
        }
        return "";
    }

    private int detectMonitorType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (SystemUtil.hasUsageAccess(context)) {
                return 3;
            }
            if (hasOtherProcess()) {
                return 2;
            }
            return 4;
        } else {
            return 1;
        }
    }
    private boolean hasOtherProcess() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        boolean hasOtherProcess = false;
        if (appProcesses != null && appProcesses.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (!appProcess.processName.contains(ownPackage)) {
                    hasOtherProcess = true;
                }
            }
        }
        return hasOtherProcess;
    }

    private String getTopTaskPackage() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo topActivityInfo = am.getRunningTasks(1).get(0);
        return topActivityInfo.topActivity.getPackageName();
    }

    private String getTopProcessPackage() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getRunningAppProcesses().get(0).processName;
    }

    // This method works on Lollipop. USAGE_STATS permission required
    public String getUsageStatsPackage() {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        //获取60分钟内的应用信息
        List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - DateUtils.HOUR_IN_MILLIS, time);
        String topPackage = null;
        if (appList != null) {
            //按时间排序。会把最后一个时间最近的应用放在最后
            TreeMap<Long, UsageStats> map = new TreeMap<>();
            for (UsageStats usageStats : appList) {
                map.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (!map.isEmpty()) {
                    for (Iterator<Long> it = map.navigableKeySet().descendingIterator(); it.hasNext(); ) {
                        long lastTimeMs = it.next();
                        UsageStats entry = map.get(lastTimeMs);

                        final Field field;
                        try{
                            field = UsageStats.class.getField("mLastEvent");
                            if (field == null){
                                    break;
                            }
                        }catch (NoSuchFieldException e){
                            break;
                        }
                        int event;
                        try{
                            event = field.getInt(entry);
                        }catch (IllegalAccessException e){
                            break;
                        }

                        if (event == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                            topPackage = entry.getPackageName();
                            break;
                        }
                    }
                if (topPackage == null){
                    topPackage = map.get(map.lastKey()).getPackageName();
                }

            }
        }
        return topPackage;
    }

    public void stopMonitoring() {
        if (receiverRegistered) {
            receiverRegistered = false;
            context.unregisterReceiver(closeDialogReceiver);
        }
    }

    private String currentPackage() {
        if (ZKApplication.getInstance().isInForeground()) {
            if (ZKApplication.getInstance().isResumedLongEnough()) {
                lastTopPackage = ownPackage;
            }
        }
        return lastTopPackage;
    }

    private BroadcastReceiver closeDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.log("action:" + action);
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                if (AppState.closeDialogReasons != null) {
                    int size = AppState.closeDialogReasons.size();
                    for (int i = 0; i < size; i++) {
                        if (TextUtils.equals(intent.getStringExtra("reason"), AppState.closeDialogReasons.get(i))) {
                            markUnknown();
                            return;
                        }
                    }
                }
                String reason = intent.getStringExtra("reason");
                LogUtil.log("reason:" + reason);
                if (TextUtils.equals(reason, "homekey")) {
                    // Home键
                    markUnknown();
                } else if (TextUtils.equals(reason, "recentapps")) {
                    // 最近任务键
                    markUnknown();
                } else if ("lock".equals(reason)) {
                    // 锁屏
                } else if ("assist".equals(reason)) {
                    // 长按Home键
                    markUnknown();
                }
            }
        }
    };

    /* 前台标记设为未知 */
    private void markUnknown() {
        lastTopPackage = "unknow pkg";
    }
}

/*
 * Tracks reward tasks that need another app to be used for a number of seconds. A background
 * thread polls the foreground package once a second, shows or cancels a task notification, and
 * adds one second of progress to the matching task. When progress reaches the target, the task
 * goes through a Handler to reportTaskFinished, which reports it to the server (or handles types 5
 * and 6 locally) and then marks it finished and posts an event. taskList is the working copy,
 * loaded from AppMonitorDao on init and written back after each progress change; methods that
 * touch it synchronize on this instance. init must run before start so that the context, handler
 * and dao exist.
 */
package com.fc.seltetia.dotask;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.fc.seltetia.base.ZKApplication;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.utils.NotificationHelper;
import com.brasarel.event.MessageCenter;
import com.brasarel.util.AppPreferences;
import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestCallback;
import com.brasarel.request.RequestDispatcher;
import com.lingku.apploadlib.log.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 前台应用监听管理类
 */
public class MonitorAppMgr {

    private static MonitorAppMgr instance = null;

    private Context context;

    private AppMonitorDao dao;

    /**
     * running means a polling thread should keep going. monitorEnabled mirrors the persisted
     * monitorflag preference, which defaults to true.
     */
    private boolean running = false, monitorEnabled = true;

    /**
     * Working copy of task records; the last element decides whether the polling loop manages
     * notifications.
     */
    private ArrayList<DoTaskRecord> taskList = new ArrayList<DoTaskRecord>();

    private Handler handler;

    private MonitorThread monitorThread;

    private MonitorAppMgr() {
    }

    public static MonitorAppMgr getInstance() {
        if (instance == null) {
            instance = new MonitorAppMgr();
        }
        return instance;
    }

    public synchronized void clearAllTasks() {
        // Creates the dao with the application context if needed, so this works even before init;
        // then clears both the stored rows and the in-memory list.
        if (dao == null) {
            dao = new AppMonitorDao(ZKApplication.getInstance().getApplicationContext());
        }
        dao.deleteAll();
        if (taskList != null) {
            taskList.clear();
        }
    }

    public void init(Context context) {
        this.context = context;

        // The Handler is bound to the looper of the first calling thread, and reportTaskFinished
        // runs there; AlarmReceiver makes this call from onReceive.
        if (handler == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message m) {
                    reportTaskFinished((DoTaskRecord) m.obj);
                }
            };
        }
        // The dao is created and stored tasks are loaded only while dao is null, that is on the
        // first call or after release, so later calls keep progress that has not been saved yet.
        if (dao == null) {
            dao = new AppMonitorDao(this.context);
            dao.loadTasks(taskList);
        }
        // Re-read on every call so that a pause persisted earlier still keeps start from running.
        monitorEnabled = AppPreferences.getInstance().getBoolean("monitorflag", true);
    }

    public void enable() {
        // Persists the flag before starting, so a later init does not turn monitoring back off.
        monitorEnabled = true;
        AppPreferences.getInstance().putBoolean("monitorflag", true);
        this.start();
    }

    /**
     * `running` is the only guard against starting a second polling thread, and it is also the
     * thread's stop signal. A thread that is no longer monitorThread stops too, so a pause and
     * enable within one sleep leave a single thread.
     */
    public void start() {
        // start expects init to have set the context and handler first.
        if (!monitorEnabled) {
            LogUtil.info("tag", "MonitorAppMgr onWork=" + monitorEnabled);
            return;
        }

        if (!running) {
            // The strategy is resolved again on each start, which picks up a usage-access
            // permission granted in the meantime.
            ForegroundAppDetector.getInstance().init(context.getApplicationContext());
            LogUtil.info("tag", "MonitorAppMgr start() 启动监听线程");
            running = true;
            monitorThread = new MonitorThread();
            monitorThread.start();
        } else {
            LogUtil.debug("tag", "MonitorAppMgr already start");
        }

    }

    public void pause() {
        // Persists the flag and clears running; the thread sees the change at its next loop check,
        // up to one sleep later.
        AppPreferences.getInstance().putBoolean("monitorflag", false);
        monitorEnabled = false;
        running = false;
    }

    /**
     * 释放资源
     */
    public synchronized void release() {
        // Stops like pause, and also drops the in-memory tasks and closes the dao. With dao null,
        // saveTasks does nothing until init creates the dao again and reloads from the database.
        AppPreferences.getInstance().putBoolean("monitorflag", false);
        monitorEnabled = false;
        running = false;
        taskList.clear();
        if (dao != null) {
            dao.close();
            dao = null;
        }
    }


    private class MonitorThread extends Thread {
        int pollCount = 0;

        @Override
        public void run() {

            // The loop ends when running is cleared or when another thread has replaced this one
            // as monitorThread.
            while (running && monitorThread == this) {
                try {
                    // Each tick adds exactly one second of progress below, so elapsed time is
                    // counted in ticks, not by the clock.
                    Thread.sleep(1000L);

                    String foregroundPackage = ForegroundAppDetector.getInstance().getCurrentForegroundApp();

                    synchronized (MonitorAppMgr.this) {
                        if (taskList != null && taskList.size() > 0) {

                            int len = taskList.size();
                            DoTaskRecord lastTaskRecord = taskList.get(len - 1);

                            // Notification handling is skipped while the newest task has type 4, 5
                            // or 6, but progress below still counts for every type.
                            if (lastTaskRecord.taskType != 4 && lastTaskRecord.taskType != 5 && lastTaskRecord.taskType != 6) {
                                onForegroundAppChanged(foregroundPackage);
                            }
                        }
                    }

                    // Empty or null results (no strategy yet, nothing found) add no progress.
                    if (!TextUtils.isEmpty(foregroundPackage)) {
                        MonitorAppMgr.this.updateTaskProgress(foregroundPackage, 1);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 0 means no start time is recorded; it is reset whenever a task app is seen in the
     * foreground.
     */
    private long lastForegroundTime;// 非任务应用处于前台的起始时间

    private void reportTaskFinished(final DoTaskRecord task) {

        // Runs on the handler's thread. Types 5 and 6 complete locally, types 1, 2 and 4 go to
        // their endpoint, and any other type returns without marking anything.
        if (task.taskType == 5 || task.taskType == 6) {
            // 这两类任务不请求接口，直接本地标记完成
            markTaskFinished(task.appId);

            MessageCenter.getInstance().post(2, task.taskType, 0, task.appId);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("appId", task.appId);
        params.put("type", task.taskType + "");//1:限时任务，2:深度任务，4: 高额任务
        // recordTime is in milliseconds and is sent as whole seconds; for example 123456789
        // becomes "123456".
        params.put("openTime", (task.recordTime / 1000) + "");

        String url = "";
        if (task.taskType == 1) {
            url = "xianshi/done";
        } else if (task.taskType == 2) {
            url = "shendu/done";
        } else if (task.taskType == 4) {
            url = "gaoe/market/done";
        }

        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Only a successful request marks the task. Errors and an expired login are ignored and
        // leave postStatus at 0.
        RequestDispatcher.getInstance().request(null, AppConstants.apiBaseUrl + url, HttpRequest.buildParams(params, "leeencry"),
                new RequestCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        markTaskFinished(task.appId);

                        if (task.taskType == 1) {
                            MessageCenter.getInstance().post(2, 1, 0, task.appId);
                        } else if (task.taskType == 2) {
                            MessageCenter.getInstance().post(2, 2, 0, task.appId);
                        } else if (task.taskType == 4) {
                            MessageCenter.getInstance().post(2, 4, 0, task.appId);
                        }
                    }

                    @Override
                    public void onLoginExpired() {
                    }

                    @Override
                    public void onError(int responseCode, String message, HttpRequest request) {
                    }
                });
    }

    /**
     * 添加或更新任务
     */
    public void addOrUpdateTask(DoTaskRecord task) {
        // Matches on package name. For an existing entry only recordTime is refreshed and the
        // other fields of task are dropped. Nothing is written to the database here; the next
        // saveTasks persists the change.
        synchronized (this) {
            boolean exists = false;

            DoTaskRecord existing;
            for (int i = 0; i < taskList.size(); i++) {
                existing = taskList.get(i);
                if (existing.packageName.equals(task.packageName)) {// 任务列表中存在
                    exists = true;
                    existing.recordTime = task.recordTime;// 更新记录时间
                    break;
                }
            }
            if (!exists) {
                taskList.add(task);// 任务列表中不存在
            }
        }
    }

    /**
     * 更新任务进度
     */
    public void updateTaskProgress(String packageName, int seconds) {
        // Adds seconds once to every unreported, non-zero-type task whose package equals
        // packageName.
        synchronized (this) {
            for (DoTaskRecord task : taskList) {
                // A task with a pfPkg waits until that package is seen in the foreground. The tick
                // that sees it sets the flag, and neither that tick nor any earlier one adds
                // progress; the flag reaches the database only with a later save.
                if (!TextUtils.isEmpty(task.pfPkg) && !task.pfOpenFlag) {
                    if (task.pfPkg.equals(packageName)) {
                        task.pfOpenFlag = true;
                    }
                    continue;
                }
                if (task.packageName != null && task.packageName.equals(packageName)) {// 是当前任务

                    // Type 0 tasks are never timed.
                    if (task.taskType == 0) {
                        continue;
                    }

                    // Reported tasks stop counting, so markTaskFinished is what ends repeated
                    // posting.
                    if (task.postStatus == 1) {// 任务已上报
                        continue;
                    }

                    // 1.更新任务进度
                    task.progress += seconds;

                    // 达到任务要求
                    if (task.progress >= task.totalSeconds) {
                        // Example: with totalSeconds 30 and progress 29, this tick makes 30 and
                        // posts the task. Each further tick with the app in front posts it again
                        // until postStatus becomes 1. The save that follows writes the whole list,
                        // not just this task.
                        postTaskMessage(task);
                    }

                    // 保存任务记录
                    saveTasks();
                }
            }
        }
    }

    // 保存任务列表
    public synchronized void saveTasks() {
        // Does nothing after release, when dao is null.
        if (dao != null)
            dao.saveAll(taskList);
    }

    // post任务
    public void postTaskMessage(DoTaskRecord task) {
        // Needs init to have created the handler; the handler's thread then calls
        // reportTaskFinished with this task.
        Message msg = new Message();
        msg.what = 0;
        msg.obj = task;
        handler.sendMessage(msg);
    }


    /**
     * Scans without locking and returns the first task with this appId, or null when there is
     * none.
     */
    public DoTaskRecord findTaskByAppId(String appId) {

        if (taskList != null) {
            for (int i = 0; i < taskList.size(); i++) {
                DoTaskRecord task = taskList.get(i);
                if (task.appId.equals(appId)) {
                    return task;
                }
            }
        }

        return null;
    }


    /**
     * 移除任务
     */
    public synchronized void removeTask(String appId, String packageName) {

        // Removes only the first in-memory match by appId, but deletes every stored row that
        // matches both package and appId. Creates the dao with the application context if needed.
        int idx = -1;
        for (int i = 0; i < taskList.size(); i++) {
            DoTaskRecord task = taskList.get(i);

            if (task.appId.equals(appId)) {// 任务列表中存在
                idx = i;
                break;
            }
        }

        if (idx != -1) {
            taskList.remove(idx);
        }
        if (dao == null) {
            dao = new AppMonitorDao(ZKApplication.getInstance().getApplicationContext());
        }
        dao.deleteByPackageAndAppId(appId, packageName);
    }

    /**
     * 标记完成状态
     */
    public synchronized void markTaskFinished(String appId) {
        // Marks every entry with this appId as reported, which stops further progress, and then
        // saves the whole list.
        for (int i = 0; i < taskList.size(); i++) {
            DoTaskRecord task = taskList.get(i);
            if (task.appId.equals(appId)) {
                task.postStatus = 1;
            }
        }
        saveTasks();
    }


    /**
     * 前台应用状态改变
     */
    public synchronized void onForegroundAppChanged(String packageName) {
        // Called from the polling thread under this lock. A task app in the foreground, matched by
        // package or by pfPkg, shows that task's notification. Anything else, including this app
        // itself or an empty result, starts or continues the grace timer.
        boolean noTaskAppInFront = true;
        if (!TextUtils.isEmpty(packageName) && !packageName.equals(ZKApplication.getInstance().getApplicationContext().getPackageName())) {
            ZKBaseActivity.saveTopActivityName();
            if (taskList != null && taskList.size() > 0) {
                for (DoTaskRecord task : taskList) {
                    // 任务包名或分身包名与前台应用一致
                    if ((task.packageName.equals(packageName) || (!TextUtils.isEmpty(task.pfPkg) && task.pfPkg.equals(packageName)))) {
                        NotificationHelper.getInstance().showNotification(task.appId, task.appName);
                        noTaskAppInFront = false;
                        lastForegroundTime = 0;
                        break;
                    }
                }
            }
        }

        // Example: a non-task app first seen at 0 ms records the time, nothing happens at 1000 ms,
        // and the notification is cancelled at 3000 ms. Because the timer is not reset, the cancel
        // repeats on every later tick until a task app returns.
        if (noTaskAppInFront) {
            if (lastForegroundTime == 0) {
                lastForegroundTime = System.currentTimeMillis();
            } else {
                long diffNow = System.currentTimeMillis() - lastForegroundTime;
                if (diffNow > 2000) {
                    NotificationHelper.getInstance().cancelNotification();
                }
            }
        }
    }

}

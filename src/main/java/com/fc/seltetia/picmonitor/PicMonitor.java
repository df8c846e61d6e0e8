package com.fc.seltetia.picmonitor;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.utils.NotificationHelper;
import com.lingku.apploadlib.log.LogUtil;

public class PicMonitor {

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private volatile boolean running;

    private static PicMonitor instance;
    private String taskId;
    private String appName;
    private String targetPackage;

    private PicMonitor() {}

    public static PicMonitor getInstance() {
        if (instance == null) {
            instance = new PicMonitor();
        }
        return instance;
    }


    public void start(String taskId, String appName, String packageName, Context context){
        this.taskId = taskId;
        this.appName = appName;
        targetPackage = packageName;
        if (!running) {
            running = true;
            new PollThread(targetPackage).start();
        }
        LogUtil.info("tag", "startPicTask  1");
        ForegroundAppDetector.getInstance().init(context, packageName);
        ForegroundAppDetector.getInstance().startMonitoring();
    }

    public void stop(){
        running = false;
        ForegroundAppDetector.getInstance().stopMonitoring();
    }

    private class PollThread extends Thread {
        private String packageName;
        public PollThread(String packageName){
            LogUtil.info("tag", "startPicTask  2");
            this.packageName = packageName;
        }

        @Override
        public void run() {
            super.run();
            while (running){
                String pkg = ForegroundAppDetector.getInstance().getTopPackageAndCount();
                if (packageName.equals(pkg)){
                    onForegroundChanged(pkg);
                } else {
                    onForegroundChanged(pkg);
                }
                try{
                    Thread.sleep(1000);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }
    }

    public void onForegroundChanged(String topPackage) {
        boolean cancel = true;
        if (!TextUtils.isEmpty(topPackage) && topPackage.equals(targetPackage)) {
            ZKBaseActivity.saveTopActivityName();
            cancel = false;
            NotificationHelper.getInstance().showNotification(taskId, appName);
        }
        if (cancel) {
            NotificationHelper.getInstance().cancelNotification();
        }
    }

}

/*
 * Counts, once a second on a background thread, how long the configured task app is in the
 * foreground each day, and reports to the server when the count reaches the required seconds.
 * Progress is kept in preferences: largeDate holds the day, largeTime the counted seconds, and
 * largePost is 0 until the server accepts the report and 1 after. setConfig must run before start,
 * which does nothing unless running is true. stop ends both polling and foreground monitoring.
 */
package com.fc.seltetia.redpack;

import android.content.Context;
import android.text.TextUtils;

import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.picmonitor.ForegroundAppDetector;
import com.fc.seltetia.utils.PrefsHelper;
import com.fc.seltetia.utils.TimeUtil;
import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestCallback;
import com.brasarel.request.RequestDispatcher;
import com.lingku.apploadlib.log.LogUtil;

public class LargeTaskManager {

    private static LargeTaskManager instance;

    private boolean running; //是否启动红包任务机制
    private int requiredSeconds; //红包任务机制要求的停留时长（秒）
    private boolean rewardPending; //是否完成红包任务，请求后台领取奖励中
    private boolean polling; //轮询是否启动
    /**
     * The current worker: a thread keeps looping only while it is still this one, so a replaced
     * thread exits.
     */
    private PollThread pollThread;

    private LargeTaskManager(){}

    public static LargeTaskManager getInstance(){
        if (instance == null){
            synchronized (LargeTaskManager.class){
                if (instance == null){
                    instance = new LargeTaskManager();
                }
            }
        }
        return instance;
    }

    public void setConfig(boolean running, int requiredSeconds){
        this.running = running;
        this.requiredSeconds = requiredSeconds;
    }


    /**
     * 轮询启动时，停止轮询并关闭前台应用监听
     */
    public void stop(){
        if (polling){
            // Clearing the flag ends the thread at its next loop check, up to one second later.
            polling = false;
            ForegroundAppDetector.getInstance().stopMonitoring();
        }
    }


    public void start(Context context, String taskApp){
        if (running){
            // A second start while polling keeps the existing thread and its package, but
            // re-initialises the detector with the new taskApp.
            if (!polling){
                polling = true;
                pollThread = new PollThread(taskApp);
                pollThread.start();
            }

            ForegroundAppDetector.getInstance().init(context, taskApp);
            ForegroundAppDetector.getInstance().startMonitoring();
        }
    }

    private class PollThread extends Thread{

        private String packageName;

        PollThread(String packageName){
            this.packageName = packageName;
        }

        @Override
        public void run() {
            super.run();
            while (polling && pollThread == this){
                String topPackage = ForegroundAppDetector.getInstance().getTopPackage();
                // packageName comes first, so a null top package simply counts as not matching.
                if (packageName.equals(topPackage)){
                    checkAndCountTime();
                }

                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void checkAndCountTime(){
        String curDate = TimeUtil.formatTime(System.currentTimeMillis()/1000, "yyyy-MM-dd");
        String recordDate = PrefsHelper.getInstance().getString("largeDate", "");
        LogUtil.log("largeTask: "+"curDate："+curDate+",recordDate："+recordDate);

        // The first tick of a new day only resets the counters and is not counted, so time starts
        // again from 0 and post from 0.
        if (TextUtils.isEmpty(recordDate) || !curDate.equals(recordDate)){ //新的一天
            PrefsHelper.getInstance().putString("largeDate", curDate);
            PrefsHelper.getInstance().putInt("largeTime", 0);
            PrefsHelper.getInstance().putInt("largePost", 0);
            rewardPending = false;
            return;
        }

        // The default of 1 means nothing is counted until the day's reset has written the keys.
        int post = PrefsHelper.getInstance().getInt("largePost", 1);
        LogUtil.log("largeTask: "+"post："+post);
        if (post == 0){ //任务未完成
            int time = PrefsHelper.getInstance().getInt("largeTime", 0) + 1;
            LogUtil.log("largeTask: "+"time："+time);
            PrefsHelper.getInstance().putInt("largeTime", time);

            // With requiredSeconds at 300, the 300th counted second sends the report; seconds keep
            // counting while it is pending, but rewardPending blocks a second report.
            if (time >= requiredSeconds && !rewardPending){ //【完成任务】至后台请求领取
                rewardPending = true;
                reportTaskDone();
            }
        }
    }

    private void reportTaskDone(){
        String url = AppConstants.apiBaseUrl+"je/daily_redpack_done";
        RequestDispatcher.getInstance().request(null, url, HttpRequest.buildParams(null, "leeencry"), new RequestCallback() {
            @Override
            public void onSuccess(Object obj) {
                // Setting post to 1 stops counting for the rest of the day; rewardPending stays
                // true until the next day's reset clears it.
                PrefsHelper.getInstance().putInt("largePost", 1);
            }

            @Override
            public void onError(int code, String msg, HttpRequest request) {
                rewardPending = false; //重置，待下次轮询
            }

            @Override
            public void onLoginExpired() {
                // Handled like an error: the next counted second, already past the threshold,
                // sends the report again.
                rewardPending = false;
            }
        });
    }


}

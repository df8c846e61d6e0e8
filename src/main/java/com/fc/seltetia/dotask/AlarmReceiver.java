package com.fc.seltetia.dotask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lingku.apploadlib.log.LogUtil;

/**
 * 闹钟广播，启动前台应用监听
 */
public class AlarmReceiver extends BroadcastReceiver {
    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // init must run first, since start reads the context it stores. start returns early when
        // monitoring is disabled or already running.
        MonitorAppMgr.getInstance().init(context);
        MonitorAppMgr.getInstance().start();

        LogUtil.info("tag", "AlarmReceiver onReceive()");
    }
}

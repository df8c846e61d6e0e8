/*
 * Receives an alarm broadcast, hands it to the shared TaskRecordStore singleton's handleAlarm with
 * the receiving context, then logs that it ran.
 */
package cn.seltetia.dotask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brasarel.util.Logger;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TaskRecordStore.getInstance().handleAlarm(context);

        Logger.d("tag", "AlarmReceiver onReceive()");
    }
}

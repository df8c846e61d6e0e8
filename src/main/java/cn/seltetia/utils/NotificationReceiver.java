/*
 * Turns a broadcast into an activity launch: it takes the Intent stored in the "realIntent" extra
 * and starts it with the receiving context.
 */
package cn.seltetia.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent notificationIntent = intent.getParcelableExtra("realIntent");
		context.startActivity(notificationIntent);
	}
}

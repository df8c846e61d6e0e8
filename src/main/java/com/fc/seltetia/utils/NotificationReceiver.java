/*
 * Starts the activity intent carried in the broadcast's "realIntent" extra, using the receiving
 * context.
 */
package com.fc.seltetia.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startActivity(intent.getParcelableExtra("realIntent"));
    }

}

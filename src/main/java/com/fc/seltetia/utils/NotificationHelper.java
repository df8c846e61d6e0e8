/*
 * Shows a single persistent notification naming the app currently being tried, and removes it
 * again. It is a process-wide singleton, and nothing is posted until setEnabled(true) is called;
 * setOngoing adds the ongoing flag to later posts. The notification id, and on Android O and later
 * the channel id, come from appId's hashCode. One builder is reused, and only its text and tap
 * intent are replaced. A tap broadcasts to NotificationReceiver with an intent that reopens the
 * activity class that was current at posting time.
 */
package com.fc.seltetia.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKApplication;
import com.fc.seltetia.base.ZKBaseActivity;
import com.lingku.apploadlib.log.LogUtil;

public class NotificationHelper {
    /**
     * Created on the first getInstance call.
     */
    private static NotificationHelper instance = null;
    /**
     * Overwritten on every enabled showNotification call, even when nothing is posted, and
     * cancelNotification targets only this latest value.
     */
    private int notificationId;
    private NotificationManager notificationManager;
    /**
     * Holds the truncated name, which is what the duplicate check compares against.
     */
    private String currentName = "";
    private String currentAppId = "";
    private NotificationCompat.Builder notificationBuilder;

    /**
     * 当前是否显示了通知，避免重复显示
     */
    private boolean shown;

    /**
     * 通知是否是不可删除的固定通知
     */
    private boolean ongoing;

    private boolean enabled;

    public static NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    public NotificationHelper() {
        // Uses the application context, so the manager does not depend on any activity.
        notificationManager = (NotificationManager) ZKApplication.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void showNotification(String appId, String name) {
        if (!enabled) return;

        // Different appIds with equal hash codes share one notification id and channel.
        notificationId = appId.hashCode();
        // Nothing is posted without a name or a current activity, because that activity builds the
        // intents.
        if (!TextUtils.isEmpty(name) && ZKBaseActivity.currentActivity != null) {
            // The length is counted in chars, so "ABCDEFG" becomes "ABCDE...".
            if (name.length() > 5) {
                name = name.substring(0, 5) + "...";
            }

            // 已显示同名通知时不再重复显示
            if (shown && name.equals(currentName)) return;

            currentName = name;
            currentAppId = appId;

            String contentTxt = "正在试玩【" + currentName + "】赚钱";
            Bitmap largeIcon = BitmapFactory.decodeResource(ZKApplication.getInstance().getApplicationContext().getResources(),
                    R.drawable.ic_launcher);
            Intent realIntent = new Intent(Intent.ACTION_MAIN);
            realIntent.putExtra("appId", appId);
            realIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            realIntent.setClass(ZKBaseActivity.currentActivity, ZKBaseActivity.currentActivity.getClass());
            realIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Intent receiverIntent = new Intent(ZKBaseActivity.currentActivity, NotificationReceiver.class);
            receiverIntent.putExtra("realIntent", realIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT means each post replaces the extras of the
            // one shared PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ZKBaseActivity.currentActivity, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The builder keeps the activity and icons from its first creation; later calls change
            // only the text and the tap intent.
            if (notificationBuilder == null) {
                notificationBuilder = new NotificationCompat.Builder(ZKBaseActivity.currentActivity)
                        .setContentTitle("赚客运行中")
                        .setContentText(contentTxt)
                        .setContentIntent(pendingIntent)
                        .setLargeIcon(largeIcon)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.drawable.status_icon);
            } else {
                notificationBuilder.setContentText(contentTxt);
                notificationBuilder.setContentIntent(pendingIntent);
            }

            Notification notification = null;
            // On Android O and later, each notification id gets its own high-importance channel
            // with sound cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(notificationId + "", "应用通知",
                        NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
                notificationBuilder.setChannelId(notificationId + "");
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                notification = notificationBuilder.build();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                notification = notificationBuilder.getNotification();
            } else {
                notification = notificationBuilder.build();
            }
            if (ongoing) {
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
            }

            // FLAG_NO_CLEAR is always set, so clear-all does not remove the notification;
            // FLAG_ONGOING_EVENT is added only if ongoing was set.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notificationManager.notify(notificationId, notification);
            shown = true;
            LogUtil.log("tag", "show notification");
        }
    }

    /**
     * Both branches remove the notification the same way; on O and later, deleting the channel
     * also removes its notification. Only the enabled branch resets shown, so if disabled, a later
     * re-enable skips reposting the same name.
     */
    public void cancelNotification() {
        if (enabled) {
            if (notificationManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.deleteNotificationChannel(notificationId + "");
                } else {
                    notificationManager.cancel(notificationId);
                }
            }
            shown = false;
        } else {
            if (notificationManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.deleteNotificationChannel(notificationId + "");
                } else {
                    notificationManager.cancel(notificationId);
                }
            }
        }
    }

    public void setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}

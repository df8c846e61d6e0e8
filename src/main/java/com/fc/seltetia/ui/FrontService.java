/*
 * Foreground service that keeps an ongoing notification up while the app named in the "appName"
 * extra is being tried. Each onStartCommand reads the name, rebuilds the notification and posts it
 * with startForeground on channel zk110 under id 11110. It also starts a one-second Timer, but
 * only when none is running. onDestroy removes the channel (or cancels the notification on older
 * versions) and cancels the timer, so a later start counts again from zero.
 */
package com.fc.seltetia.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.fc.seltetia.R;

import java.util.Timer;
import java.util.TimerTask;

public class FrontService extends Service {

    private String appName;
    private Timer timer;

    private NotificationManager notificationManager;

    private final String channelId = "zk110";
    private final int notificationId = 11110;

    public FrontService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returns the package's launch intent flagged NEW_TASK, which is required when starting from a
     * non-activity context. A null context gives null. A package with no launchable activity
     * yields a null intent, the exception from setting its flags is printed, and null is returned.
     */
    public Intent getLaunchIntent(Context context, String packageName) {
        if (context != null) {
            Intent intent = null;
            try {
                PackageManager pm = context.getPackageManager();
                intent = pm.getLaunchIntentForPackage(packageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return intent;
        }
        return null;
    }

    public void showForegroundNotification() {
        Intent intentToLaunch = getLaunchIntent(getApplicationContext(), getPackageName());
        // Request code 100 with FLAG_UPDATE_CURRENT makes repeated starts reuse one PendingIntent
        // and replace its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 100,
                intentToLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = "赚客运行中";
        String content = "正在试玩【"+appName+"】赚钱";

        // A missing name would otherwise appear as "null" inside the brackets, so generic text
        // replaces it.
        if(TextUtils.isEmpty(appName)){
            content = "正在试玩应用赚钱";
        }

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        // Being ongoing and not auto-cancelled keeps the notification from being swiped away or
        // dismissed on tap. A null sound and a zero vibration pattern keep it silent before O.
        builder.setSmallIcon(R.drawable.status_icon)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setVibrate(new long[]{0L})
                .setSound(null).setOngoing(true);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From O on, the channel governs sound and vibration. Creating it again with the same id
        // on each start adds no duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "赚客通知", importance);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationChannel.setSound(null, null);

            notificationManager.createNotificationChannel(notificationChannel);

        }
        // Called on every start command, so each start of the service is followed by
        // startForeground.
        startForeground(notificationId, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null){
            appName = intent.getStringExtra("appName");
        }

        showForegroundNotification();
        startTimer();

        // A null intent leaves appName as it was; in a fresh instance that is null, which produces
        // the generic text.
        return super.onStartCommand(intent, flags, startId);
    }

    private int secondsElapsed;
    /**
     * The guard keeps a second Timer from starting, so secondsElapsed resets only when a new Timer
     * is created.
     */
    private void startTimer(){
        if(timer != null){
            return;
        }

        secondsElapsed = 0;

        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's own thread once per second, starting immediately.
                secondsElapsed++;
            }
        }, 0, 1000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Deleting the channel on O and later also removes the notifications posted to it.
                notificationManager.deleteNotificationChannel(channelId);
            }else{
                notificationManager.cancel(notificationId);
            }
        }

        if(timer != null){
            timer.cancel();
            timer = null;
        }

    }

}

/*
 * Checks how the app reacts to system events after login. Package added and removed broadcasts
 * must update InstalledAppCache and the tip on an open HighTaskInforActivity. The ongoing
 * notification from NotificationHelper must open MainActivityNew with its appId. A task screen
 * must start FrontService, whose foreground notification points at TestActivity. Firing the alarm
 * the main screen scheduled must set MonitorAppMgr running again.
 */
package com.fc.seltetia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.fc.seltetia.R;
import com.fc.seltetia.cache.InstalledAppCache;
import com.fc.seltetia.dotask.MonitorAppMgr;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.FrontService;
import com.fc.seltetia.ui.MainActivityNew;
import com.fc.seltetia.ui.TestActivity;
import com.fc.seltetia.ui.high.HighPicTaskGalleryAty;
import com.fc.seltetia.ui.high.HighTaskInforActivity;
import com.fc.seltetia.utils.NotificationHelper;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import testutil.Device;
import testutil.StandIn;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @ClassRule
    @Rule
    public static final StandIn standIn = new StandIn();

    @Test
    public void installEventReachesTheOpenTaskScreen() throws Exception {
        Application app = Device.prepare();
        Device.launch();
        Wait.until(() -> AppState.isLoggedIn);
        HighTaskInforActivity screen = Robolectric.buildActivity(HighTaskInforActivity.class,
                new Intent(app, HighTaskInforActivity.class).putExtra("appId", "2001")).setup().get();
        // Waits until the root container is visible, so the task screen's content is in place
        // before the events arrive.
        Wait.until(() -> screen.findViewById(R.id.rootContainer).getVisibility() == View.VISIBLE);
        TextView tip = screen.findViewById(R.id.openTip);

        // the system installs the task's app and says so
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.stand.highread";
        // The package manager learns of the package before the broadcast, so anything reading it
        // on receipt finds it installed; the removal below follows the same order.
        shadowOf(app.getPackageManager()).installPackage(installed);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.stand.highread")));
        // Installing switches the tip to pic_tips1, and removal switches it back to pic_tips.
        Wait.until(() -> app.getString(R.string.pic_tips1).equals(tip.getText().toString()));
        assertTrue(InstalledAppCache.installedPackages.containsKey("com.stand.highread"));

        // and removes it
        shadowOf(app.getPackageManager()).deletePackage("com.stand.highread");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.stand.highread")));
        Wait.until(() -> app.getString(R.string.pic_tips).equals(tip.getText().toString()));
        assertFalse(InstalledAppCache.installedPackages.containsKey("com.stand.highread"));
    }

    @Test
    public void ongoingNotificationTapOpensItsScreen() throws Exception {
        Application app = Device.prepare();
        Device.launch();
        Wait.until(() -> AppState.isLoggedIn);
        // the monitor shows the ongoing notification while the user tries an app
        NotificationHelper.getInstance().showNotification("2001", "高奖阅读");
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("2001".hashCode());
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Fires the PendingIntent as a tap would, then lets queued work run.
        shown.contentIntent.send();
        Wait.until(() -> true);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivityNew.class.getName(), opened.getComponent().getClassName());
        assertEquals("2001", opened.getStringExtra("appId"));

        // a task screen starts the foreground service, whose notification names the app tried
        Robolectric.buildActivity(HighPicTaskGalleryAty.class, new Intent(app, HighPicTaskGalleryAty.class).putExtra("appId", "2002")).setup();
        Intent[] start = new Intent[1];
        // The assignment inside the check keeps the first started service's intent once there is
        // one.
        Wait.until(() -> (start[0] = shadowOf(app).getNextStartedService()) != null);
        // Robolectric does not run started services, so the test builds FrontService from that
        // intent and runs create and one start command.
        FrontService front = Robolectric.buildService(FrontService.class, start[0]).create().startCommand(0, 1).get();
        Notification running = shadowOf(front).getLastForegroundNotification();
        assertEquals("正在试玩【图集收藏】赚钱", running.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's tap intent, as saved by the shadow, targets TestActivity.
        assertEquals(TestActivity.class.getName(), shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void mainScreensAlarmStartsTheMonitorAgain() throws Exception {
        Application app = Device.prepare();
        Device.launch();
        Wait.until(() -> AppState.isLoggedIn);
        // the monitor's thread has stopped; the alarm the main screen set goes off
        ReflectionHelpers.setField(MonitorAppMgr.getInstance(), "running", false);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The next scheduled alarm is taken to be the one the main screen set at launch.
        alarm.operation.send();
        Wait.until(() -> true);
        assertTrue(ReflectionHelpers.<Boolean>getField(MonitorAppMgr.getInstance(), "running"));
    }
}

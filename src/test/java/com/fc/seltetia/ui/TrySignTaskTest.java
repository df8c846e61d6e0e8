/*
 * Drives the try-app task and the sign task end to end under Robolectric, against the StubServer
 * that the StandIn rule runs. Each flow taps a row in the hub. The detail screen then downloads,
 * the shadow package manager installs the package, PACKAGE_ADDED is broadcast and the app is
 * started. The tests then wait for the done call that the server records. inFront feeds
 * ShadowUsageStatsManager entries with a rising lastTimeUsed, so the monitor takes the latest
 * package as the one in front. newProcess clears the singletons' static fields by reflection.
 * stopMonitor clears the monitor's running flag and sleeps, so every test starts and ends with no
 * counting thread left from another.
 */
package com.fc.seltetia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brasarel.cache.ImageLoader;
import com.brasarel.cache.ImageRequest;
import com.brasarel.cache.LoadCallback;
import com.brasarel.event.MessageCenter;
import com.fc.seltetia.R;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.dotask.AppMonitorDao;
import com.fc.seltetia.dotask.DoTaskRecord;
import com.fc.seltetia.dotask.ForegroundAppDetector;
import com.fc.seltetia.dotask.MonitorAppMgr;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.utils.NotificationHelper;
import com.fc.seltetia.utils.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;

import stubserver.StubServer;
import stubserver.Tasks;
import testutil.Device;
import testutil.StandIn;
import testutil.Wait;

/**
 * Trying an app and signing into one: from the hub's row through download, install and open to the
 * done report, the foreground time counted from the usage stats the host gives; time away, a
 * restart of the monitor and a give-up.
 */
@RunWith(RobolectricTestRunner.class)
public class TrySignTaskTest {

    /**
     * Gives each test a running server; server().calls(api) lists the requests it got for one api,
     * in order, and most asserts read from it.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * Set by Device.prepare, either in tapHubRow or at the start of a test; inFront and
     * downloadInstallOpen read it, so they only work after that.
     */
    private Application app;
    /** The host's usage stats: each entry newer than the last, the newest is the app in front. */
    private long usedAt = 1000;

    @Before
    public void setUp() throws Exception {
        // Both keys are set to empty strings before each test, so every test starts from the same
        // stored value for them.
        PrefsHelper.getInstance().putString("taskTips", "");
        PrefsHelper.getInstance().putString("scanRecord", "");
        // a new process: the monitor, its detector and the notification start over
        newProcess();
    }

    @After
    public void tearDown() throws Exception {
        // Without clearing the flag, the monitor thread of this test would keep counting while the
        // next test runs.
        stopMonitor();
    }

    /**
     * MonitorAppMgr, ForegroundAppDetector and NotificationHelper each keep their object in a
     * static field named instance. Setting each of these to null leaves no object from an earlier
     * test in them. If a class lacks the field, getDeclaredField throws and the test fails in
     * setUp.
     */
    private static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{MonitorAppMgr.class, ForegroundAppDetector.class, NotificationHelper.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** The process dies: the monitor thread stops with it, what it saved stays. */
    private static void stopMonitor() throws Exception {
        // Only the flag on the current instance is cleared. Records the monitor already saved are
        // left as they are, which the restart test relies on.
        java.lang.reflect.Field running = MonitorAppMgr.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(MonitorAppMgr.getInstance(), false);
        // The 1.1 s sleep gives the thread time to see the cleared flag and leave before the test
        // reads or replaces the singleton.
        Thread.sleep(1100);
    }

    /** The host's usage stats say this package is the one in front now (usage access granted). */
    private void inFront(String packageName) {
        // The same stats object is added under INTERVAL_BEST and INTERVAL_DAILY, so a query with
        // either interval finds it.
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        // The time span from 0 to half of Long.MAX_VALUE covers any query window. lastTimeUsed
        // comes from usedAt++, so the first call stamps 1000 and the next 1001, and the package of
        // the latest call is always the newest entry.
        android.app.usage.UsageStats stats = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 2)
                .setLastTimeUsed(usedAt++).build();
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, stats);
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats);
    }

    /** Logs in, the main page jumps to the hub's tab (1 apps, 2 signs) and the row is tapped. */
    private Intent tapHubRow(String tab, int listId, String name) {
        // Logs in through the main screen and caches the row icon's image URL in advance. The hub
        // then opens from the intent that onJump makes the main screen start.
        app = Device.prepare();
        MainActivityNew main = Device.launch();
        Wait.until(() -> AppState.isLoggedIn);
        Device.imageCached(standIn.server().baseUrl() + "files/img/app.png");
        Device.pageCalls(main, "onJump", "{\"type\":" + tab + "}");
        TaskListActivity hub = Robolectric.buildActivity(TaskListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // A tab of "1" picks highTaskPage; any other value picks signTaskPage. listId must be a
        // list inside that page.
        ListView list = (tab.equals("1") ? hub.highTaskPage : hub.signTaskPage).findViewById(listId);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Scrolls one row at a time and runs the looper so the row is laid out. The child index is
        // the position minus the first visible one. The loop has no end bound, so a name that is
        // in no row ends in an exception once the position runs past the rows.
        for (int position = 0; ; position++) {
            list.setSelection(position);
            Wait.until(() -> true);
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            TextView nameView = row.findViewById(R.id.name);
            if (nameView != null && name.equals(nameView.getText().toString())) {
                // The click goes to the view R.id.rl inside the row, not to the row itself.
                row.findViewById(R.id.rl).performClick();
                break;
            }
        }
        // peek only waits for the start; getNextStartedActivity then takes the intent off the
        // queue so the caller receives it.
        Wait.until(() -> shadowOf(hub).peekNextStartedActivity() != null);
        return shadowOf(hub).getNextStartedActivity();
    }

    /**
     * The detail screen's button: download (the apk from the stand-in), the system installer (the
     * host installs the package and sends PACKAGE_ADDED), back on the screen the app is opened.
     */
    private void downloadInstallOpen(ActivityController<?> detail, String packageName) {
        TextView button = detail.get().findViewById(R.id.downStatus);
        // The button only takes clicks once the screen has bound it, which can happen after setup
        // returns.
        Wait.until(() -> button.hasOnClickListeners() && button.isClickable());
        button.performClick();
        Wait.until(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && "application/vnd.android.package-archive".equals(next.getType());
        });
        shadowOf(app).getNextStartedActivity();
        // The installer covers the screen, so the screen is paused and stopped while the package
        // is added.
        detail.pause().stop();
        // Registers the package and a launcher activity named <package>.Main with a MAIN/LAUNCHER
        // filter, so the package manager can resolve a launch intent for it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        // Runs the looper so the PACKAGE_ADDED broadcast reaches its receivers before the screen
        // resumes.
        Wait.until(() -> true);
        // Resuming the screen is what makes it start the installed app; the wait matches any
        // started activity whose component is in the package.
        detail.restart().resume();
        Wait.until(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && next.getComponent() != null && packageName.equals(next.getComponent().getPackageName());
        });
        shadowOf(app).getNextStartedActivity();
        // The app is left in front, which is the state the monitor counts in.
        detail.pause().stop();
    }

    /** The try-app task's screen from the hub's row, its app opened and monitored. */
    private ActivityController<PlayTaskDetailActivity> openTryApp(int seconds) throws Exception {
        // a short required time: the test waits that many real seconds
        Tasks.of(standIn.server()).find("1001").put("RequestTime", seconds);
        // The try-app task is row "试玩速记" in list downlist on tab "1".
        Intent intent = tapHubRow("1", R.id.downlist, "试玩速记");
        ActivityController<PlayTaskDetailActivity> detail = Robolectric.buildActivity(PlayTaskDetailActivity.class, intent).setup();
        // Waits until the screen has requested the task info, so the detail is loaded before the
        // package becomes the one in front.
        Wait.until(() -> !standIn.server().calls("xianshi/info").isEmpty());
        // The package is put in front before it is installed, so the monitor sees it as soon as
        // counting starts.
        inFront("com.stand.trynote");
        downloadInstallOpen(detail, "com.stand.trynote");
        return detail;
    }

    private String finishDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives "" when there is no dialog or it is hidden, so callers' contains checks just keep
        // waiting rather than throw.
        return dialog == null || !dialog.isShowing() ? "" : Device.texts(dialog.getWindow().getDecorView());
    }

    @Test
    public void tryAppFromTheHubRowIsCountedAndReportedDone() throws Exception {
        // A required time of 2 means the test waits about two real seconds for the done call.
        ActivityController<PlayTaskDetailActivity> detail = openTryApp(2);
        TextView name = detail.get().findViewById(R.id.name);
        assertTrue(name.getText().toString(), name.getText().toString().contains("试玩速记"));
        // The reward text is expected to be exactly "1.50", as formatted from the server's task
        // 1001.
        assertEquals("1.50", ((TextView) detail.get().findViewById(R.id.rmb)).getText().toString());
        DoTaskRecord record = MonitorAppMgr.getInstance().findTaskByAppId("1001");
        assertEquals("com.stand.trynote", record.packageName);
        assertEquals(1, record.taskType);
        // the ongoing notification while the app is in front
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array, because the lambda cannot assign a local variable.
        Notification[] shown = new Notification[1];
        Wait.until(() -> {
            for (Notification notice : shadowOf(notices).getAllNotifications()) {
                if ("正在试玩【试玩速记】赚钱".equals(String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    shown[0] = notice;
                }
            }
            return shown[0] != null;
        });
        // The notification must carry FLAG_ONGOING_EVENT.
        assertTrue((shown[0].flags & Notification.FLAG_ONGOING_EVENT) != 0);

        Wait.until(() -> !standIn.server().calls("xianshi/done").isEmpty());
        StubServer.Call done = standIn.server().calls("xianshi/done").get(0);
        assertEquals("1001", done.params.optString("appId"));
        assertEquals("1", done.params.optString("type"));
        // openTime is recordTime divided by 1000 with integer division; for example a recordTime
        // of 123456789 is sent as "123456".
        assertEquals(String.valueOf(record.recordTime / 1000), done.params.optString("openTime"));
        Wait.until(() -> finishDialogText().contains("试玩速记"));
        // postStatus 1 is what the record holds once the done call has been made.
        assertEquals(1, MonitorAppMgr.getInstance().findTaskByAppId("1001").postStatus);
        assertTrue(record.progress >= 2);
        // Only one done call, even though the app stayed in front after the time was reached.
        assertEquals(1, standIn.server().calls("xianshi/done").size());
    }

    @Test
    public void signFromTheHubRowShowsTheSignDaysAndIsReportedDone() throws Exception {
        // Task 4001 needs two seconds, so the test finishes in real time.
        Tasks.of(standIn.server()).find("4001").put("RequestTime", 2);
        Intent intent = tapHubRow("2", R.id.extralist, "签到天气");
        // Tapping the sign row sends one shendu/rob call with IDTask 4001 before the detail opens.
        assertEquals("[4001]", sentIds("shendu/rob", "IDTask"));
        ActivityController<SignTaskInforActivity> detail = Robolectric.buildActivity(SignTaskInforActivity.class, intent).setup();
        Wait.until(() -> !standIn.server().calls("shendu/info").isEmpty());
        Wait.until(() -> detail.get().findViewById(R.id.rootContainer).getVisibility() == View.VISIBLE);
        // The sign list shows three day rows for this task.
        assertEquals(3, ((android.view.ViewGroup) detail.get().findViewById(R.id.signList)).getChildCount());
        inFront("com.stand.signweather");
        downloadInstallOpen(detail, "com.stand.signweather");
        // Sign tasks are recorded with taskType 2, try-app tasks with 1.
        assertEquals(2, MonitorAppMgr.getInstance().findTaskByAppId("4001").taskType);

        Wait.until(() -> !standIn.server().calls("shendu/done").isEmpty());
        assertEquals("4001", standIn.server().calls("shendu/done").get(0).params.optString("appId"));
        assertEquals("2", standIn.server().calls("shendu/done").get(0).params.optString("type"));
        Wait.until(() -> finishDialogText().contains("签到天气"));

        // the task goes on: day 1 signed, day 2 today, day 3 to come
        ActivityController<SignTaskInforActivity> again = Robolectric.buildActivity(SignTaskInforActivity.class, intent).setup();
        Wait.until(() -> again.get().findViewById(R.id.rootContainer).getVisibility() == View.VISIBLE);
        android.view.ViewGroup days = again.get().findViewById(R.id.signList);
        assertEquals(View.GONE, days.getChildAt(0).findViewById(R.id.gold).getVisibility());
        assertEquals(View.VISIBLE, days.getChildAt(1).findViewById(R.id.doing).getVisibility());
        assertEquals(View.VISIBLE, days.getChildAt(2).findViewById(R.id.gold).getVisibility());
    }

    @Test
    public void timeAwayDoesNotCountAndTheRecordSurvivesARestartOfTheMonitor() throws Exception {
        // A three-second task, so it cannot finish while the test checks time away.
        openTryApp(3);
        // the user leaves the app for another one: nothing is counted
        inFront("com.other.app");
        // The progress at the moment another package became the newest in the usage stats.
        int before = MonitorAppMgr.getInstance().findTaskByAppId("1001").progress;
        // Waits 2.5 s and then runs the looper; the progress must not have moved and no done call
        // must have gone out.
        Thread.sleep(2500);
        Wait.until(() -> true);
        assertEquals(before, MonitorAppMgr.getInstance().findTaskByAppId("1001").progress);
        assertTrue(standIn.server().calls("xianshi/done").isEmpty());

        // back in the app for a second, then the process dies: the next one has the record from the database
        inFront("com.stand.trynote");
        // Goes on only once at least one more unit has been counted with the app back in front.
        Wait.until(() -> MonitorAppMgr.getInstance().findTaskByAppId("1001").progress > before);
        stopMonitor();
        // Read after the thread has stopped, so nothing can change it before the comparison.
        int counted = MonitorAppMgr.getInstance().findTaskByAppId("1001").progress;
        newProcess();
        // The new instance loads the record from the database, so its progress matches the value
        // counted before.
        MonitorAppMgr.getInstance().init(app);
        assertEquals(counted, MonitorAppMgr.getInstance().findTaskByAppId("1001").progress);
        // the main screen's alarm starts the monitor again, which counts on to the end
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the next scheduled alarm, which restarts the monitor; counting then goes on from
        // the saved progress until the done call.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        Wait.until(() -> !standIn.server().calls("xianshi/done").isEmpty());
        assertEquals("1001", standIn.server().calls("xianshi/done").get(0).params.optString("appId"));
    }

    @Test
    public void aClosedScreenHearsNoMoreAndAFinishedRecordIsConfirmedBeforeTheTaskLoads() throws Exception {
        app = Device.prepare();
        Device.launch();
        Wait.until(() -> AppState.isLoggedIn);
        // Opens task 1001 directly by its extra, without the hub row.
        Intent intent = new Intent(app, PlayTaskDetailActivity.class).putExtra("appId", "1001");
        // the system closes the task screen (a rotation, say): the monitor's news no longer reach it
        ActivityController<PlayTaskDetailActivity> closed = Robolectric.buildActivity(PlayTaskDetailActivity.class, intent).setup();
        Wait.until(() -> !standIn.server().calls("xianshi/info").isEmpty());
        Wait.until(() -> true);
        // Destroying the first screen is what should unregister it from MessageCenter's messages.
        closed.pause().stop().destroy();
        // A record that is already finished (postStatus 1), added without any counting.
        DoTaskRecord record = new DoTaskRecord();
        record.appId = "1001";
        record.packageName = "com.stand.trynote";
        record.taskType = 1;
        record.postStatus = 1;
        MonitorAppMgr.getInstance().addOrUpdateTask(record);
        Dialog before = ShadowDialog.getLatestDialog();
        // If the destroyed screen were still registered, this message would open a finish dialog.
        // Comparing the latest dialog before and after shows that none opened.
        MessageCenter.getInstance().post(2, 1, 0, "1001");
        Wait.until(() -> true);
        assertEquals(before, ShadowDialog.getLatestDialog());

        // the task's info never comes (the backend out of reach): the finished record is confirmed all the same
        StubServer gone = StubServer.start();
        gone.stop();
        AppConstants.apiBaseUrl = gone.apiUrl();
        ActivityController<PlayTaskDetailActivity> detail = Robolectric.buildActivity(PlayTaskDetailActivity.class, intent).setup();
        // The new screen shows its dialog for the finished record even though the info never
        // loads.
        Wait.until(() -> ShadowDialog.getLatestDialog() != before);
        // Stops and restarts the screen before the tap, so the dialog must work on a screen that
        // has been in the background.
        detail.pause().stop().restart();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn).performClick();
        assertTrue(detail.get().isFinishing());
        // Confirming removes the record, and the screen finishes.
        assertNull(MonitorAppMgr.getInstance().findTaskByAppId("1001"));
    }

    @Test
    public void givingUpAsksThenFreesTheTaskAndClearsTheRecord() throws Exception {
        // Thirty seconds, so the task cannot finish before the test gives it up.
        ActivityController<PlayTaskDetailActivity> detail = openTryApp(30);
        assertEquals("1001", MonitorAppMgr.getInstance().findTaskByAppId("1001").appId);
        // The screen was stopped when the app opened; it is brought back so Back reaches it.
        detail.restart().resume();
        detail.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The left button of the Back dialog confirms the give-up.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        Wait.until(() -> detail.get().isFinishing());
        // The giveup call carries the task under "id" and its kind under "type", 1 for a try-app
        // task.
        assertEquals("[1001]", sentIds("giveup", "id"));
        assertEquals("[1]", sentIds("giveup", "type"));
        assertNull(MonitorAppMgr.getInstance().findTaskByAppId("1001"));
        ArrayList<DoTaskRecord> saved = new ArrayList<>();
        // Reads the database directly, to show that the record is gone from storage as well as
        // from memory.
        new AppMonitorDao(RuntimeEnvironment.getApplication()).loadTasks(saved);
        assertEquals(0, saved.size());

        // one task screen enables the monitor, gives up, and the next enables it at once: one thread counts
        MonitorAppMgr.getInstance().enable();
        MonitorAppMgr.getInstance().pause();
        MonitorAppMgr.getInstance().enable();
        Thread.sleep(1500);
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getSimpleName().equals("MonitorThread")).count());
    }

    /**
     * Joins the values of one parameter across all calls to an api, in order. One call with 1001
     * gives "[1001]", and no calls give "[]".
     */
    private String sentIds(String api, String key) {
        ArrayList<String> values = new ArrayList<>();
        for (StubServer.Call call : standIn.server().calls(api)) {
            values.add(call.params.optString(key));
        }
        return values.toString();
    }
}

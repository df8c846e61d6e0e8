/*
 * Runs the market tasks from the task hub under Robolectric against the StandIn stub server.
 * fromHub logs in once per test, finds the task's row by id and returns the detail intent the hub
 * starts, giving up any doing task along the way. installed and marketInstalled play the host's
 * installer by adding a package and cycling the activity through stop and restart. inFront fakes
 * usage stats so the market counts as the app in front for the timed steps. submitScreenshot walks
 * the choice and filter screens to a submit, and setUp and tearDown release the process-wide
 * MonitorAppMgr around each test.
 */
package com.fc.seltetia.ui.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fc.seltetia.R;
import com.fc.seltetia.dotask.MonitorAppMgr;
import com.fc.seltetia.model.tagNewPlayTaskListItem;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.high.ChoicePicActivity;
import com.fc.seltetia.ui.high.HighTaskTest;
import com.fc.seltetia.ui.jt.PicTaskFilterActivity;
import com.fc.seltetia.ui.MainActivityNew;
import com.fc.seltetia.ui.TaskListActivity;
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

import java.io.File;

import stubserver.StubServer;
import stubserver.Tasks;
import testutil.Device;
import testutil.StandIn;
import testutil.Wait;

/** A market task from the hub: the market app downloaded and opened on the app's page, its time counted, done reported. */
@RunWith(RobolectricTestRunner.class)
public class MarketTaskTest {

    /**
     * The stub server whose task data, recorded calls and files the tests read and change; a new
     * one per test.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void setUp() throws Exception {
        // Both keys are written before any screen starts, so values left by an earlier test do not
        // carry over.
        PrefsHelper.getInstance().putString("taskTips", "");
        PrefsHelper.getInstance().putString("scanRecord", "");
        // the monitor of an earlier test in this JVM stops; the login starts it over on this app
        MonitorAppMgr.getInstance().release();
    }

    @After
    public void tearDown() {
        // Released after the test too, so its monitor does not outlive it.
        MonitorAppMgr.getInstance().release();
    }

    /** The host's usage stats: usage access granted, the package last in front. */
    private static void inFront(String packageName) {
        // One record for both the daily and the best interval, so a query on either finds it; the
        // last time stamp far past now keeps the range open, and last used is now.
        UsageStatsManager usm = (UsageStatsManager) RuntimeEnvironment.getApplication().getSystemService(Context.USAGE_STATS_SERVICE);
        for (int interval : new int[]{UsageStatsManager.INTERVAL_DAILY, UsageStatsManager.INTERVAL_BEST}) {
            shadowOf(usm).addUsageStats(interval, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName(packageName).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 2)
                    .setLastTimeUsed(System.currentTimeMillis()).build());
        }
    }

    /**
     * Built by the first fromHub of a test and reused by later calls; null again in every new test
     * instance.
     */
    private TaskListActivity hub;

    /** The hub's row of the task tapped, after the login (a doing task given up): the detail screen the hub starts. */
    private Intent fromHub(String id) throws Exception {
        if (hub == null) {
            MainActivityNew main = Device.launch();
            Wait.until(() -> AppState.isLoggedIn);
            // Both logos the hub's rows use are marked as cached under the stub server's URL.
            for (String logo : new String[]{"img/app.png", "img/market.png"}) {
                Device.imageCached(standIn.server().baseUrl() + "files/" + logo);
            }
            // Type 1 starts the hub, whose intent is consumed just below.
            Device.pageCalls(main, "onJump", "{\"type\":1}");
            hub = Robolectric.buildActivity(TaskListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        }
        ListView list = hub.findViewById(R.id.downlist);
        // More than eight entries means the list has loaded; the search below walks adapter
        // positions, and an absent id ends with getItem failing past the end.
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 8);
        int position = 0;
        // Skips entries that are not tagNewPlayTaskListItem or have no highTaskListItem, until
        // one's IDTask equals id.
        while (!(list.getAdapter().getItem(position) instanceof tagNewPlayTaskListItem)
                || ((tagNewPlayTaskListItem) list.getAdapter().getItem(position)).highTaskListItem == null
                || !id.equals(((tagNewPlayTaskListItem) list.getAdapter().getItem(position)).highTaskListItem.IDTask)) {
            position++;
        }
        // getChildAt below counts from the first visible position, so the row must be scrolled
        // into view first.
        list.setSelection(position);
        Wait.until(() -> true);
        // Drains intents started earlier, by the main page or an earlier call, so peek and get
        // below see only what this tap starts.
        while (shadowOf(hub).getNextStartedActivity() != null) {
            // what the screens before started is passed over
        }
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.rl).performClick();
        // A dialog showing right after the tap is taken as the give-up prompt, and its left button
        // is pressed.
        boolean givingUp = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        if (givingUp) {
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        }
        // a doing task that the hub has not heard of: the grab is refused, the list reloads with it, and the next tap asks to give it up
        Wait.until(() -> shadowOf(hub).peekNextStartedActivity() != null || !givingUp && hub.getDoingTask() != null);
        // If nothing started, the grab was refused; the call repeats on the reloaded list until a
        // detail screen starts.
        return shadowOf(hub).peekNextStartedActivity() == null ? fromHub(id) : shadowOf(hub).getNextStartedActivity();
    }

    /** The start button downloads the market app; the host installs it; back on the screen. */
    private static void marketInstalled(ActivityController<? extends android.app.Activity> controller) {
        android.app.Activity task = controller.get();
        task.findViewById(R.id.taskStart).performClick();
        // The button shows the installing label once the market app has downloaded.
        Wait.until(() -> "安装中".equals(((TextView) task.findViewById(R.id.taskStart)).getText().toString()));
        installed(controller, "com.stand.market");
    }

    /** The host installs the package (now); back on the screen. */
    private static void installed(ActivityController<? extends android.app.Activity> controller, String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        // firstInstallTime is the moment of this install.
        app.firstInstallTime = System.currentTimeMillis();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        // pause through resume replays leaving for the installer and coming back, so the screen's
        // resume handling sees the new package.
        controller.pause().stop().restart().start().resume();
        Wait.until(() -> true);
    }

    /** The system's screenshot in Pictures/screenshots, of the screen's size, in the MediaStore; then the
     *  screen's choicePic: ChoicePicActivity, its slot picked in PicTaskFilterActivity, submitted. */
    private static void submitScreenshot(android.app.Activity screen) throws Exception {
        PrefsHelper.getInstance().putBoolean("galleryScreenshotTip", true);
        // HighTaskTest's provider, filled with six columns per row: path, id 1, the name twice,
        // added and modified.
        Robolectric.setupContentProvider(HighTaskTest.MediaImages.class, MediaStore.AUTHORITY);
        File png = Device.png(new File(Environment.getExternalStorageDirectory(), "Pictures/screenshots/Screenshot_1.png"),
                AppState.screenWidth, AppState.screenHeight);
        // Added 30 s ago, in seconds.
        long added = System.currentTimeMillis() / 1000 - 30;
        HighTaskTest.MediaImages.rows.add(new Object[]{png.getPath(), 1, png.getName(), png.getName(), added, added});
        screen.findViewById(R.id.choicePic).performClick();
        Intent choice = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChoicePicActivity.class.getName(), choice.getComponent().getClassName());
        ChoicePicActivity choose = Robolectric.buildActivity(ChoicePicActivity.class, choice).setup().get();
        ((android.widget.LinearLayout) choose.findViewById(R.id.picList)).getChildAt(0).findViewById(R.id.picRL).performClick();
        Intent filter = shadowOf(choose).getNextStartedActivity();
        PicTaskFilterActivity picker = Robolectric.buildActivity(PicTaskFilterActivity.class, filter).setup().get();
        android.widget.GridView grid = picker.findViewById(R.id.grid);
        Wait.until(() -> grid.getAdapter().getCount() > 0);
        // Picks position 0 without a view; its result then goes back to the choice screen.
        grid.performItemClick(null, 0, 0);
        shadowOf(choose).receiveResult(filter, android.app.Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        choose.findViewById(R.id.submit).performClick();
        // Submitting uploads and finishes the choice screen; only then is its result handed to the
        // task screen.
        Wait.until(choose::isFinishing);
        shadowOf(screen).receiveResult(choice, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
    }

    @Test
    public void marketTaskOpensTheMarketCountsItsTimeAndReportsDone() throws Exception {
        Tasks.of(standIn.server()).find("3001").put("OpenTime", 2);
        Device.prepare();
        inFront("com.stand.market");
        Intent detail = fromHub("3001");
        assertEquals(PlatformDownAty.class.getName(), detail.getComponent().getClassName());

        ActivityController<PlatformDownAty> controller = Robolectric.buildActivity(PlatformDownAty.class, detail).setup();
        PlatformDownAty task = controller.get();
        // Both the gaoe/info call and the visible root mean the detail has loaded.
        Wait.until(() -> !standIn.server().calls("gaoe/info").isEmpty() && task.findViewById(R.id.rootContainer).getVisibility() == View.VISIBLE);
        assertEquals("3001", standIn.server().calls("gaoe/info").get(0).params.optString("IDTask"));
        boolean front = false;
        // Drains every started service; FrontService must be among them.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            front |= com.fc.seltetia.ui.FrontService.class.getName().equals(service.getComponent().getClassName());
        }
        assertTrue(front);

        // the keyword to the clipboard frees the start button, which downloads the market app
        task.findViewById(R.id.copyKeywords).performClick();
        ClipboardManager clip = (ClipboardManager) task.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("市场下载", clip.getPrimaryClip().getItemAt(0).getText().toString());
        task.findViewById(R.id.taskStart).performClick();
        Wait.until(() -> "安装中".equals(((TextView) task.findViewById(R.id.taskStart)).getText().toString()));
        // The downloaded app goes to the installer as a package archive.
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // the host installs it; back on the page the market opens on the task app's page
        installed(controller, "com.stand.market");
        Intent details = shadowOf(task).getNextStartedActivity();
        // The details intent is aimed at the market's package and names the task app's id.
        assertEquals("market://details?id=com.stand.marketdown", details.getDataString());
        assertEquals("com.stand.market", details.getPackage());

        // the task app installed from the market is this task's install: "继续任务" opens the market again
        installed(controller, "com.stand.marketdown");
        task.findViewById(R.id.taskStart).performClick();
        assertEquals("market://details?id=com.stand.marketdown", shadowOf(task).getNextStartedActivity().getDataString());

        // two seconds with the market in front: done reported, the page offers to finish
        Wait.until(() -> !standIn.server().calls("gaoe/market/done").isEmpty() && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        StubServer.Call done = standIn.server().calls("gaoe/market/done").get(0);
        // not before the market's two seconds were counted
        assertTrue(MonitorAppMgr.getInstance().findTaskByAppId("3001").progress >= 2);
        assertEquals("3001", done.params.optString("appId"));
        // type is 4 for this report.
        assertEquals("4", done.params.optString("type"));
        Dialog finish = ShadowDialog.getLatestDialog();
        // The finish dialog shows 1.20, and its button finishes the screen.
        assertTrue(Device.texts(finish.getWindow().getDecorView()).contains("1.20"));
        finish.findViewById(R.id.dialog_btn).performClick();
        assertTrue(task.isFinishing());
    }

    @Test
    public void downloadScreenshotTaskCountsTheMarketThenUploadsTheScreenshot() throws Exception {
        Tasks.of(standIn.server()).find("3002").put("OpenTime", 2);
        Device.prepare();
        inFront("com.stand.market");
        // first a market task whose app came from the market, given up in the hub for this one
        ActivityController<PlatformDownAty> given = Robolectric.buildActivity(PlatformDownAty.class, fromHub("3001")).setup();
        Wait.until(() -> given.get().findViewById(R.id.rootContainer).getVisibility() == View.VISIBLE);
        given.get().findViewById(R.id.copyKeywords).performClick();
        marketInstalled(given);
        // With marketdown installed, task 3001 stays a doing task that fromHub gives up for 3002.
        installed(given, "com.stand.marketdown");
        Intent detail = fromHub("3002");
        assertEquals(PlatformDownJTAty.class.getName(), detail.getComponent().getClassName());
        ActivityController<PlatformDownJTAty> controller = Robolectric.buildActivity(PlatformDownJTAty.class, detail).setup();
        PlatformDownJTAty task = controller.get();
        Wait.until(() -> task.findViewById(R.id.rootContainer).getVisibility() == View.VISIBLE);
        // The screenshot step stays locked until the market time is counted.
        assertTrue(!task.findViewById(R.id.choicePic).isClickable());
        task.findViewById(R.id.copyKeywords).performClick();
        ClipboardManager clip = (ClipboardManager) task.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("市场下载截图", clip.getPrimaryClip().getItemAt(0).getText().toString());
        // the market is there already: the start button opens it
        task.findViewById(R.id.taskStart).performClick();
        assertEquals("market://details?id=com.stand.marketshot", shadowOf(task).getNextStartedActivity().getDataString());
        // its app installed from the market: "继续任务" opens the market again
        installed(controller, "com.stand.marketshot");
        task.findViewById(R.id.taskStart).performClick();
        assertEquals("market://details?id=com.stand.marketshot", shadowOf(task).getNextStartedActivity().getDataString());

        // two seconds with the market in front free the screenshot step
        Wait.until(() -> task.findViewById(R.id.choicePic).isClickable());
        submitScreenshot(task);
        // The upload of the picked screenshot goes to gaoe/uploadlist with the task id as appId.
        StubServer.Call upload = standIn.server().calls("gaoe/uploadlist").get(0);
        assertEquals("3002", upload.params.optString("appId"));
        // A size above zero shows the PNG's bytes were sent as userfile1.
        assertTrue(upload.params.getJSONObject("files").getJSONObject("userfile1").getInt("size") > 0);
        assertTrue(task.isFinishing());
    }

    @Test
    public void commentTaskCopiesTheCommentOpensTheMarketThenUploadsTheScreenshot() throws Exception {
        Device.prepare();
        inFront("com.stand.market");
        Intent detail = fromHub("3003");
        assertEquals(PlatformCommentJTAty.class.getName(), detail.getComponent().getClassName());
        ActivityController<PlatformCommentJTAty> controller = Robolectric.buildActivity(PlatformCommentJTAty.class, detail).setup();
        PlatformCommentJTAty task = controller.get();
        Wait.until(() -> task.findViewById(R.id.rootContainer).getVisibility() == View.VISIBLE);
        // start stays locked until the comment is copied.
        assertTrue(!task.findViewById(R.id.taskStart).isClickable());
        task.findViewById(R.id.copyComments).performClick();
        ClipboardManager clip = (ClipboardManager) task.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("很好用，界面清爽，推荐！", clip.getPrimaryClip().getItemAt(0).getText().toString());
        // Downloads the market app and installs it; the market time then frees the screenshot
        // step.
        marketInstalled(controller);
        Wait.until(() -> task.findViewById(R.id.choicePic).isClickable());

        submitScreenshot(task);
        StubServer.Call upload = standIn.server().calls("gaoe/uploadlist").get(0);
        assertEquals("3003", upload.params.optString("appId"));
        // The file sent must have a nonzero size, and the screen finishes after the upload.
        assertTrue(upload.params.getJSONObject("files").getJSONObject("userfile1").getInt("size") > 0);
        assertTrue(task.isFinishing());
    }
}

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
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fc.seltetia.R;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.dotask.MonitorAppMgr;
import com.fc.seltetia.model.tagNewPlayTaskListItem;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.MainActivityNew;
import com.fc.seltetia.ui.TaskListActivity;
import com.fc.seltetia.utils.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import stubserver.StubServer;
import stubserver.Tasks;
import testutil.Device;
import testutil.Wait;

/** A market task from the hub: the market app downloaded and opened on the app's page, its time counted, done reported. */
@RunWith(RobolectricTestRunner.class)
public class MarketTaskTest {

    private StubServer server;

    @Before
    public void freshServer() throws Exception {
        server = StubServer.start();
        AppConstants.apiBaseUrl = server.apiUrl();
        AppState.isUploading = false;
        AppState.loginInfo = null;
        PrefsHelper.getInstance().putString("taskTips", "");
        PrefsHelper.getInstance().putString("scanRecord", "");
        // the monitor of an earlier test in this JVM stops; the login starts it over on this app
        MonitorAppMgr.getInstance().release();
    }

    @After
    public void stopServer() {
        MonitorAppMgr.getInstance().release();
        server.stop();
    }

    /** The host's usage stats: usage access granted, the package last in front. */
    private static void inFront(String packageName) {
        UsageStatsManager usm = (UsageStatsManager) RuntimeEnvironment.getApplication().getSystemService(Context.USAGE_STATS_SERVICE);
        for (int interval : new int[]{UsageStatsManager.INTERVAL_DAILY, UsageStatsManager.INTERVAL_BEST}) {
            shadowOf(usm).addUsageStats(interval, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName(packageName).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 2)
                    .setLastTimeUsed(System.currentTimeMillis()).build());
        }
    }

    @Test
    public void marketTaskOpensTheMarketCountsItsTimeAndReportsDone() throws Exception {
        Tasks.of(server).find("3001").put("OpenTime", 2);
        Device.prepare();
        inFront("com.stand.market");
        MainActivityNew main = Device.launch();
        Wait.until(() -> AppState.isUploading);
        Device.pageCalls(main, "onJump", "{\"type\":1}");
        TaskListActivity hub = Robolectric.buildActivity(TaskListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = hub.findViewById(R.id.downlist);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 8);
        int position = 0;
        while (!(list.getAdapter().getItem(position) instanceof tagNewPlayTaskListItem)
                || ((tagNewPlayTaskListItem) list.getAdapter().getItem(position)).highTaskListItem == null
                || !"3001".equals(((tagNewPlayTaskListItem) list.getAdapter().getItem(position)).highTaskListItem.IDTask)) {
            position++;
        }
        list.setSelection(position);
        Wait.until(() -> true);
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.rl).performClick();
        Wait.until(() -> shadowOf(hub).peekNextStartedActivity() != null);
        Intent detail = shadowOf(hub).getNextStartedActivity();
        assertEquals(PlatformDownAty.class.getName(), detail.getComponent().getClassName());

        ActivityController<PlatformDownAty> controller = Robolectric.buildActivity(PlatformDownAty.class, detail).setup();
        PlatformDownAty task = controller.get();
        Wait.until(() -> !server.calls("gaoe/info").isEmpty() && task.findViewById(R.id.rootContainer).getVisibility() == View.VISIBLE);
        assertEquals("3001", server.calls("gaoe/info").get(0).params.optString("IDTask"));
        boolean front = false;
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
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // the host installs it; back on the page the market opens on the task app's page
        PackageInfo market = new PackageInfo();
        market.packageName = "com.stand.market";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(market);
        controller.pause().stop().restart().start().resume();
        Intent details = shadowOf(task).getNextStartedActivity();
        assertEquals("market://details?id=com.stand.marketdown", details.getDataString());
        assertEquals("com.stand.market", details.getPackage());

        // two seconds with the market in front: done reported, the page offers to finish
        Wait.until(() -> !server.calls("gaoe/market/done").isEmpty() && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        StubServer.Call done = server.calls("gaoe/market/done").get(0);
        assertEquals("3001", done.params.optString("appId"));
        assertEquals("4", done.params.optString("type"));
        Dialog finish = ShadowDialog.getLatestDialog();
        assertTrue(Device.texts(finish.getWindow().getDecorView()).contains("1.20"));
        finish.findViewById(R.id.dialog_btn).performClick();
        assertTrue(task.isFinishing());
    }
}

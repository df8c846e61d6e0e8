/*
 * Follows the daily large-task red pack through the UI under Robolectric with a StandIn server.
 * setUp clears the stored largeDate and sets JeTime to 2 in the server's market data, so the
 * target is two seconds of the large task app's time. login hands that info to the main page and
 * caches the red pack's picture. The first test opens the large task from jump 12, walks its
 * button through download, install and open, and waits for the time to be reported. The second
 * test checks the dialog before the time is reached, after it and on a repeat the same day.
 * tearDown stops LargeTaskManager so counting does not run on into the next test.
 */
package com.fc.seltetia.redpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.brasarel.cache.ImageLoader;
import com.brasarel.cache.ImageRequest;
import com.brasarel.cache.LoadCallback;
import com.fc.seltetia.R;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.LargeTaskDetailActivity;
import com.fc.seltetia.ui.MainActivityNew;
import com.fc.seltetia.utils.PrefsHelper;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowToast;

import stubserver.Market;
import stubserver.Tasks;
import testutil.Device;
import testutil.StandIn;
import testutil.Wait;

/** The large task from the page's jump 12 up to je/daily_redpack_done, and the day's red pack. */
@RunWith(RobolectricTestRunner.class)
public class LargeTaskRedpackTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void setUp() throws Exception {
        PrefsHelper.getInstance().putString("largeDate", "");
        Market.of(standIn.server()).data.getJSONObject("largeHB").put("JeTime", 2);
    }

    @After
    public void tearDown() {
        LargeTaskManager.getInstance().stop();
    }

    /** Logs in; the main page hands over the large-hb info, as its script does. */
    private MainActivityNew login() throws Exception {
        Device.prepare();
        MainActivityNew main = Device.launch();
        Wait.until(() -> AppState.isLoggedIn);
        Device.pageCalls(main, "onLoadLargeHB", Market.of(standIn.server()).data.getJSONObject("largeHB").toString());
        // Shows that the main page's handover parsed the JeTime set in setUp.
        assertEquals(2, AppState.largeHbInfo.JeTime);
        // the red pack's picture already in the image cache (see TaskHubTest.logosCached)
        Bitmap[] loaded = new Bitmap[1];
        ImageLoader.getInstance().load(new ImageRequest(AppState.largeHbInfo.BgImg, 0, 0, 2, 0), new LoadCallback() {
            @Override
            public void onLoadProgress(ImageRequest request, int percent) {
            }

            @Override
            public void onImageLoaded(ImageRequest request, Bitmap bitmap) {
                loaded[0] = bitmap;
            }

            @Override
            public void onLoadFailed(ImageRequest request, int errorCode) {
            }
        });
        Wait.until(() -> loaded[0] != null);
        return main;
    }

    private static String text(LargeTaskDetailActivity screen) {
        // The label of the task screen's download button, which names its current state.
        return ((TextView) screen.findViewById(R.id.downStatus)).getText().toString();
    }

    /** The red pack dialog the page's onShowLargeHB brings up, after je/daily_redpack answered. */
    private Dialog showRedpack(android.app.Activity screen, int calls) {
        Device.pageCalls(screen, "onShowLargeHB", "");
        // calls is the running total of je/daily_redpack requests in this test, one per
        // showRedpack, hence 1, 2 and 3 below; the dialog must also be showing with its button
        // laid out.
        Wait.until(() -> standIn.server().calls("je/daily_redpack").size() == calls && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void largeTaskCountsTodaysTimeAndReportsItAtJeTime() throws Exception {
        MainActivityNew main = login();
        JSONObject row = Tasks.of(standIn.server()).kind("recommend").get(0);
        // Builds the large task from the first recommend row of the server's tasks, with downType
        // 1.
        JSONObject large = new JSONObject().put("appId", row.getString("IDTask")).put("apkUrl", row.getString("ApkUrl"))
                .put("appPackage", row.getString("AppPackage")).put("appName", row.getString("AppName")).put("downType", 1);
        Device.pageCalls(main, "onJump", new JSONObject().put("type", 12)
                .put("data", new JSONObject().put("url", row.getString("Url")).put("largeTask", large)).toString());
        // main only asks for the detail screen; the test builds it from that intent and checks
        // that it loads the row's Url.
        Intent open = shadowOf(main).getNextStartedActivity();
        ActivityController<LargeTaskDetailActivity> controller = Robolectric.buildActivity(LargeTaskDetailActivity.class, open).setup();
        LargeTaskDetailActivity screen = controller.get();
        assertEquals(row.getString("Url"), Device.systemWebView(screen.getWindow().getDecorView()).getUrl());

        // the page shows the button; it walks the loader's states: download, install, open
        Device.pageCalls(screen, "onShowDownloadBtn", "");
        assertEquals("下载", text(screen));
        screen.findViewById(R.id.downStatus).performClick();
        // downloaded, the loader hands it to the installer
        Wait.until(() -> "安装中".equals(text(screen)));
        // The installer is reached through an activity whose intent carries the APK MIME type.
        assertEquals("application/vnd.android.package-archive", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getType());
        PackageInfo app = new PackageInfo();
        app.packageName = "com.stand.large";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        // Cycling the screen through stop and restart, as returning from the installer does, must
        // bring the button to its open label.
        controller.pause().stop().restart().start().resume();
        Wait.until(() -> "打开试玩".equals(text(screen)));
        screen.findViewById(R.id.downStatus).performClick();

        // the app's time counts from the day's first tick; one second short of JeTime nothing is reported
        Wait.until(() -> PrefsHelper.getInstance().getInt("largeTime", 0) == 1);
        assertTrue(standIn.server().calls("je/daily_redpack_done").isEmpty());
        Wait.until(() -> !standIn.server().calls("je/daily_redpack_done").isEmpty());
        // largePost 1 marks the report as sent; exactly one report reached the server.
        Wait.until(() -> PrefsHelper.getInstance().getInt("largePost", 0) == 1);
        assertEquals(1, standIn.server().calls("je/daily_redpack_done").size());
    }

    @Test
    public void theDaysRedPackIsClaimedOnceAfterTheTimeIsReached() throws Exception {
        MainActivityNew main = login();
        // before the time is reached: Flag 1, the button only says so
        Dialog early = showRedpack(main, 1);
        // Before the time is reached, the button only shows a toast and no claim is made.
        early.findViewById(R.id.dialog_btn).performClick();
        assertEquals("今日体验时间不足\n", Device.texts(ShadowToast.getLatestToast().getView()));
        early.cancel();

        // the large task app's time reached, as LargeTaskDetailActivity starts the count
        com.fc.seltetia.base.ZKApplication.getInstance().markBackground();
        // Configures and starts the count for com.stand.large directly, then waits until the
        // report is marked as sent.
        LargeTaskManager.getInstance().setConfig(true, AppState.largeHbInfo.JeTime);
        LargeTaskManager.getInstance().start(main.getApplicationContext(), "com.stand.large");
        Wait.until(() -> PrefsHelper.getInstance().getInt("largePost", 0) == 1);

        Dialog claim = showRedpack(main, 2);
        // The claim turns the button into its claimed label, makes it unclickable and shows a
        // toast with the reward.
        claim.findViewById(R.id.dialog_btn).performClick();
        Wait.until(() -> "今日已领取，请明日再来".equals(((TextView) claim.findViewById(R.id.dialog_btn)).getText().toString()));
        assertEquals("领取成功，奖励0.50元\n", Device.texts(ShadowToast.getLatestToast().getView()));
        assertFalse(claim.findViewById(R.id.dialog_btn).isClickable());
        claim.cancel();

        // the same day again: Flag 3, nothing more to claim
        Dialog again = showRedpack(main, 3);
        // On a repeat the dialog opens already claimed, and over the whole test the reward api was
        // called once.
        assertEquals("今日已领取，请明日再来", ((TextView) again.findViewById(R.id.dialog_btn)).getText().toString());
        assertFalse(again.findViewById(R.id.dialog_btn).isClickable());
        assertEquals(1, standIn.server().calls("je/daily_redpack_reward").size());
    }
}

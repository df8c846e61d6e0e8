/*
 * Runs the app's update offer end to end against the stub server. offer() puts an "update" entry
 * into the server's data before the app is launched. Each test then waits for the update dialog,
 * presses its buttons and checks three things: the started installer or browser intent, the
 * ignored-version preference, and the type/status pairs the app posts to ver/updatecount, which
 * reports() reads back in call order.
 */
package com.fc.seltetia.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.fc.seltetia.R;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.MainActivityNew;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;
import testutil.Device;
import testutil.StandIn;
import testutil.Wait;

/** App update from the login's updateInfo, as the stand-in offers it. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    /**
     * Annotated both ways, so JUnit applies the same object around the whole class and again
     * around each test.
     */
    @ClassRule
    @Rule
    public static final StandIn standIn = new StandIn();

    @Before
    public void noCallsYet() {
        // The server's recorded calls outlive a test, and reports() compares the whole list as one
        // string, so earlier tests' update reports must be dropped first.
        standIn.server().calls.clear();
    }

    private void offer(String versionName, int updateType, String apk) throws Exception {
        // For example, offer("9.0", 0, "update.apk") serves version 9.0 as update type 0, with a
        // delay of 5 seconds and an apkUrl of baseUrl + "files/apk/update.apk".
        standIn.server().data.put("update", new JSONObject().put("versionName", versionName).put("updateType", updateType)
                .put("delayTime", 5).put("apkUrl", standIn.server().baseUrl() + "files/apk/" + apk)
                .put("updateContent", "修复问题").put("apkSize", "1M"));
    }

    /** The steps the app reported, "type/status" each. */
    private List<String> reports() {
        // A call whose params have type 0 and status 1 gives "0/1"; optString yields "" for an
        // absent key, so such a call would give "/".
        List<String> steps = new ArrayList<>();
        for (StubServer.Call call : standIn.server().calls("ver/updatecount")) {
            steps.add(call.params.optString("type") + "/" + call.params.optString("status"));
        }
        return steps;
    }

    /**
     * A dismissed dialog stays the latest one, so checking isShowing is what makes null mean that
     * no dialog is on screen.
     */
    private static Dialog showing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void forcedUpdateDownloadsTheServedApkAndAsksTheInstaller() throws Exception {
        offer("9.0", 0, "update.apk");
        Device.prepare();
        MainActivityNew main = Device.launch();
        Wait.until(() -> showing() != null);
        // texts() ends every visible text with a newline, so the version, size and content joined
        // as "9.01M..." must come from a single text view.
        assertTrue(Device.texts(showing().getWindow().getDecorView()).contains("9.01M修复问题"));
        showing().findViewById(R.id.dialog_btn).performClick();

        Intent[] installer = new Intent[1];
        // getNextStartedActivity consumes each intent it returns, so the array keeps the one the
        // successful poll took.
        Wait.until(() -> (installer[0] = shadowOf(main.getApplication()).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // Comparing the served file with the file at the intent's data path proves the whole apk
        // was written to the path handed to the installer.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/apk/update.apk").toPath()),
                Files.readAllBytes(new File(installer[0].getData().getPath()).toPath()));
        // Status 1 comes with the dialog being shown and status 2 with its update button, as the
        // second test's counts also show.
        assertEquals("[0/1, 0/2]", reports().toString());
        // a forced update keeps the app from logging in
        assertFalse(AppState.isLoggedIn);

        // the installer left, the app started again: the downloaded file goes to the installer once more
        Device.launch();
        Wait.until(() -> showing() != null);
        showing().findViewById(R.id.dialog_btn).performClick();
        // Intents are taken until one has the package-archive type, so other starts queued on the
        // application during the relaunch are passed over.
        Wait.until(() -> (installer[0] = shadowOf(main.getApplication()).getNextStartedActivity()) != null
                && "application/vnd.android.package-archive".equals(installer[0].getType()));
        assertTrue(showing() == null);
    }

    @Test
    public void optionalUpdateIsSkippedForAnIgnoredVersionButNotWhenThePageAsks() throws Exception {
        // Update type 1, with an apk file the later download in this test fails to fetch.
        offer("9.1", 1, "missing.apk");
        Device.prepare();
        MainActivityNew main = Device.launch();
        // Unlike the type 0 offer, this one lets the login complete.
        Wait.until(() -> AppState.isLoggedIn);
        // shown after delayTime seconds; "cancel" ignores that version
        Wait.until(() -> showing() != null);
        assertEquals("[1/1]", reports().toString());
        showing().findViewById(R.id.dialog_btn_left).performClick();
        assertEquals("9.1", PrefsHelper.getInstance().getString("ignoreVersion", ""));

        // logged in again: the ignored version is not offered after the delay
        Device.pageCalls(main, "onRestoreSuccess", "");
        // (screens of earlier tests in this JVM still hear the bus and may log in too)
        Wait.until(() -> standIn.server().calls("login").size() >= 2 && AppState.isLoggedIn);
        // One second past the offer's delayTime of 5, so a dialog due after the delay would be
        // showing by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(showing() == null);
        // Skipping the ignored version posts no report either.
        assertEquals("[1/1]", reports().toString());

        // the page's onVersionUpdate shows it all the same; its download fails and offers the browser
        Device.pageCalls(main, "onVersionUpdate", "");
        showing().findViewById(R.id.dialog_btn_right).performClick();
        Wait.until(() -> showing() != null && Device.texts(showing().getWindow().getDecorView()).contains("手动下载"));
        // The page's request reports 1/1 again when the dialog appears and 1/2 when its right
        // button is pressed, although the version is ignored.
        assertEquals("[1/1, 1/1, 1/2]", reports().toString());
        showing().findViewById(R.id.dialog_btn).performClick();
        // The failure dialog's intent is started from the activity itself, so it is read from
        // main's shadow rather than the application's.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(standIn.server().baseUrl() + "files/apk/missing.apk", browser.getDataString());
    }
}

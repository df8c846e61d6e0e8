/*
 * Drives the app's launch against the StandIn rule's server under Robolectric, changing one server
 * or device condition at a time, and checks that each failure shows its own dialog while the user
 * stays logged out. Each test prepares the device, and each launch is followed by a wait for the
 * matching dialog. Later cases first undo the setting of the case before them, so each launch
 * fails only for the reason being tested.
 */
package com.fc.seltetia.ui;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;

import com.fc.seltetia.R;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.state.AppState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import testutil.Device;
import testutil.StandIn;
import testutil.Wait;

/** Where the login's error answers go: each gives its own dialog, and no one is logged in. */
@RunWith(RobolectricTestRunner.class)
public class LoginErrorTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void setUp() throws Exception {
        Device.prepare();
    }

    /**
     * The text is read from the app's resources before launching, so the check follows the
     * resource. The wait passes once the latest dialog is showing and any text in its window
     * contains that string. The logged-out assertion comes after the wait, because a login still
     * in progress would also read as not logged in.
     */
    private void launchExpecting(int text) {
        final String expected = RuntimeEnvironment.getApplication().getString(text);
        Device.launch();
        Wait.until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing()
                    && Device.texts(dialog.getWindow().getDecorView()).contains(expected);
        });
        assertTrue(!AppState.isLoggedIn);
    }

    @Test
    public void blockedAccountClosedServiceAndNetworkFailure() throws Exception {
        // The key is the android_id that the login request sends, so this device is blocked. The
        // dialog is expected to show the blocked user's IDUser, 100001.
        standIn.server().data.put("blockedDevices", new JSONObject().put("a1b2c3d4e5f60718",
                new JSONObject().put("IDUser", "100001").put("QQ", "800800")));
        Device.launch();
        Wait.until(() -> ShadowDialog.getLatestDialog() != null
                && Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("100001"));

        // The block is removed first so the next launch gets past it and reaches the
        // closed-service answer.
        standIn.server().data.remove("blockedDevices");
        standIn.server().data.put("closed", true);
        launchExpecting(R.string.dialog_content_version_broken);

        // Port 1 on the loopback address makes the login request fail, which should give the
        // network timeout dialog. This comes last because it changes the API base address for
        // every later launch.
        AppConstants.apiBaseUrl = "http://127.0.0.1:1/api/";
        launchExpecting(R.string.dialog_content_nettimeout);
    }

    @Test
    public void portalPageAndMissingStorage() {
        standIn.server().portal = true;
        launchExpecting(R.string.dialog_content_wifi_verify);

        // The portal flag is cleared first, so only the missing storage can stop this launch.
        standIn.server().portal = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        launchExpecting(R.string.dialog_content_nosd);
    }
}

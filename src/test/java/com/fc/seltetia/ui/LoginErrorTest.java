package com.fc.seltetia.ui;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;

import com.fc.seltetia.R;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.state.AppState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;
import testutil.Device;
import testutil.Wait;

/** Where the login's error answers go: each gives its own dialog, and no one is logged in. */
@RunWith(RobolectricTestRunner.class)
public class LoginErrorTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        AppState.isUploading = false;
        AppState.loginInfo = null;
        server = StubServer.start();
        AppConstants.apiBaseUrl = server.apiUrl();
        Device.prepare();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void launchExpecting(int text) {
        final String expected = RuntimeEnvironment.getApplication().getString(text);
        Device.launch();
        Wait.until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing()
                    && Device.texts(dialog.getWindow().getDecorView()).contains(expected);
        });
        assertTrue(!AppState.isUploading);
    }

    @Test
    public void blockedAccountClosedServiceAndNetworkFailure() throws Exception {
        server.data.put("blockedDevices", new JSONObject().put("a1b2c3d4e5f60718",
                new JSONObject().put("IDUser", "100001").put("QQ", "800800")));
        Device.launch();
        Wait.until(() -> ShadowDialog.getLatestDialog() != null
                && Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("100001"));

        server.data.remove("blockedDevices");
        server.data.put("closed", true);
        launchExpecting(R.string.dialog_content_version_broken);

        AppConstants.apiBaseUrl = "http://127.0.0.1:1/api/";
        launchExpecting(R.string.dialog_content_nettimeout);
    }

    @Test
    public void portalPageAndMissingStorage() {
        server.portal = true;
        launchExpecting(R.string.dialog_content_wifi_verify);

        server.portal = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        launchExpecting(R.string.dialog_content_nosd);
    }
}

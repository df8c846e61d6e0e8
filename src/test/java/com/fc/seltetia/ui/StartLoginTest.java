/*
 * Runs a full launch against the StandIn rule's server and follows it through login, the main page
 * and the exit prompts. The recorded login request is checked for the device and version values it
 * sends. The main page's web view must load the main URL with the web token. The page's ready call
 * then hides the welcome view, and back presses show the server's exit tips one after another.
 */
package com.fc.seltetia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fc.seltetia.R;
import com.fc.seltetia.state.AppState;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testutil.Device;
import testutil.StandIn;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {

    @ClassRule
    @Rule
    public static final StandIn standIn = new StandIn();

    @Test
    public void launcherLogsInAndShowsTheMainPage() throws Exception {
        Device.prepare();
        MainActivityNew main = Device.launch();
        Wait.until(() -> AppState.isLoggedIn);

        // The recorded parameters of the first login call show what the launcher sent. The
        // android_id here is the one that LoginErrorTest puts on its block list.
        JSONObject login = standIn.server().calls("login").get(0).params;
        assertEquals("a1b2c3d4e5f60718", login.getString("android_id"));
        assertEquals("newHome", login.getString("mainUrlRouterName"));
        assertEquals("1.0", login.getString("versionName"));
        String page = shadowOf(Device.systemWebView(main.getWindow().getDecorView())).getLastLoadedUrl();
        // The main page URL must start with the login's mainUrl, then ?timeToken= and the tokenWeb
        // from the same login answer.
        assertTrue(page, page.startsWith(AppState.loginInfo.mainUrl + "?timeToken=" + AppState.loginInfo.tokenWeb));

        // the page says it is ready: the welcome gives way
        Device.pageCalls(main, "isZkWebReady", "");
        // The welcome view is hidden once the page calls isZkWebReady.
        Wait.until(() -> main.findViewById(R.id.welcome).getVisibility() != View.VISIBLE);

        // back shows the server's exit tips in turn
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals("再做一个任务就能提现了", ((TextView) exit.findViewById(R.id.dialog_title)).getText().toString());
        // The first dialog is dismissed before the second back press, so the next latest dialog is
        // a new one with the next tip.
        exit.dismiss();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        exit = ShadowDialog.getLatestDialog();
        assertEquals("明天还有新任务", ((TextView) exit.findViewById(R.id.dialog_title)).getText().toString());
    }
}

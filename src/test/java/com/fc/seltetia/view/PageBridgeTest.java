/*
 * Drives the main page's bridge handlers as the page script would, and checks what the app does in
 * reply. Before each test the app is launched and logged in, and the page's ready call is sent.
 * After that, pageCalls() sends a handler name and JSON data with the callback id "page_cb". The
 * tests then read three things: the script the app evaluates back (_answer with that id), the
 * activities it starts, and the dialogs it shows. The last test swaps the API base URL to a
 * freshly started server to check how an expired session is handled.
 */
package com.fc.seltetia.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import androidx.viewpager.widget.ViewPager;

import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestDispatcher;
import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.MainActivityNew;
import com.fc.seltetia.ui.TaskListActivity;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;
import testutil.Device;
import testutil.StandIn;
import testutil.Wait;

/** The main page's calls through the bridge, as the page's script makes them. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

    /**
     * JUnit applies this object both around the class and around each test.
     */
    @ClassRule
    @Rule
    public static final StandIn standIn = new StandIn();

    /**
     * Replaced in each logIn(), so every test drives the screen it launched itself.
     */
    private MainActivityNew main;

    @Before
    public void logIn() {
        Device.prepare();
        main = Device.launch();
        Wait.until(() -> AppState.isLoggedIn);
        // The same ready call StartApp makes after login, before the tests use the page.
        Device.pageCalls(main, "isZkWebReady", "");
    }

    /** What the page got last: the script the app ran in it. */
    private String pageGot() {
        // The app answers a page call by evaluating script in the system web view, so the last
        // evaluated script holds the latest answer.
        return shadowOf(Device.systemWebView(main.getWindow().getDecorView())).getLastEvaluatedJavascript();
    }

    private TaskListActivity open(Intent intent) {
        assertEquals(TaskListActivity.class.getName(), intent.getComponent().getClassName());
        // Only create() is run, which is enough to read the pager's current tab; the activity is
        // never started or resumed.
        return Robolectric.buildActivity(TaskListActivity.class, intent).create().get();
    }

    @Test
    public void pageJumpOpensTheTaskHubOnTheTabItsTypeNames() {
        // Jump type 13 opens the hub on tab 1, and type 2 on tab 2.
        Device.pageCalls(main, "onJump", "{\"type\":13,\"data\":{}}");
        TaskListActivity hub = open(shadowOf(main).getNextStartedActivity());
        assertEquals(1, ((ViewPager) hub.findViewById(R.id.viewPager)).getCurrentItem());

        Device.pageCalls(main, "onJump", "{\"type\":2,\"data\":{}}");
        hub = open(shadowOf(main).getNextStartedActivity());
        assertEquals(2, ((ViewPager) hub.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void pageDialogAnswersWithTheButtonAndRunsItsJump() {
        Device.pageCalls(main, "onShowDialog", "{\"title\":\"提示\",\"content\":\"去做任务吗？\",\"type\":1,"
                + "\"leftBtn\":{\"btnText\":\"取消\",\"btnAction\":{\"type\":0}},"
                + "\"rightBtn\":{\"btnText\":\"去看看\",\"btnAction\":{\"type\":1,\"data\":{}}}}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // One line each for title, content, left label and right label, in that order, since
        // texts() ends each visible text with a newline.
        assertEquals("提示\n去做任务吗？\n取消\n去看看\n", Device.texts(dialog.getWindow().getDecorView()));
        dialog.findViewById(R.id.dialog_btn_right).performClick();
        // The right button answers "1", closes the dialog and then runs its own action: type 1
        // starts an activity with disIndex "0".
        assertTrue(pageGot(), pageGot().contains("_answer(\"page_cb\",\"1\")"));
        assertFalse(dialog.isShowing());
        assertEquals("0", shadowOf(main).getNextStartedActivity().getStringExtra("disIndex"));

        Device.pageCalls(main, "onShowDialog", "{\"title\":\"提示\",\"type\":1,"
                + "\"leftBtn\":{\"btnText\":\"取消\",\"btnAction\":{\"type\":0}},"
                + "\"rightBtn\":{\"btnText\":\"去看看\",\"btnAction\":{\"type\":1}}}");
        // The left button answers "0", and its action of type 0 starts nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        assertTrue(pageGot(), pageGot().contains("_answer(\"page_cb\",\"0\")"));
        assertNull(shadowOf(main).getNextStartedActivity());

        Device.pageCalls(main, "onShowDialog", "{\"title\":\"完成\",\"type\":2,"
                + "\"oneBtn\":{\"btnText\":\"好的\",\"btnAction\":{\"type\":6}}}");
        dialog = ShadowDialog.getLatestDialog();
        // A type 2 dialog has a single button; it also answers "0", and its action of type 6 opens
        // SetActivity.
        dialog.findViewById(R.id.dialog_btn).performClick();
        assertTrue(pageGot(), pageGot().contains("_answer(\"page_cb\",\"0\")"));
        assertEquals("com.fc.seltetia.ui.SetActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // a button colour the app can't read: no dialog, and the app goes on
        Device.pageCalls(main, "onShowDialog", "{\"title\":\"完成\",\"type\":2,"
                + "\"oneBtn\":{\"btnText\":\"好的\",\"btnTextColor\":\"orange\",\"btnAction\":{\"type\":0}}}");
        // The latest dialog is still the earlier one, so no new dialog was made, and pageCalls
        // returning shows no exception reached the test.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void pageLinkToAnotherAppOpensItAndThePageStays() {
        android.webkit.WebView web = Device.systemWebView(main.getWindow().getDecorView());
        // Returning true keeps the page where it is, while the app starts an activity whose data
        // is the link itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://dl/business"));
        assertEquals("weixin://dl/business", shadowOf(main.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void pageConfigIsKeptAndReadBack() {
        Device.pageCalls(main, "onGetConfig", "{\"key\":\"tab\"}");
        // An unset key is answered with an empty string.
        assertTrue(pageGot(), pageGot().endsWith("_answer(\"page_cb\",\"\");"));
        Device.pageCalls(main, "onSetConfig", "{\"key\":\"tab\",\"value\":\"2\"}");
        Device.pageCalls(main, "onGetConfig", "{\"key\":\"tab\"}");
        assertTrue(pageGot(), pageGot().endsWith("_answer(\"page_cb\",\"2\");"));
        // an empty value leaves the kept one
        Device.pageCalls(main, "onSetConfig", "{\"key\":\"tab\",\"value\":\"\"}");
        Device.pageCalls(main, "onGetConfig", "{\"key\":\"tab\"}");
        // An empty value does not overwrite the kept "2".
        assertTrue(pageGot(), pageGot().endsWith("_answer(\"page_cb\",\"2\");"));
    }

    @Test
    public void pageSharesItsPictureAsTheStream() throws Exception {
        // then another picture of the same file name at another url: its own bytes
        File elsewhere = new File(main.getCacheDir(), "elsewhere");
        new File(elsewhere, "img").mkdirs();
        // market.png is copied under the name app.png, so the second server serves a file of the
        // same name with other bytes.
        Files.copy(new File("stubs/server/data/img/market.png").toPath(), new File(elsewhere, "img/app.png").toPath());
        StubServer other = StubServer.start(elsewhere);
        // Each pair is a server base URL and the data file whose bytes must arrive; a share kept
        // by file name alone would give the first picture's bytes both times.
        for (String[] share : new String[][]{{standIn.server().baseUrl(), "app.png"}, {other.baseUrl(), "market.png"}}) {
            Device.pageCalls(main, "onShare", "{\"share_id\":\"s2\",\"title\":\"分享\",\"shareImg\":\""
                    + share[0] + "files/img/app.png\"}");
            Intent[] chooser = new Intent[1];
            Wait.until(() -> (chooser[0] = shadowOf(main).getNextStartedActivity()) != null);
            // The chooser wraps the actual send intent, which carries the picture as a stream URI.
            Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("image/*", send.getType());
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/img/" + share[1]).toPath()),
                    Files.readAllBytes(new File(stream.getPath()).toPath()));
        }
        other.stop();
    }

    @Test
    public void expiredSessionClosesTheScreensAndLogsInAgainOnce() throws Exception {
        // Opens a second screen so the test can see it closed when the session expires.
        Device.pageCalls(main, "onJump", "{\"type\":1,\"data\":{}}");
        TaskListActivity hub = open(shadowOf(main).getNextStartedActivity());
        // the backend starts again: it knows the app's session no more
        StubServer restarted = StubServer.start();
        try {
            // From here on, requests go to the new server, which holds none of the app's sessions.
            AppConstants.apiBaseUrl = restarted.apiUrl();
            for (String type : new String[]{"0", "1"}) {
                Map<String, String> params = new HashMap<>();
                params.put("type", type);
                params.put("status", "1");
                // Two requests go out back to back from the hub, so two expired-session answers
                // arrive while one login is under way.
                RequestDispatcher.getInstance().request(hub, AppConstants.apiBaseUrl + "ver/updatecount",
                        HttpRequest.buildParams(params, "leeencry"), ((ZKBaseActivity) hub).new ApiCallback() {
                            @Override
                            public void onSuccess(Object js) {
                            }
                        });
            }
            Wait.until(() -> restarted.calls("login").size() == 1);
            // The expired session finished the hub screen.
            assertTrue(hub.isFinishing());
            Wait.until(() -> AppState.loginInfo.mainUrl.startsWith(restarted.baseUrl()));
            // Both requests reached the new server, and exactly one login followed them.
            assertEquals(2, restarted.calls("ver/updatecount").size());
            assertEquals(1, restarted.calls("login").size());
            String page = shadowOf(Device.systemWebView(main.getWindow().getDecorView())).getLastLoadedUrl();
            assertNotNull(page);
            // After the new login, the main page was loaded again from the new server's base URL.
            assertTrue(page, page.startsWith(restarted.baseUrl()));
        } finally {
            // In finally, so the extra server is stopped even when an assertion fails.
            restarted.stop();
        }
    }
}

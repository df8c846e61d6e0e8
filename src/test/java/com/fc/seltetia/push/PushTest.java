/*
 * Drives the push path end to end under Robolectric with a StandIn server. The first test logs in
 * and checks that push registration sent the token to push/TagList and set the tags from the
 * answer. It then sends the shown and clicked broadcasts the push service would send and follows
 * the click's uri into PushActivity. The server must get push/count with action 1 and then 2, and
 * the page must get a userPushJump script holding the extra. The second test drives PushActivity
 * directly, once logged out and once logged in.
 */
package com.fc.seltetia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.brasarel.event.EventListener;
import com.brasarel.event.MessageCenter;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.MainActivityNew;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;
import testutil.Device;
import testutil.StandIn;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The push's extra JSON; pages receive it as a JSON string literal, which is why the checks
     * look for JSONObject.quote(EXTRA).
     */
    private static final String EXTRA = "{\"type\":3,\"id\":\"77\"}";
    /** The notification's uri, as the server puts it in the custom content */
    private static final String URI = "seltetia://push?extra=" + Uri.encode(EXTRA);

    @ClassRule
    @Rule
    public static final StandIn standIn = new StandIn();

    @Before
    public void pushUnregistered() {
        // Runs before each test, so the token and tags checked later come from this test's own
        // login.
        XGPushManager.unregisterPush(RuntimeEnvironment.getApplication());
    }

    /** The push service's broadcast of a notification shown or clicked, with its custom content */
    private static void service(Application app, String action) throws Exception {
        // setPackage keeps the broadcast inside the app; the custom content carries the
        // notification uri under intent_uri.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(
                XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, new JSONObject().put("intent_uri", URI).toString()));
    }

    private static String lastPageScript(MainActivityNew main) {
        // Reads the last script run in the system WebView found in the activity's view tree.
        return shadowOf(Device.systemWebView(main.getWindow().getDecorView())).getLastEvaluatedJavascript();
    }

    @Test
    public void pushFromShownToClickIsCountedAndOpensThePagesPushJump() throws Exception {
        Application app = Device.prepare();
        MainActivityNew main = Device.launch();
        Wait.until(() -> AppState.isLoggedIn);
        // login registers the push: its token goes to push/TagList, the answer's tags are set
        Wait.until(() -> !XGPushManager.getTags().isEmpty());
        List<StubServer.Call> tagLists = standIn.server().calls("push/TagList");
        assertEquals(XGPushManager.getToken(app), tagLists.get(tagLists.size() - 1).params.getString("Token"));
        assertEquals(new HashSet<>(Arrays.asList("newuser", "android")), XGPushManager.getTags());
        // The page reports itself ready, as its script would.
        Device.pageCalls(main, "isZkWebReady", "");

        service(app, XGPushBaseReceiver.ACTION_NOTIFICATION_SHOWED);
        // Counting from here, the shown and clicked reports are the next two push/count calls.
        int before = standIn.server().calls("push/count").size();
        Wait.until(() -> standIn.server().calls("push/count").size() == before + 1);
        // the click: the service reports it and opens the notification's uri
        service(app, XGPushBaseReceiver.ACTION_NOTIFICATION_CLICKED);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(URI));
        // The manifest must route the uri to PushActivity; the test then builds that activity
        // itself from the same intent.
        assertEquals(PushActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(PushActivity.class, view).setup();
        Wait.until(() -> standIn.server().calls("push/count").size() == before + 2);

        List<StubServer.Call> counts = standIn.server().calls("push/count");
        assertEquals("1", counts.get(before).params.getString("action"));
        assertEquals("2", counts.get(before + 1).params.getString("action"));
        // The clicked report carries the push extra as a JSON object, with its id "77" taken from
        // EXTRA.
        assertEquals("77", counts.get(before + 1).params.getJSONObject("pushExtra").getString("id"));
        String script = lastPageScript(main);
        assertTrue(script, script.contains("userPushJump") && script.contains(JSONObject.quote(EXTRA)));
    }

    @Test
    public void pushActivityOpensTheMainScreenWhenLoggedOutAndPostsToThePageWhenLoggedIn() throws Exception {
        Application app = Device.prepare();
        // logged out: the main screen opens with the push data, and hands it to the page once ready
        PushActivity push = Robolectric.buildActivity(PushActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(URI))).setup().get();
        assertTrue(push.isFinishing());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivityNew.class.getName(), opened.getComponent().getClassName());
        // Logged out, PushActivity finishes at once and hands the extra to the main screen as
        // "pushExtra"; the test builds that screen from the started intent.
        assertEquals(EXTRA, opened.getStringExtra("pushExtra"));
        MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class, opened).setup().get();
        Wait.until(() -> AppState.isLoggedIn);
        Device.pageCalls(main, "isZkWebReady", "");
        assertTrue(lastPageScript(main).contains("userPushJump"));
        assertTrue(lastPageScript(main).contains(JSONObject.quote(EXTRA)));

        // logged in: bus 16 with the push data, no screen opened; a uri without extra posts nothing
        final List<Object> posted = new ArrayList<>();
        // Records only bus messages whose what is 16.
        EventListener listener = (what, arg1, arg2, obj) -> {
            if (what == 16) {
                posted.add(obj);
            }
        };
        MessageCenter.getInstance().register(listener);
        Robolectric.buildActivity(PushActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(URI))).setup();
        Robolectric.buildActivity(PushActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("seltetia://push"))).setup();
        // The uri without extra posts nothing, so the single entry must be EXTRA, and no screen
        // was started.
        Wait.until(() -> !posted.isEmpty());
        MessageCenter.getInstance().unregister(listener);
        assertEquals(Arrays.asList((Object) EXTRA), posted);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

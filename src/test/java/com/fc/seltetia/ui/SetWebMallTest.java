/*
 * Logs in through the StandIn rule's server and opens settings, web pages and the points mall the
 * way the main page's script does. It calls the script hooks and client callbacks by hand, then
 * checks the screens, preferences, files and intents that result. open() sends a jump JSON to the
 * main page and builds the activity from the intent that jump starts. The mall tests follow the
 * mall's own link scheme through go() and newOpen(), which call the WebViewClient directly.
 */
package com.fc.seltetia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.fc.seltetia.R;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.utils.PrefsHelper;
import com.brasarel.util.AppPreferences;
import com.lingku.apploadlib.apploader.AppLoader;
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import testutil.Device;
import testutil.StandIn;
import testutil.Wait;

/** Settings, a web page and the points mall, each opened from the main page as its script does. */
@RunWith(RobolectricTestRunner.class)
public class SetWebMallTest {

    /**
     * The one static instance is applied both around the whole class and around each test.
     */
    @ClassRule
    @Rule
    public static final StandIn standIn = new StandIn();

    /**
     * Each test starts from a fresh prepare and launch, and waits until the login has finished
     * before it uses the main activity.
     */
    private static MainActivityNew login() {
        Device.prepare();
        MainActivityNew main = Device.launch();
        Wait.until(() -> AppState.isLoggedIn);
        return main;
    }

    /** The main page's script asks for the jump; the screen it starts, set up. */
    private static <T extends Activity> ActivityController<T> open(MainActivityNew main, Class<T> screen, String jump) {
        // The class of the started intent must match the expected screen. The screen is then built
        // from that same intent, so it gets the extras the jump put there. The controller is
        // returned so a test can still drive pause, stop and resume.
        Device.pageCalls(main, "onJump", jump);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    private static WebView web(Activity activity) {
        return Device.systemWebView(activity.getWindow().getDecorView());
    }

    private static void back(Activity activity) {
        // Only the key-down event is sent, straight to onKeyDown, and the screen's back handling
        // runs from it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static String toast() {
        return Device.texts(ShadowToast.getLatestToast().getView());
    }

    private static void write(File file, int bytes) throws Exception {
        // Parent folders are created first because the test paths do not exist yet. Only the size
        // matters, so the bytes are zeros.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    @Test
    public void settingsKeptPushAskedCacheClearedAgreementOpened() throws Exception {
        MainActivityNew main = login();
        String root = AppPreferences.getInstance().getString(AppPreferences.ROOT_PATH_KEY, "");
        // Only the files directly in app/ and app/cache count toward the cache: 1536 + 1024 = 2560
        // bytes, and 2560 / 1024 = 2.50KB. The 4096 bytes under app/keep are left out.
        write(new File(root, "app/cache/img.tmp"), 1536);
        write(new File(root, "app/apps.tmp"), 1024);
        write(new File(root, "app/keep/inner.tmp"), 4096);
        // A type 6 jump opens settings. A titleBgColor of 100150200 is expected to become the
        // status bar color rgb(100, 150, 200).
        SetActivity set = open(main, SetActivity.class, "{\"type\":6,\"data\":{\"titleBgColor\":100150200}}").get();
        assertEquals(Color.rgb(100, 150, 200), set.getWindow().getStatusBarColor());
        TextView cache = set.findViewById(R.id.cache);
        assertEquals("2.50KB", cache.getText().toString());

        // push off asks first: "not now" keeps it, "close" unregisters
        Wait.until(() -> !XGPushManager.getTags().isEmpty());
        // The left button of the confirm dialog is the one that keeps push on.
        set.findViewById(R.id.set_msg_rl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        assertTrue(PrefsHelper.getInstance().getBoolean("baiduPush", true) && !XGPushManager.getTags().isEmpty());
        set.findViewById(R.id.set_msg_rl).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(Device.texts(ask.getWindow().getDecorView()).contains("关闭推送通知"));
        ask.findViewById(R.id.dialog_btn_right).performClick();
        assertFalse(PrefsHelper.getInstance().getBoolean("baiduPush", true));
        assertTrue(XGPushManager.getTags().isEmpty());
        // push on registers at once: the token goes to the server, whose tags come back
        int tagCalls = standIn.server().calls("push/TagList").size();
        set.findViewById(R.id.set_msg_rl).performClick();
        Wait.until(() -> standIn.server().calls("push/TagList").size() > tagCalls && !XGPushManager.getTags().isEmpty());
        assertTrue(PrefsHelper.getInstance().getBoolean("baiduPush", false));

        // the cache row clears the files of app/ and app/cache, not subfolders
        set.findViewById(R.id.set_statement_rl).performClick();
        assertEquals("0B", cache.getText().toString());
        assertFalse(new File(root, "app/cache/img.tmp").exists() || new File(root, "app/apps.tmp").exists());
        assertTrue(new File(root, "app/keep/inner.tmp").exists());

        TextView protocol = set.findViewById(R.id.userProtocol);
        // The agreement text holds several clickable spans. The second one is expected to open the
        // privacy policy page with its URL resource and title.
        ClickableSpan[] links = ((Spanned) protocol.getText()).getSpans(0, protocol.length(), ClickableSpan.class);
        links[1].onClick(protocol);
        Intent page = shadowOf(set).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(set.getString(R.string.privacy_policy_url), page.getStringExtra("url"));
        assertEquals("隐私政策", page.getStringExtra("title"));

        // the two other switches are kept on leaving; downloads off Wi-Fi off makes the loader Wi-Fi only
        set.findViewById(R.id.set_down_rl).performClick();
        set.findViewById(R.id.set_apk_rl).performClick();
        back(set);
        assertTrue(set.isFinishing());
        assertFalse(PrefsHelper.getInstance().getBoolean("nonWifiDown", true));
        assertFalse(PrefsHelper.getInstance().getBoolean("deleteApk", true));
        // The loader keeps its Wi-Fi-only flag in a private static field, so it is read by
        // reflection.
        Field wifiOnly = AppLoader.class.getDeclaredField("wifiOnly");
        wifiOnly.setAccessible(true);
        assertEquals(true, wifiOnly.get(null));
    }

    @Test
    public void webPageButtonBackAndSubmitNotice() throws Exception {
        MainActivityNew main = login();
        String notice = standIn.server().baseUrl() + "files/pages/notice.html";
        String help = standIn.server().baseUrl() + "files/pages/help.html";
        // A type 7 jump carries the page URL, the title, canGoBack and a right-top button. That
        // button holds a nested type 7 jump of its own, which points at the help page.
        ActivityController<WebActivity> pageScreen = open(main, WebActivity.class, "{\"type\":7,\"data\":{\"url\":\"" + notice
                + "\",\"title\":\"活动说明\",\"canGoBack\":1,\"rightTopBtnText\":\"进度\",\"rightTopBtn\":"
                + "{\"type\":7,\"data\":{\"url\":\"" + help + "\",\"title\":\"审核进度\"}}}}");
        WebActivity page = pageScreen.get();
        assertEquals(notice, shadowOf(web(page)).getLastLoadedUrl());
        // Each text found in the window is followed by a newline: the back label, the title and
        // the button text.
        assertEquals("返回\n活动说明\n进度\n", Device.texts(page.getWindow().getDecorView()));

        // the right-top button runs its nested jump: another web page
        page.findViewById(R.id.rtRL).performClick();
        Intent nested = shadowOf(page).getNextStartedActivity();
        // The first page is paused before the second is built and stopped after it, in the order
        // Android uses. This checks that the app still counts as in the foreground between the
        // two.
        pageScreen.pause();
        WebActivity progress = Robolectric.buildActivity(WebActivity.class, nested).setup().get();
        // the page below stops after the new one has resumed: the app is still in front
        pageScreen.stop();
        assertTrue(com.fc.seltetia.base.ZKApplication.getInstance().isInForeground());
        pageScreen.restart().resume();
        assertEquals(help, shadowOf(web(progress)).getLastLoadedUrl());
        assertTrue(Device.texts(progress.getWindow().getDecorView()).contains("审核进度"));

        // back asks the page; the page answers onExit: back in its history, then closed
        shadowOf(web(page)).pushEntryToHistory(notice);
        shadowOf(web(page)).pushEntryToHistory(help);
        back(page);
        // The back key is handed to the page's script as a userBack event instead of closing the
        // screen directly.
        assertTrue(shadowOf(web(page)).getLastEvaluatedJavascript().contains("\"userBack\""));
        Device.pageCalls(page, "onExit", "");
        assertEquals(1, shadowOf(web(page)).getGoBackInvocations());
        assertFalse(page.isFinishing());
        Device.pageCalls(page, "onExit", "");
        assertTrue(page.isFinishing());

        // the review progress after a submit: the page's result shows the notice, which closes it
        Intent review = new Intent(main, WebActivity.class).putExtra("doNext", 1)
                .putExtra("url", AppState.reviewProgressUrl).putExtra("title", "审核进度");
        WebActivity submitted = Robolectric.buildActivity(WebActivity.class, review).setup().get();
        assertEquals(help, shadowOf(web(submitted)).getLastLoadedUrl());
        // The page-finished callback is called by hand, and the done dialog is expected to appear
        // from it.
        shadowOf(web(submitted)).getWebViewClient().onPageFinished(web(submitted), help);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("提交成功，请等待审核！\n继续下一个任务\n", Device.texts(done.getWindow().getDecorView()));
        done.findViewById(R.id.dialog_btn).performClick();
        assertTrue(submitted.isFinishing());

        // without a title there is nothing to show
        WebActivity bad = Robolectric.buildActivity(WebActivity.class, new Intent(main, WebActivity.class)
                .putExtra("url", help)).setup().get();
        assertTrue(bad.isFinishing());
        assertEquals("数据错误\n", toast());
        // nor with a jump that has no data
        assertTrue(open(main, WebActivity.class, "{\"type\":7}").get().isFinishing());
    }

    @Test
    public void mallPageAndItsScriptObject() throws Exception {
        MainActivityNew main = login();
        String mall = standIn.server().baseUrl() + "files/pages/mall.html";
        // A type 11 jump opens the mall screen with the URL from the jump's data.
        DuibaActivity shop = open(main, DuibaActivity.class, "{\"type\":11,\"data\":{\"url\":\"" + mall + "\"}}").get();
        WebView view = web(shop);
        assertEquals(mall, shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getUserAgentString().endsWith(" Duiba/1.0.8"));
        // The chrome client's title callback is called by hand, and the page title should then
        // show in the screen's title bar.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "积分商城");
        assertTrue(Device.texts(shop.getWindow().getDecorView()).contains("积分商城"));

        // The page's script object is registered under duiba_app. It is called directly, as the
        // page's script would call it.
        DuibaActivity.DuibaObject page = (DuibaActivity.DuibaObject) shadowOf(view).getJavascriptInterface("duiba_app");
        page.copyCode("SW2026");
        // Idling the main looper lets queued main-thread work finish before the clipboard and the
        // toast are read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) shop.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SW2026", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制，券码为：SW2026\n", toast());

        final String[] refreshed = new String[1];
        // The callback is a static hook. It is cleared before the assertion so that a failing
        // check does not leave it set for later tests.
        DuibaActivity.refreshCallback = (webView, name) -> refreshed[0] = name;
        page.localRefresh("credits");
        shadowOf(Looper.getMainLooper()).idle();
        DuibaActivity.refreshCallback = null;
        assertEquals("credits", refreshed[0]);

        // the page asks for a login: every mall page closes
        page.login();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shop.isFinishing());
        assertEquals("请重新进入福利商城\n", toast());
    }

    /** The mall's own links, as the page's navigation hands them to the screen. */
    private static boolean go(DuibaActivity shop, String url) {
        // A true result means the screen handled the link itself instead of letting the WebView
        // load it.
        return shadowOf(web(shop)).getWebViewClient().shouldOverrideUrlLoading(web(shop), url);
    }

    /** The page opened for result by a dbnewopen link, set up. */
    private static DuibaActivity newOpen(DuibaActivity from, String url) {
        // The link must be handled and must start a screen for result with request code 100. That
        // screen is then built from the started intent.
        assertTrue(go(from, url));
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(100, next.requestCode);
        return Robolectric.buildActivity(DuibaActivity.class, next.intent).setup().get();
    }

    @Test
    public void mallRouter() throws Exception {
        MainActivityNew main = login();
        String mall = standIn.server().baseUrl() + "files/pages/mall.html";
        String jump = "{\"type\":11,\"data\":{\"url\":\"" + mall + "\"}}";
        // a mall left by back is no longer the root of the next one
        DuibaActivity left = open(main, DuibaActivity.class, jump).get();
        back(left);
        assertTrue(left.isFinishing());
        assertEquals(99, shadowOf(left).getResultCode());
        ActivityController<DuibaActivity> rootController = open(main, DuibaActivity.class, jump);
        DuibaActivity root = rootController.get();

        // tel links become dial intents carrying the same number.
        assertTrue(go(root, "tel:4001234567"));
        Intent dial = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4001234567", dial.getDataString());
        String apk = standIn.server().baseUrl() + "files/apk/update.apk";
        assertTrue(go(root, apk));
        assertEquals(apk, shadowOf(root).getNextStartedActivity().getDataString());
        // A custom scheme with no app to handle it is left to the WebView (false). Once a matching
        // ResolveInfo is registered, the same link is handed to that app (true).
        assertFalse(go(root, "weixin://dl/business"));
        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://dl/business"));
        ResolveInfo wechat = new ResolveInfo();
        wechat.activityInfo = new android.content.pm.ActivityInfo();
        wechat.activityInfo.packageName = "com.tencent.mm";
        wechat.activityInfo.name = "com.tencent.mm.Main";
        shadowOf(root.getPackageManager()).addResolveInfoForIntent(app, wechat);
        assertTrue(go(root, "weixin://dl/business"));
        assertEquals("weixin://dl/business", shadowOf(root).getNextStartedActivity().getDataString());
        // A plain mall link is loaded in the same WebView.
        assertTrue(go(root, mall + "?item=2"));
        assertEquals(mall + "?item=2", shadowOf(web(root)).getLastLoadedUrl());

        // dbnewopen opens a page for result; dbbackrefresh hands its url back to be loaded
        DuibaActivity item = newOpen(root, mall + "?item=1&dbnewopen");
        // The dbnewopen marker is replaced with none in the URL the new screen loads:
        // ?item=1&dbnewopen becomes ?item=1&none.
        assertEquals(mall + "?item=1&none", shadowOf(web(item)).getLastLoadedUrl());
        assertTrue(go(item, mall + "?dbbackrefresh"));
        assertTrue(item.isFinishing());
        assertEquals(100, shadowOf(item).getResultCode());
        // The child's result is passed to the root by hand. The root then loads the returned URL
        // with its marker replaced: ?dbbackrefresh becomes ?none.
        shadowOf(root).callOnActivityResult(100, shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
        assertEquals(mall + "?none", shadowOf(web(root)).getLastLoadedUrl());
        // Resuming the root runs the page's onDBNewOpenBack script.
        rootController.pause().resume();
        assertTrue(shadowOf(web(root)).getLastEvaluatedJavascript().contains("onDBNewOpenBack()"));

        // dbbackroot closes every page above the root; dbbackrootrefresh also reloads the root
        DuibaActivity second = newOpen(newOpen(root, mall + "?dbnewopen"), mall + "?dbnewopen");
        assertTrue(go(second, mall + "?dbbackroot"));
        assertTrue(second.isFinishing());
        assertFalse(root.isFinishing());
        DuibaActivity third = newOpen(root, mall + "?dbnewopen");
        assertTrue(go(third, mall + "?dbbackrootrefresh"));
        assertTrue(third.isFinishing());
        // The root reloads the plain mall URL when it resumes after dbbackrootrefresh.
        rootController.pause().resume();
        assertEquals(mall, shadowOf(web(root)).getLastLoadedUrl());
        // dbback closes only its page
        DuibaActivity fourth = newOpen(root, mall + "?dbnewopen");
        assertTrue(go(fourth, mall + "?dbback"));
        assertTrue(fourth.isFinishing());
        assertFalse(root.isFinishing());
        // dblogin closes them all
        DuibaActivity fifth = newOpen(root, mall + "?dbnewopen");
        // A dblogin path closes the page it came from and the root as well, with the same toast as
        // the script's login call.
        assertTrue(go(fifth, standIn.server().baseUrl() + "client/dblogin"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fifth.isFinishing() && root.isFinishing());
        assertEquals("请重新进入福利商城\n", toast());
    }
}

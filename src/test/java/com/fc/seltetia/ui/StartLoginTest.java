package com.fc.seltetia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fc.seltetia.R;
import com.fc.seltetia.state.AppState;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

import stubserver.StubServer;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
        System.setProperty("seltetia.apiBaseUrl", server.apiUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The system web view that the X5 view falls back to on this host. */
    static WebView systemWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = systemWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void launcherLogsInAndShowsTheMainPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device's part: the permission answers, an id and a phone
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        PackageInfo phone = new PackageInfo();
        phone.packageName = "com.android.phone";
        shadowOf(app.getPackageManager()).installPackage(phone);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        TestActivity launcher = Robolectric.buildActivity(TestActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivityNew.class.getName(), next.getComponent().getClassName());
        MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class, next).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Wait.until(() -> AppState.isUploading);

        JSONObject login = server.calls("login").get(0).params;
        assertEquals("a1b2c3d4e5f60718", login.getString("android_id"));
        assertEquals("newHome", login.getString("mainUrlRouterName"));
        String page = shadowOf(systemWebView(main.getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(page, page.startsWith(AppState.loginInfo.mainUrl + "?timeToken=" + AppState.loginInfo.tokenWeb));

        // back shows the server's exit tips in turn
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals("再做一个任务就能提现了", ((TextView) exit.findViewById(R.id.dialog_title)).getText().toString());
        exit.dismiss();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        exit = ShadowDialog.getLatestDialog();
        assertEquals("明天还有新任务", ((TextView) exit.findViewById(R.id.dialog_title)).getText().toString());
    }
}

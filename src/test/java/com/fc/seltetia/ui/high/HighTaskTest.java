/*
 * Drives the high-reward task screens under Robolectric against the StubServer from the StandIn
 * rule, each up to the upload the server records. The app task counts time in front in the pref
 * picmonitor_<package> and then submits a screenshot; the gallery, web-shot and web-gallery
 * screens each upload pictures. MediaImages is registered as the MediaStore provider in setUp and
 * answers queries from the rows that screenshot() adds, so the picker scans only those files.
 * pickFirst opens PicTaskFilterActivity from a screen's started intent, taps the first picture and
 * hands the result back. received waits for a single call and returns its params.
 */
package com.fc.seltetia.ui.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fc.seltetia.R;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.WebActivity;
import com.fc.seltetia.ui.jt.PicTaskFilterActivity;
import com.fc.seltetia.utils.PrefsHelper;
import com.lingku.apploadlib.apploader.AppLoader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubserver.StubServer;
import stubserver.Tasks;
import testutil.Device;
import testutil.StandIn;
import testutil.Wait;

/** The high-reward task screens, each from its detail screen to the proof the stand-in received. */
@RunWith(RobolectricTestRunner.class)
public class HighTaskTest {

    /**
     * Supplies the server whose recorded calls received() and the asserts read.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Every test starts logged in, with app set for the helpers.
        app = Device.prepare();
        Device.launch();
        Wait.until(() -> AppState.isLoggedIn);
        // Set to true before each test; the gallery screen reads this pref.
        PrefsHelper.getInstance().putBoolean("galleryScreenshotTip", true);
        // The rows are a static list, so rows from the previous test are cleared before the
        // provider is registered again.
        MediaImages.rows.clear();
        // Registered under MediaStore.AUTHORITY, so MediaStore queries reach MediaImages.
        Robolectric.setupContentProvider(MediaImages.class, MediaStore.AUTHORITY);
    }

    /** The detail screen as the hub opens it (extra appId). */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, String appId) {
        // The screen is built from an intent carrying only the appId, and setup runs it through to
        // resume.
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("appId", appId)).setup();
    }

    /** The one upload the stand-in received for the api. */
    private JSONObject received(String api) {
        // Waits until the api has exactly one recorded call, then returns that call's params.
        Wait.until(() -> standIn.server().calls(api).size() == 1);
        return standIn.server().calls(api).get(0).params;
    }

    /** The system's screenshot: a PNG of the screen's size in Pictures/<folder>, in the MediaStore. */
    private File screenshot(String folder, int width, int height, long addedAgoSeconds) throws Exception {
        // The file name joins the folder and the width, so two shots that differ only in width get
        // two files. Device.png writes a picture of the given size.
        File png = Device.png(new File(Environment.getExternalStorageDirectory(),
                "Pictures/" + folder + "/Screenshot_" + folder + width + ".png"), width, height);
        // DATE_ADDED is in seconds: now/1000 minus the age. For example, at 2,000,000 s with an
        // age of 30 it is 1,999,970.
        long added = System.currentTimeMillis() / 1000 - addedAgoSeconds;
        // The values are in the query's column order: path, an _ID one past the current row count,
        // title and name, then the added time as both DATE_ADDED and DATE_MODIFIED.
        MediaImages.rows.add(new Object[]{png.getPath(), MediaImages.rows.size() + 1, png.getName(), png.getName(), added, added});
        return png;
    }

    /** The system's media store of images, as its provider answers a query. */
    public static class MediaImages extends android.content.ContentProvider {
        /**
         * Static, so the test methods can add to it while Robolectric owns the provider object.
         */
        public static final java.util.List<Object[]> rows = new java.util.ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED});
            // Rows go out in reverse, so the screenshot added last comes first.
            for (int i = rows.size() - 1; i >= 0; i--) {
                cursor.addRow(rows.get(i));
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The screenshot picker opened by a screen, answered by tapping its first picture. */
    private void pickFirst(Activity from) {
        // The screen must have started PicTaskFilterActivity; its intent is taken off the queue
        // and used to build the picker.
        Intent filter = shadowOf(from).getNextStartedActivity();
        assertEquals(PicTaskFilterActivity.class.getName(), filter.getComponent().getClassName());
        PicTaskFilterActivity picker = Robolectric.buildActivity(PicTaskFilterActivity.class, filter).setup().get();
        android.widget.GridView grid = picker.findViewById(R.id.grid);
        // The picker fills its grid after scanning the MediaStore, so the click waits for at least
        // one item.
        Wait.until(() -> grid.getAdapter().getCount() > 0);
        grid.performItemClick(null, 0, 0);
        // Passes the picker's result intent back to the screen as RESULT_OK with the original
        // intent, which delivers it through onActivityResult.
        shadowOf(from).receiveResult(filter, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /** The paths the picker offers, after its scan of the MediaStore. */
    private java.util.List<String> offered() {
        // The picker is built with no extras. The wait ends when it shows noPic or has any item,
        // so an empty scan gives an empty list.
        PicTaskFilterActivity picker = Robolectric.buildActivity(PicTaskFilterActivity.class).setup().get();
        Wait.until(() -> picker.findViewById(R.id.noPic).getVisibility() == View.VISIBLE
                || ((android.widget.GridView) picker.findViewById(R.id.grid)).getAdapter().getCount() > 0);
        android.widget.Adapter adapter = ((android.widget.GridView) picker.findViewById(R.id.grid)).getAdapter();
        java.util.List<String> paths = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item's imageKey is the file path written by screenshot().
            paths.add(((com.fc.seltetia.adapter.PicFilterAdapter.PicFilterItem) adapter.getItem(i)).imageKey);
        }
        return paths;
    }

    @Test
    public void appTaskCountsTimeInFrontThenUploadsTheScreenshot() throws Exception {
        // Sets the required open time of task 2001 to 2, so the count check below passes after
        // about two seconds.
        Tasks.of(standIn.server()).find("2001").put("OpenTime", 2);
        ActivityController<HighTaskInforActivity> controller = open(HighTaskInforActivity.class, "2001");
        HighTaskInforActivity screen = controller.get();
        Wait.until(() -> screen.findViewById(R.id.rootContainer).getVisibility() == View.VISIBLE);
        // AppLoader keeps its state under the apk URL, so this key is used to follow the download.
        String apk = standIn.server().baseUrl() + "files/apk/com.stand.highread.apk";

        // download; Back meanwhile offers to pause it too; the loader asks the installer, which the system plays
        screen.findViewById(R.id.downStatus).performClick();
        // Back during the download opens a dialog that offers to give up and pause the download.
        // The right button is tapped, and the test then waits for STATE_INSTALLING, so the
        // download goes on.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("放弃并暂停下载"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        Wait.until(() -> AppLoader.getState(apk) == AppLoader.STATE_INSTALLING);
        // The installed package and a resolve entry for its launcher intent let the package
        // manager find com.stand.highread's launch activity.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.stand.highread";
        shadowOf(app.getPackageManager()).installPackage(installed);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.stand.highread");
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.stand.highread";
        main.activityInfo.name = "com.stand.highread.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, main);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.stand.highread")));
        // Pausing and resuming lets the screen recheck the package after the broadcast, which
        // moves the loader to STATE_INSTALLED.
        controller.pause().resume();
        Wait.until(() -> AppLoader.getState(apk) == AppLoader.STATE_INSTALLED);

        // open: the app comes to the front and the monitor counts its seconds with its notification
        screen.findViewById(R.id.downStatus).performClick();
        assertEquals("com.stand.highread", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        controller.pause().stop();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The monitor keeps its count in the pref picmonitor_com.stand.highread; the wait ends at
        // 2, the open time set above.
        Wait.until(() -> PrefsHelper.getInstance().getInt("picmonitor_com.stand.highread", 0) >= 2);
        // The notification's id is "2001".hashCode().
        assertNotNull(shadowOf(notifications).getNotification("2001".hashCode()));
        controller.restart().resume();

        // submit: pick the screenshot, upload, review progress
        screenshot("screenshots", AppState.screenWidth, AppState.screenHeight, 30);
        screen.findViewById(R.id.open).performClick();
        Intent choice = shadowOf(app).getNextStartedActivity();
        assertEquals(ChoicePicActivity2.class.getName(), choice.getComponent().getClassName());
        // The choice screen is started with from = 4.
        assertEquals(4, choice.getIntExtra("from", 0));
        ChoicePicActivity2 choose = Robolectric.buildActivity(ChoicePicActivity2.class, choice).setup().get();
        ((android.widget.LinearLayout) choose.findViewById(R.id.picList)).getChildAt(0).findViewById(R.id.picRL).performClick();
        pickFirst(choose);
        choose.findViewById(R.id.submit).performClick();
        JSONObject upload = received("gaoe/upload");
        assertEquals(upload.toString(), "2001", upload.optString("appId"));
        // taskId 2101 comes from the server's task 2001, not from the screen's intent.
        assertEquals("2101", upload.optString("taskId"));
        // The picture travels as files.userfile1, and its size must be above zero.
        assertTrue(upload.getJSONObject("files").getJSONObject("userfile1").getInt("size") > 0);
        Wait.until(() -> choose.isFinishing());
        assertEquals(WebActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // the detail screen hears the result: the monitor stops and the screen closes
        shadowOf(screen).receiveResult(choice, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        assertEquals(0, PrefsHelper.getInstance().getInt("picmonitor_com.stand.highread", -1));
    }

    @Test
    public void galleryTaskPicksTheFreshScreenshotAndUploadsIt() throws Exception {
        HighPicTaskGalleryAty screen = open(HighPicTaskGalleryAty.class, "2002").get();
        Wait.until(() -> screen.findViewById(R.id.rootContainer).getVisibility() == View.VISIBLE);
        screenshot("screenshots", AppState.screenWidth, AppState.screenHeight, 30);
        screen.findViewById(R.id.choosePic).performClick();
        pickFirst(screen);
        // the server out of reach: the submit is offered again
        StubServer gone = StubServer.start();
        gone.stop();
        AppConstants.apiBaseUrl = gone.apiUrl();
        screen.findViewById(R.id.submit).performClick();
        Wait.until(() -> "提交失败，重新提交".equals(((TextView) screen.findViewById(R.id.submit)).getText().toString()));
        AppConstants.apiBaseUrl = standIn.server().apiUrl();
        screen.findViewById(R.id.submit).performClick();
        JSONObject upload = received("gaoe/upload");
        assertEquals("2002", upload.getString("appId"));
        assertEquals("2102", upload.getString("taskId"));
        assertTrue(upload.getJSONObject("files").getJSONObject("userfile1").getInt("size") > 0);
        Wait.until(screen::isFinishing);
        assertEquals(WebActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void webShotTaskCapturesTheAllowedPageAndUploadsIt() throws Exception {
        HighPicTaskWebShotAty screen = open(HighPicTaskWebShotAty.class, "2003").get();
        android.webkit.WebView web = Device.systemWebView(screen.findViewById(R.id.viewWeb));
        Wait.until(() -> web.getUrl() != null && web.getUrl().endsWith("task_web.html"));
        // The web page must finish loading before the shot button is used.
        Thread.sleep(600); // the shot button ignores a tap within 0.5 s (wall clock) of the last
        screen.findViewById(R.id.shotPic).performClick();
        // The submit view is looked up again after the shot.
        Wait.until(() -> screen.findViewById(R.id.submit) != null);
        screen.findViewById(R.id.submit).performClick();
        JSONObject upload = received("gaoe/upload");
        assertEquals("2003", upload.getString("appId"));
        assertTrue(upload.getJSONObject("files").getJSONObject("userfile1").getInt("size") > 0);
    }

    @Test
    public void webGalleryTaskUploadsEveryPictureWithTheInfoFields() throws Exception {
        HighPicTaskWebGalleryAty screen = open(HighPicTaskWebGalleryAty.class, "2004").get();
        // Waits for the single info call, then runs the looper so the screen has bound the info.
        Wait.until(() -> standIn.server().calls("gaoe/info").size() == 1);
        Wait.until(() -> true);
        screenshot("screenshots", AppState.screenWidth, AppState.screenHeight, 30);
        screen.findViewById(R.id.shotPic).performClick();
        Intent choice = shadowOf(screen).getNextStartedActivity();
        ChoicePicActivity choose = Robolectric.buildActivity(ChoicePicActivity.class, choice).setup().get();
        android.widget.LinearLayout slots = choose.findViewById(R.id.picList);
        // Task 2004 asks for two pictures, so each slot is filled through the picker in turn.
        assertEquals(2, slots.getChildCount());
        for (int i = 0; i < 2; i++) {
            slots.getChildAt(i).findViewById(R.id.picRL).performClick();
            pickFirst(choose);
        }
        // The two info fields are sent in order as OtherInfo.
        android.widget.LinearLayout fields = choose.findViewById(R.id.inforList);
        ((android.widget.EditText) fields.getChildAt(0).findViewById(R.id.edit)).setText("13800001111");
        ((android.widget.EditText) fields.getChildAt(1).findViewById(R.id.edit)).setText("小明");
        // a second tap while the upload runs sends nothing more
        choose.findViewById(R.id.submit).performClick();
        choose.findViewById(R.id.submit).performClick();
        JSONObject upload = received("gaoe/uploadlist");
        assertEquals("[\"13800001111\",\"小明\"]", upload.getJSONArray("OtherInfo").toString());
        // Two pictures give two entries under files.
        assertEquals(2, upload.getJSONObject("files").length());
        Wait.until(choose::isFinishing);
        // The wait after the screen finishes gives a second upload time to arrive before the count
        // is checked.
        Thread.sleep(300);
        assertEquals(1, standIn.server().calls("gaoe/uploadlist").size());
        assertEquals(WebActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPackageInstalledBeforeTheTaskHasLoadedIsIgnored() throws Exception {
        // the task's info never comes: the backend is out of reach
        StubServer gone = StubServer.start();
        gone.stop();
        AppConstants.apiBaseUrl = gone.apiUrl();
        ActivityController<HighTaskInforActivity> high = open(HighTaskInforActivity.class, "2001");
        ActivityController<com.fc.seltetia.ui.jt.PicTaskInforActivity> shot = open(com.fc.seltetia.ui.jt.PicTaskInforActivity.class, "3001");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.stand.other")));
        Wait.until(() -> true);
        assertTrue(!high.get().isFinishing() && !shot.get().isFinishing());
    }

    @Test
    public void theFilterKeepsOnlyFreshScreenshotsOfTheScreenSizeInTheTaskFolders() throws Exception {
        // The filter keeps pictures added within 1800 s, in a listed folder, at the screen's exact
        // size. Each of the other three screenshots fails one of these rules: 3600 s old, in
        // camera, and one pixel wider.
        AppState.screenshotTimeLimit = 1800;
        AppState.screenshotDirs = java.util.Collections.singletonList("screenshots");
        AppState.deviceInLimitList = false;
        File fresh = screenshot("screenshots", AppState.screenWidth, AppState.screenHeight, 30);
        screenshot("screenshots", AppState.screenWidth, AppState.screenHeight, 3600);
        screenshot("camera", AppState.screenWidth, AppState.screenHeight, 30);
        screenshot("screenshots", AppState.screenWidth + 1, AppState.screenHeight, 30);
        assertEquals("[" + fresh.getPath() + "]", offered().toString());
    }

    @Test
    public void infoFieldsKeepTheirLimitsAndRules() throws Exception {
        // The screen is built straight from task 2004's JSON in the extra "data", without a detail
        // screen.
        JSONObject task = Tasks.of(standIn.server()).find("2004");
        Intent intent = new Intent(app, ChoicePicActivity.class).putExtra("data", task.toString());
        ChoicePicActivity choose = Robolectric.buildActivity(ChoicePicActivity.class, intent).setup().get();
        android.widget.LinearLayout fields = choose.findViewById(R.id.inforList);
        com.fc.seltetia.view.ViewChoiceInforItem phone = (com.fc.seltetia.view.ViewChoiceInforItem) fields.getChildAt(0);
        com.fc.seltetia.view.ViewChoiceInforItem nick = (com.fc.seltetia.view.ViewChoiceInforItem) fields.getChildAt(1);
        ((android.widget.EditText) phone.findViewById(R.id.edit)).setText("1380000111122");
        // The phone field keeps only 11 characters, so "1380000111122" reads back as
        // "13800001111".
        assertEquals("13800001111", phone.getInputText());
        ((android.widget.EditText) phone.findViewById(R.id.edit)).setText("2380000111");
        assertEquals(false, phone.validateInput());
        // The nickname field fails validation while it is empty.
        assertEquals(false, nick.validateInput());
        ((android.widget.EditText) nick.findViewById(R.id.edit)).setText("小明的长长长长昵称呀");
        // The nickname is cut to eight characters.
        assertEquals("小明的长长长长昵", nick.getInputText());
        assertTrue(nick.validateInput());
    }

    @Test
    public void submitIsRefusedBeforeTheOpenTime() throws Exception {
        // Task 2001 keeps the server's own OpenTime here, because this test does not change it.
        HighTaskInforActivity screen = open(HighTaskInforActivity.class, "2001").get();
        Wait.until(() -> screen.findViewById(R.id.rootContainer).getVisibility() == View.VISIBLE);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.stand.highread";
        shadowOf(app.getPackageManager()).installPackage(installed);
        String apk = standIn.server().baseUrl() + "files/apk/com.stand.highread.apk";
        // refreshState makes AppLoader see the package as installed without a download.
        AppLoader.refreshState(apk);
        screen.openTaskApp();
        // 59 counted seconds is below the open time, so the open button must not reach the choice
        // screen.
        PrefsHelper.getInstance().putInt("picmonitor_com.stand.highread", 59);
        screen.findViewById(R.id.open).performClick();
        // Drains every started intent and asserts that none is ChoicePicActivity2.
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            assertTrue(!ChoicePicActivity2.class.getName().equals(next.getComponent().getClassName()));
        }
    }
}

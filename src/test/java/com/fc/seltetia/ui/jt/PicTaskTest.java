/*
 * Drives the screenshot tasks end to end under Robolectric against the StandIn rule's stub server.
 * openList logs in once per test and opens the task list, tap opens one task's screen from its
 * row, and each test walks that screen to an upload, which uploaded then checks on the server and
 * on a reloaded list. Screenshots are real PNG files that screenshot also registers in Gallery,
 * the MediaStore provider installed in setUp, so the filter screen's scan finds them. pick runs
 * that filter and hands its result back to the caller. The main activity stays in a field so the
 * second openList inside uploaded reuses the login.
 */
package com.fc.seltetia.ui.jt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fc.seltetia.R;
import com.fc.seltetia.picmonitor.ForegroundAppDetector;
import com.fc.seltetia.picmonitor.PicMonitor;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.MainActivityNew;
import com.fc.seltetia.ui.PicTaskListAty;
import com.fc.seltetia.ui.WebActivity;
import com.fc.seltetia.ui.high.ChoicePicActivity2;
import com.fc.seltetia.utils.PrefsHelper;
import com.fc.seltetia.view.ViewPicExample;
import com.fc.seltetia.view.ViewShotSuccess;
import com.lingku.apploadlib.apploader.AppLoader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.Screenshot;
import stubserver.StubServer;
import testutil.Device;
import testutil.StandIn;
import testutil.Wait;

/** Screenshot tasks: from the list's rows through each screen to the upload, and the gallery filter. */
@RunWith(RobolectricTestRunner.class)
public class PicTaskTest {

    /**
     * Supplies the stub server whose base URL, recorded calls and stored pictures every test
     * reads; JUnit builds a new instance per test, so each test gets its own.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * Null at the start of each test; the first openList sets it, so a later openList only jumps
     * again instead of logging in a second time.
     */
    private MainActivityNew main;
    /** How many screenshots the filter listed at its last pick. */
    private static int listed;

    /** The phone's MediaStore images: {path, name, added, modified}. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so it is shared by every provider instance and query; setUp clears it before
         * each test.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores uri, selection, args and order and returns every row, so any choice by folder,
         * age, size or suffix is made by whoever reads the cursor. Values are placed by position,
         * not by column name: the projection must name six columns, or addRow fails on the length
         * mismatch.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                // Arrays compare by identity, so indexOf yields the row's own position, used as
                // its id (rows added in order get 0, 1, 2); the name fills two columns.
                cursor.addRow(new Object[]{row[0], rows.indexOf(row), row[1], row[1], row[2], row[3]});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/*";
        }

        /**
         * Read-only as seen from the app: insert returns no uri, and delete and update report zero
         * rows changed.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Stored before any activity starts, so the screens read it as true from their first load.
        PrefsHelper.getInstance().putBoolean("galleryScreenshotTip", true);
        // a new process: no monitor left from an earlier test's application
        for (Class<?> type : new Class<?>[]{PicMonitor.class, ForegroundAppDetector.class}) {
            // Clears the static field named instance on both classes by reflection; setAccessible
            // lets the write through whatever access the field has, and a renamed field makes
            // getDeclaredField throw and fails setUp.
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // rows is static, so without this an earlier test's screenshots would reach this test's
        // filter.
        Gallery.rows.clear();
        // A fresh Gallery under the MediaStore authority, so the app's MediaStore image queries
        // reach it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    /** Logs in, and the main page jumps to the screenshot list (jump type 3), both pages loaded. */
    private PicTaskListAty openList() {
        // Only the first call in a test prepares the device, launches and waits for the login;
        // later calls reuse main.
        if (main == null) {
            Device.prepare();
            main = Device.launch();
            Wait.until(() -> AppState.isLoggedIn);
            Device.imageCached(standIn.server().baseUrl() + "files/img/app.png");
        }
        // The jump must start the list activity; getNextStartedActivity below consumes that
        // intent, so every openList needs its own jump.
        Device.pageCalls(main, "onJump", "{\"type\":3}");
        PicTaskListAty list = Robolectric.buildActivity(PicTaskListAty.class, shadowOf(main).getNextStartedActivity())
                .setup().visible().get();
        // one app a page: the second comes as the first row's footer shows
        Wait.until(() -> rows(list).getAdapter().getCount() == 3);
        return list;
    }

    /**
     * The list view whose adapter holds the app entries and the footer.
     */
    private static ListView rows(PicTaskListAty list) {
        return list.findViewById(R.id.picList);
    }

    /** The list's row (R.id.rl) of this item title. */
    private static View row(PicTaskListAty list, String title) {
        // Searches only adapter positions 0 and 1, the two apps. Each view is built anew without a
        // recycled view, so the row shows the adapter's current data rather than what is on
        // screen; no match in either throws.
        for (int i = 0; i < 2; i++) {
            View appRow = rows(list).getAdapter().getView(i, null, rows(list));
            List<View> found = new ArrayList<>();
            find(appRow, title, found);
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Depth first: an R.id.rl group whose taskName matches is collected and not searched further,
     * and any other group is descended child by child.
     */
    private static void find(View view, String title, List<View> found) {
        if (view.getId() == R.id.rl && view instanceof ViewGroup
                && title.equals(((TextView) view.findViewById(R.id.taskName)).getText().toString())) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), title, found);
            }
        }
    }

    /** Taps the row and starts the screen it opens. */
    private <T extends Activity> T tap(PicTaskListAty list, String title, Class<T> screen) {
        // performClick runs the row's handler at once, so the started intent is already recorded;
        // a different screen fails the class name assertion.
        row(list, title).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, and visible attaches the window, so clicks and
        // decor view searches work on the result.
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }

    /** A screenshot of this screen's size in the phone's Pictures/<folder>, in the MediaStore. */
    private static String screenshot(String folder, String name, int width, int height, long added, long modified) throws Exception {
        // The folder is part of the file's path, the only place it reaches the Gallery row.
        File file = Device.png(new File(Environment.getExternalStorageDirectory(), "Pictures/" + folder + "/" + name), width, height);
        // added and modified are in seconds, like now(); the order rows are added in gives each
        // its id.
        Gallery.rows.add(new Object[]{file.getPath(), name, added, modified});
        return file.getPath();
    }

    private static long now() {
        // Seconds, the unit of the rows' date columns, so now() - 1900 is 1900 seconds ago.
        return System.currentTimeMillis() / 1000;
    }

    /** The filter's scan done, its pick of this row returned to the caller. */
    private static Intent pick(Activity caller, int position) {
        // Consumes the filter intent the caller just started; if the caller started nothing, the
        // null intent throws.
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(PicTaskFilterActivity.class.getName(), started.getComponent().getClassName());
        // Not made visible: the grid's adapter is read and clicked directly.
        PicTaskFilterActivity filter = Robolectric.buildActivity(PicTaskFilterActivity.class, started).setup().get();
        GridView grid = filter.findViewById(R.id.grid);
        // Waits for the scan to fill the adapter; if no screenshot passes the filter, this wait is
        // never satisfied.
        Wait.until(() -> grid.getAdapter().getCount() > 0);
        // The number of screenshots that passed the filter, kept for galleryFilter's assertion.
        listed = grid.getAdapter().getCount();
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        // Delivers the filter's result to the caller as a RESULT_OK return; without it the caller
        // never learns of the pick.
        shadowOf(caller).receiveResult(started, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        return shadowOf(filter).getResultIntent();
    }

    private static ViewShotSuccess shotView(Activity screen) {
        // Searches the whole decor view, so the overlay is found wherever the screen added it;
        // null if there is none.
        return find(screen.getWindow().getDecorView(), ViewShotSuccess.class);
    }

    /**
     * Depth first and first match wins; the view itself is checked before its children.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The upload the stand-in received and kept, and the list's row of it done with the success dialog. */
    private void uploaded(PicTaskListAty list, String appId, String idjt, String title) {
        Wait.until(() -> Screenshot.of(standIn.server()).pictures(idjt).size() == 1);
        // The first recorded upload; the size check above shows there was only one picture for
        // this task.
        StubServer.Call upload = standIn.server().calls("jietu/upload").get(0);
        // optString gives an empty string for a missing parameter, so an absent appId or taskId
        // fails here.
        assertEquals(appId, upload.params.optString("appId"));
        assertEquals(idjt, upload.params.optString("taskId"));
        assertTrue(Screenshot.of(standIn.server()).pictures(idjt).get(0).length > 0);
        // The latest dialog must be showing and carry the submitted text; an older dialog or one
        // without it keeps this waiting.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("截图已提交"));
        // The row built from current data already shows taskDoing, before any reload.
        assertEquals(View.VISIBLE, row(list, title).findViewById(R.id.taskDoing).getVisibility());
        // a new visit: jietu/list has it done
        PicTaskListAty again = openList();
        // The reloaded row keeps taskDoing visible and hides award.
        assertEquals(View.VISIBLE, row(again, title).findViewById(R.id.taskDoing).getVisibility());
        assertEquals(View.INVISIBLE, row(again, title).findViewById(R.id.award).getVisibility());
    }

    @Test
    public void appTaskDownloadsInstallsOpensAndUploadsThroughChoicePic() throws Exception {
        PicTaskListAty list = openList();
        PicTaskInforActivity info = tap(list, "拍照截图", PicTaskInforActivity.class);
        // rootContainer turns visible once the task info has loaded.
        Wait.until(() -> info.findViewById(R.id.rootContainer).getVisibility() == View.VISIBLE);
        assertEquals("0.80", ((TextView) info.findViewById(R.id.rmb)).getText().toString());
        // A dialog opened with the screen; it is dismissed so that only dialogs opened later are
        // showing.
        ShadowDialog.getLatestDialog().dismiss();
        // the example picture and the help page
        info.findViewById(R.id.example).performClick();
        ViewPicExample example = find(info.getWindow().getDecorView(), ViewPicExample.class);
        assertEquals(View.VISIBLE, example.getVisibility());
        // loading turns GONE once the example picture has loaded.
        Wait.until(() -> example.findViewById(R.id.loading).getVisibility() == View.GONE);
        // Back goes to the screen itself before the help button is tapped.
        info.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        info.findViewById(R.id.help).performClick();
        Intent help = shadowOf(info).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(standIn.server().baseUrl() + "files/pages/help.html", help.getStringExtra("url"));

        // download, install (the installer's part played), open
        String apk = standIn.server().baseUrl() + "files/apk/com.stand.shotcamera.apk";
        TextView down = info.findViewById(R.id.downStatus);
        down.performClick();
        // The label changes when the download completes; the next click starts the install.
        Wait.until(() -> "安装".equals(down.getText().toString()));
        down.performClick();
        // The install is handed to the system as an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(info).getNextStartedActivity().getAction());
        Application app = info.getApplication();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.stand.shotcamera";
        // Plays the installer: the package goes into the shadow package manager, the package-added
        // broadcast is sent, and onResume runs as on the return from the installer.
        shadowOf(app.getPackageManager()).installPackage(installed);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.stand.shotcamera")));
        info.onResume();
        // AppLoader keeps state by apk URL; both the state and the button label must change.
        Wait.until(() -> AppLoader.getState(apk) == AppLoader.STATE_INSTALLED && "打开应用".equals(down.getText().toString()));
        info.findViewById(R.id.open).performClick();
        // At this point the open button starts nothing.
        assertEquals(null, shadowOf(info).getNextStartedActivity());
        // This click opens the app; two seconds of main looper time pass, and what it started is
        // cleared so the next check sees only the choice screen.
        down.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(info).clearNextStartedActivities();

        // the task's screenshot, picked and uploaded on the choice screen
        screenshot("Screenshots", "shot.png", AppState.screenWidth, AppState.screenHeight, now() - 60, now() - 60);
        Thread.sleep(600); // the open button ignores a tap within 0.5 s (wall clock) of the last
        info.findViewById(R.id.open).performClick();
        Intent choiceIntent = shadowOf(info).getNextStartedActivity();
        assertEquals(ChoicePicActivity2.class.getName(), choiceIntent.getComponent().getClassName());
        // from is 1 on this path; 0 would mean the extra is absent.
        assertEquals(1, choiceIntent.getIntExtra("from", 0));
        ChoicePicActivity2 choice = Robolectric.buildActivity(ChoicePicActivity2.class, choiceIntent).setup().visible().get();
        // picRL starts the filter, and pick returns its first screenshot to the choice screen.
        choice.findViewById(R.id.picRL).performClick();
        pick(choice, 0);
        choice.findViewById(R.id.submit).performClick();
        uploaded(list, "5001", "5101", "拍照截图");
        assertTrue(choice.isFinishing());
        // The choice screen's own result is handed to info, which then finishes as well.
        shadowOf(info).receiveResult(choiceIntent, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
        assertTrue(info.isFinishing());
    }

    @Test
    public void galleryTaskPicksAScreenshotAndUploadsIt() throws Exception {
        PicTaskListAty list = openList();
        PicTaskGalleryAty gallery = tap(list, "相册截图", PicTaskGalleryAty.class);
        Wait.until(() -> gallery.findViewById(R.id.rootContainer).getVisibility() == View.VISIBLE);
        gallery.findViewById(R.id.example).performClick();
        assertEquals(View.VISIBLE, find(gallery.getWindow().getDecorView(), ViewPicExample.class).getVisibility());
        String shot = screenshot("Screenshots", "shot.png", AppState.screenWidth, AppState.screenHeight, now() - 60, now() - 60);
        gallery.findViewById(R.id.choosePic).performClick();
        // The filter returns the picked file's path in the path extra.
        assertEquals(shot, pick(gallery, 0).getStringExtra("path"));
        ViewShotSuccess success = shotView(gallery);
        // The success overlay shows once the pick has come back.
        assertTrue(success.isShowing());
        success.findViewById(R.id.submit).performClick();
        uploaded(list, "5001", "5102", "相册截图");
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void webTaskCapturesTheTaskPageAndUploadsIt() throws Exception {
        PicTaskListAty list = openList();
        PicTaskWebShotAty web = tap(list, "网页截图", PicTaskWebShotAty.class);
        Wait.until(() -> web.findViewById(R.id.containerRL).getVisibility() == View.VISIBLE);
        // The WebView loads the task page from the stub server.
        assertEquals(standIn.server().baseUrl() + "files/pages/task_web.html", Device.systemWebView(web.findViewById(R.id.viewWeb)).getUrl());
        web.findViewById(R.id.shotPic).performClick();
        ViewShotSuccess success = shotView(web);
        assertTrue(success.isShowing());
        success.findViewById(R.id.submit).performClick();
        uploaded(list, "5002", "5201", "网页截图");
        assertTrue(web.isFinishing());
    }

    /**
     * The screenshot task's rules (jietu/info's TimeLimit 1800 s, folder "screenshots", no
     * limitList): only its folder, its age, the screen's size either way (turned 90), a picture
     * suffix and added/modified within 5 s; a taller picture is refused without a matching model.
     */
    @Test
    public void galleryFilterKeepsOnlyTheTasksRecentScreenSizedScreenshots() throws Exception {
        // Traced: old.png is 1900 s old, past 1800; camera.png is outside the task folder;
        // small.png is half the screen; taller.png is h + 100 with no matching model; shot.gif has
        // no picture suffix; edited.png was modified 10 s after it was added, over 5. upright.png
        // (3 s apart) and turned.jpg (h by w) remain.
        PicTaskListAty list = openList();
        PicTaskGalleryAty gallery = tap(list, "相册截图", PicTaskGalleryAty.class);
        Wait.until(() -> gallery.findViewById(R.id.rootContainer).getVisibility() == View.VISIBLE);
        int w = AppState.screenWidth;
        int h = AppState.screenHeight;
        String upright = screenshot("Screenshots", "upright.png", w, h, now() - 100, now() - 97);
        String turned = screenshot("Screenshots", "turned.jpg", h, w, now() - 200, now() - 200);
        screenshot("Screenshots", "old.png", w, h, now() - 1900, now() - 1900);
        screenshot("Camera", "camera.png", w, h, now() - 100, now() - 100);
        screenshot("Screenshots", "small.png", w / 2, h / 2, now() - 100, now() - 100);
        screenshot("Screenshots", "taller.png", w, h + 100, now() - 100, now() - 100);
        screenshot("Screenshots", "shot.gif", w, h, now() - 100, now() - 100);
        screenshot("Screenshots", "edited.png", w, h, now() - 100, now() - 90);

        gallery.findViewById(R.id.choosePic).performClick();
        Intent first = pick(gallery, 0);
        // upright, added 100 s ago, is expected at position 0 before turned, added 200 s ago, so
        // the newer screenshot comes first.
        assertEquals(upright, first.getStringExtra("path"));
        // rotate is 0 for a picture in the screen's own orientation and 90 for one with width and
        // height swapped; -1 would mean the extra is absent.
        assertEquals(0, first.getIntExtra("rotate", -1));
        // Two listed means the six others were all dropped.
        assertEquals(2, listed);
        // A second choosePic opens the filter anew, and pick consumes that new intent.
        gallery.findViewById(R.id.choosePic).performClick();
        Intent second = pick(gallery, 1);
        assertEquals(turned, second.getStringExtra("path"));
        assertEquals(90, second.getIntExtra("rotate", -1));
    }
}

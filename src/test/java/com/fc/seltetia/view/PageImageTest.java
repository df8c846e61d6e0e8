/*
 * Tests the two picture paths of the main page once the app is logged in. In the first, a long
 * press whose hit test finds an image leads to a confirm dialog, and confirming saves the picture
 * to DCIM/Camera. In the second, the page's file input starts a chooser, the picked picture goes
 * through ImgCutActivity, and the cropped file is handed back to the page's callback. Activity
 * results are passed by hand between main and the other activities, in the order the app starts
 * them.
 */
package com.fc.seltetia.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.fc.seltetia.R;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.MainActivityNew;
import com.fc.seltetia.ui.crop.ImgCutActivity;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import testutil.Device;
import testutil.StandIn;
import testutil.Wait;

/** Pictures in the main page: a long press saves one, a file input picks and crops one. */
@RunWith(RobolectricTestRunner.class)
public class PageImageTest {

    @ClassRule
    @Rule
    public static final StandIn standIn = new StandIn();

    /**
     * Set up again in logIn() before each test.
     */
    private MainActivityNew main;
    /**
     * The system web view inside main, whose shadow supplies hit tests and the chrome client.
     */
    private WebView page;

    @Before
    public void logIn() {
        Device.prepare();
        main = Device.launch();
        Wait.until(() -> AppState.isLoggedIn);
        page = Device.systemWebView(main.getWindow().getDecorView());
    }

    /**
     * Fetched over HTTP from the server, so the comparisons use the bytes the app itself
     * downloaded.
     */
    private static byte[] served(String path) throws Exception {
        try (InputStream in = new URL(standIn.server().baseUrl() + "files/" + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A long press where the host's hit test finds a picture; "是" in the dialog that follows. */
    private void longPressAndSave(String picture) {
        // The app's long-press listener reads this hit test: image type, with the picture's URL or
        // data URI as its extra.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, picture));
        // the host's long press: the listener the app set on the page's view, with the view
        View.OnLongClickListener longClick = ReflectionHelpers.getField(
                ReflectionHelpers.callInstanceMethod(page, "getListenerInfo"), "mOnLongClickListener");
        // View keeps its long-click listener in a private listener-info object with no public
        // getter, hence the reflection; the listener is called with the page as the view.
        longClick.onLongClick(page);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The trailing newline is how texts() ends each visible text.
        assertTrue(Device.texts(dialog.getWindow().getDecorView()).contains("是否保存该图片到您的手机相册？\n"));
        // The left button is the one that confirms the save.
        dialog.findViewById(R.id.dialog_btn_left).performClick();
    }

    @Test
    public void longPressOnAPictureSavesItToTheCameraFolder() throws Exception {
        // Under the external storage that Device.prepare() marked as mounted.
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        longPressAndSave(standIn.server().baseUrl() + "files/img/app.png");
        // Saving happens off the test's thread, so the test waits for a toast whose whole text is
        // the success message.
        Wait.until(() -> ShadowToast.getLatestToast() != null
                && Device.texts(ShadowToast.getLatestToast().getView()).equals("保存图片成功\n"));
        // A picture from a URL is saved under "seltetia_" plus the URL's file name.
        assertArrayEquals(served("img/app.png"), Files.readAllBytes(new File(camera, "seltetia_app.png").toPath()));
        java.util.List<Intent> sent = shadowOf(main.getApplication()).getBroadcastIntents();
        // The last broadcast asks the media scanner to pick up the new file.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());

        // an inline picture is decoded and written as PNG
        byte[] original = served("img/hb_pic.png");
        // NO_WRAP keeps the base64 free of line breaks, which would otherwise break the data URI.
        longPressAndSave("data:image/png;base64," + Base64.encodeToString(original, Base64.NO_WRAP));
        // The first save, seltetia_app.png, does not match the digits-only pattern, so exactly one
        // file is expected here.
        File[] pngs = camera.listFiles((dir, name) -> name.matches("seltetia_\\d+\\.png"));
        assertEquals(1, pngs.length);
        Bitmap written = BitmapFactory.decodeFile(pngs[0].getPath());
        // Only the width is compared, since a decoded picture that is written again as PNG need
        // not keep the original bytes.
        assertEquals(BitmapFactory.decodeByteArray(original, 0, original.length).getWidth(), written.getWidth());
        assertEquals("保存图片成功\n", Device.texts(ShadowToast.getLatestToast().getView()));
    }

    @Test
    public void pageFileInputPicksCropsAndAnswersThePage() throws Exception {
        final Uri[][] answer = new Uri[1][];
        // The chooser callback is called directly with a value callback that stores what the page
        // would receive; the params are null.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, value -> answer[0] = value, null);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        // the gallery hands back one of its pictures
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] picture = served("img/welcome.png");
        // Makes the content resolver serve the served picture's bytes for the picked URI.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(picture));
        // Delivered to main as if the gallery had returned that URI.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ImgCutActivity.class.getName(), crop.intent.getComponent().getClassName());
        // setup() runs the crop screen through its lifecycle, so its views exist before confirm is
        // pressed.
        ImgCutActivity cut = Robolectric.buildActivity(ImgCutActivity.class, crop.intent).setup().get();
        cut.findViewById(R.id.crop_confirm).performClick();
        assertTrue(cut.isFinishing());
        // Main gets the crop screen's own result code and intent, as the system would pass them
        // on.
        shadowOf(main).receiveResult(crop.intent, shadowOf(cut).getResultCode(), shadowOf(cut).getResultIntent());

        assertEquals(1, answer[0].length);
        Bitmap given = BitmapFactory.decodeFile(answer[0][0].getPath());
        // The file handed to the page is 120 by 120 pixels, whatever the size of the picked
        // picture.
        assertEquals(120, given.getWidth());
        assertEquals(120, given.getHeight());
    }
}

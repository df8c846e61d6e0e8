/*
 * Helpers shared by the tests to play the device's part. prepare() resets the message bus and
 * loader settings and grants permissions. It also sets a device id, installs a phone package and
 * mounts storage with free space. After it, launch() starts the launcher activity and then
 * MainActivityNew with the intent the launcher started. The view searches and pageCalls() work on
 * the launched activity's decor view: they find the system or bridge web view, send handler calls
 * and collect visible texts.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fc.seltetia.ui.MainActivityNew;
import com.fc.seltetia.ui.TestActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

/** Plays the phone's part that the app waits for, and starts the app as the launcher does. */
public final class Device {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Device() {
    }

    /**
     * A new message bus: the screens of earlier tests in this JVM stay registered on the old one,
     * which is a singleton.
     */
    public static void freshBus() {
        try {
            java.lang.reflect.Field instance = com.brasarel.event.MessageCenter.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // Clearing the static "instance" field keeps the next test from reusing the singleton
            // that old screens are still registered on.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test at once instead of letting it run on the old
            // bus.
            throw new AssertionError(e);
        }
    }

    /** The permission answers, a device id, a phone and mounted storage with room on it. */
    public static Application prepare() {
        // Runs first, before anything in this launch can register on the bus.
        freshBus();
        // a new process: the loader's settings start over
        com.lingku.apploadlib.apploader.LoaderSettings.setWifiOnly(false);
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so the app's permission checks pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        PackageInfo phone = new PackageInfo();
        phone.packageName = "com.android.phone";
        shadowOf(app.getPackageManager()).installPackage(phone);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100000 blocks in total, with 50000 free and 50000 available to the app.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        return app;
    }

    /** Taps the launcher icon and runs the main screen through the welcome up to the login. */
    public static MainActivityNew launch() {
        TestActivity launcher = Robolectric.buildActivity(TestActivity.class).setup().get();
        // Main is built from the intent the launcher actually started, so it gets the same extras
        // and flags.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class, next).setup().get();
        // Runs main-thread work posted for the next 1.5 seconds of clock time, taking the welcome
        // up to the login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return main;
    }

    /** A picture the phone took, as its camera or screenshot tool writes it: a PNG of this size. */
    public static java.io.File png(java.io.File file, int width, int height) throws java.io.IOException {
        file.getParentFile().mkdirs();
        // A black RGB picture of the given size, written as PNG through ImageIO.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** The system web view that the X5 view falls back to on this host. */
    public static WebView systemWebView(View view) {
        // Depth-first search; the first WebView in child order is returned, or null if none is
        // found.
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

    /** Every text a dialog or screen shows, one string. */
    public static String texts(View view) {
        // Buttons are text views too, so their labels are collected; a view that is invisible or
        // gone adds nothing.
        if (view instanceof android.widget.TextView) {
            return view.getVisibility() == View.VISIBLE ? ((android.widget.TextView) view).getText() + "\n" : "";
        }
        StringBuilder all = new StringBuilder();
        // A group that is not visible hides all its children; for a title "A" and a button "B" the
        // result is "A\nB\n".
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /**
     * The picture in the memory image cache, as after an earlier visit: under Robolectric a cache
     * file read while the loader writes it throws, where a device decodes null.
     */
    public static void imageCached(String url) {
        final android.graphics.Bitmap[] loaded = new android.graphics.Bitmap[1];
        // The request is loaded through the image loader's singleton, and its bitmap is captured
        // by the callback below.
        com.brasarel.cache.ImageLoader.getInstance().load(new com.brasarel.cache.ImageRequest(url, 0, 0, 2, 0),
                new com.brasarel.cache.LoadCallback() {
                    @Override
                    public void onLoadProgress(com.brasarel.cache.ImageRequest request, int percent) {
                    }

                    @Override
                    public void onImageLoaded(com.brasarel.cache.ImageRequest request, android.graphics.Bitmap bitmap) {
                        loaded[0] = bitmap;
                    }

                    @Override
                    public void onLoadFailed(com.brasarel.cache.ImageRequest request, int errorCode) {
                    }
                });
        // Returns only once a bitmap has been delivered; a failed load leaves it null.
        Wait.until(() -> loaded[0] != null);
    }

    /** The page's script calling a Java handler through the bridge, as the page would. */
    public static void pageCalls(Activity activity, String handler, String data) {
        com.tbs.jsbridge.TbsBridgeWebView web = bridgeView(activity.getWindow().getDecorView());
        // "page_cb" is the callback id that the tests' _answer checks expect in the app's reply.
        web.new JsEntry().send(handler, data, "page_cb");
        // Runs the main-thread work the call posted, so the handler's effects are in place when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The same depth-first search as systemWebView(), for the bridge web view type.
     */
    private static com.tbs.jsbridge.TbsBridgeWebView bridgeView(View view) {
        if (view instanceof com.tbs.jsbridge.TbsBridgeWebView) {
            return (com.tbs.jsbridge.TbsBridgeWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                com.tbs.jsbridge.TbsBridgeWebView found = bridgeView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

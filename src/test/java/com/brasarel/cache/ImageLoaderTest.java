/*
 * Runs ImageLoader against a local StubServer that serves a temporary folder. A PNG fetched over
 * the network must arrive decoded with full progress and land in both the memory cache and the
 * disk cache. Then a missing picture and a download to a closed port must each reach onLoadFailed
 * exactly once, both with code 2. The two failures share one callback and one list, so the final
 * list shows the count and the codes of both.
 */
package com.brasarel.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.brasarel.base.FCApplication;
import com.brasarel.util.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubServer;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
@Config(application = FCApplication.class)
public class ImageLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void networkImageIsCachedAndEachFailureIsReportedOnce() throws Exception {
        File data = folder.newFolder("data");
        // An 8x6 picture, so the width of 8 checked below shows the bitmap was decoded from this
        // file.
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", new File(data, "logo.png"));
        File home = folder.newFolder("home");
        // Shadowed external storage is reported as mounted with free blocks, and the root path
        // preference points at a temporary folder, so disk writes have somewhere to go.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        AppPreferences.getInstance().putString(AppPreferences.ROOT_PATH_KEY, home.getPath());

        StubServer server = StubServer.start(data);
        String url = server.baseUrl() + "files/logo.png";
        try {
            // One-element arrays let the anonymous callback hand its results back to the test
            // thread.
            final Bitmap[] loaded = new Bitmap[1];
            final int[] progress = {-1};
            ImageLoader.getInstance().load(new ImageRequest(url, 0, 0, 0, 0), new LoadCallback() {
                @Override
                public void onLoadProgress(ImageRequest request, int percent) {
                    progress[0] = percent;
                }

                @Override
                public void onImageLoaded(ImageRequest request, Bitmap bitmap) {
                    loaded[0] = bitmap;
                }

                @Override
                public void onLoadFailed(ImageRequest request, int errorCode) {
                    throw new AssertionError("failed with " + errorCode);
                }
            });
            Wait.until(() -> loaded[0] != null);
            assertEquals(8, loaded[0].getWidth());
            // The last progress report must be 100.
            assertEquals(100, progress[0]);
            assertNotNull(ImageLoader.getInstance().peekMemoryBitmap(url));
            assertTrue(ImageLoader.getInstance().isDiskCached(url));

            // a missing picture is reported once, as the network's error
            final List<Integer> errors = new ArrayList<>();
            LoadCallback failures = new LoadCallback() {
                @Override
                public void onLoadProgress(ImageRequest request, int percent) {
                }

                @Override
                public void onImageLoaded(ImageRequest request, Bitmap bitmap) {
                    throw new AssertionError("loaded");
                }

                @Override
                public void onLoadFailed(ImageRequest request, int errorCode) {
                    errors.add(errorCode);
                }
            };
            ImageLoader.getInstance().load(new ImageRequest(server.baseUrl() + "files/none.png", 0, 0, 0, 0), failures);
            Wait.until(() -> !errors.isEmpty());
            // The pause and the extra wait give a second, duplicate report time to arrive before
            // the list is checked.
            Thread.sleep(200);
            Wait.until(() -> true);
            assertEquals(Arrays.asList(2), errors);

            // so is a file download whose connection fails
            ServerSocket closed = new ServerSocket(0);
            closed.close();
            String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/files/logo.png";
            ImageLoader.getInstance().loadFromFile(unreachable, new File(home, "logo.png").getPath(), failures);
            Wait.until(() -> errors.size() > 1);
            assertEquals(Arrays.asList(2, 2), errors);
        } finally {
            server.stop();
        }
    }
}

/*
 * Runs the app once under Robolectric as a start command rather than as a check. It starts the
 * stub server and points the API at it. Then it launches the app through welcome and login and
 * prints the login details, the main page URL, the screen's texts and the page's text. Last, it
 * draws the decor view into a PNG file.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.MainActivityNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;
import testutil.Device;
import testutil.Wait;

/**
 * The start command (README): starts the backend stand-in and the launcher under Robolectric, the
 * host, plays the phone's part, runs the main screen through welcome and login, then prints what
 * the main screen shows and writes a screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        // The API URL is set both as a system property and directly on AppConstants before the app
        // is launched.
        System.setProperty("seltetia.apiBaseUrl", server.apiUrl());
        com.fc.seltetia.constants.AppConstants.apiBaseUrl = server.apiUrl();
        try {
            Device.prepare();
            MainActivityNew main = Device.launch();
            Wait.until(() -> AppState.isLoggedIn);
            Device.pageCalls(main, "isZkWebReady", "");
            // The welcome view is hidden only after login and the page's ready call, so waiting
            // for it means the screen shows the page.
            Wait.until(() -> main.findViewById(com.fc.seltetia.R.id.welcome).getVisibility() != View.VISIBLE);

            View screen = main.getWindow().getDecorView();
            System.out.println("== Logged in as " + AppState.loginInfo.nick + " (user " + AppState.loginInfo.userId
                    + ", balance " + AppState.loginInfo.balance + ")");
            String page = shadowOf(Device.systemWebView(screen)).getLastLoadedUrl();
            System.out.println("== Main page: " + page);
            System.out.println("== Texts on the main screen:\n" + Device.texts(screen));
            // the host's web view draws no page: its text as a browser would show it
            String html = new String(new java.net.URL(page).openStream().readAllBytes(), "UTF-8");
            // Drops script blocks and tags, collapses runs of spaces and tabs, and trims blank
            // lines; "<p>Hi</p>\n <b>x</b>" becomes "Hi\nx".
            System.out.println("== Text of the page:\n" + html.replaceAll("(?s)<script.*?</script>|<[^>]+>", " ")
                    .replaceAll("[ \t]+", " ").replaceAll("\\s*\n\\s*", "\n").trim());

            // NATIVE graphics mode makes draw() paint real pixels; the bitmap takes the decor
            // view's laid-out size.
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            // The output path comes from the start.screenshot property, or target/start-screen.png
            // if it is not set.
            File file = new File(System.getProperty("start.screenshot", "target/start-screen.png"));
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}

/*
 * Runs as a JUnit test but works as a driver. It starts the build named by the activity property,
 * then replays each line of the commands file as an engine event and prints what happened. "back"
 * sends a key down and up, and "loaded", "error" and "tap <url>" call the banner's WebViewClient.
 * Any other line becomes a showDialog title and message. After each line it drains the main
 * looper, prints every started activity and reports the spinner, banner, backPressed flag and
 * finishing state.
 */
package com.privero.world;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs one World (-Dactivity, default com.privero.world.World) with Robolectric as its
 * Android host and plays the engine's part with the lines of a commands file (-Dcommands).
 */
@RunWith(RobolectricTestRunner.class)
public class WorldStart {
    @Test
    public void run() throws Exception {
        // A -Dactivity naming no Cocos2dxActivity subclass fails here, before any command runs.
        Cocos2dxActivity world = Worlds.start(Class.forName(System.getProperty("activity", World.class.getName()))
                .asSubclass(Cocos2dxActivity.class));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            System.out.println("> " + line);
            // Read before the command, so a banner event that comes before any showAd prints "no
            // banner" and, through continue, skips the status print too.
            WebView banner = Worlds.banner(world);
            if (line.equals("back")) {
                world.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                world.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (line.equals("loaded") || line.equals("error") || line.startsWith("tap ")) {
                if (banner == null) {
                    System.out.println("  no banner");
                    continue;
                }
                WebViewClient client = shadowOf(banner).getWebViewClient();
                // Load events pass the banner's last loaded url, so they describe the page it is
                // on.
                String url = shadowOf(banner).getLastLoadedUrl();
                if (line.equals("loaded")) {
                    client.onPageFinished(banner, url);
                } else if (line.equals("error")) {
                    client.onReceivedError(banner, WebViewClient.ERROR_CONNECT, "no connection", url);
                } else {
                    boolean taken = client.shouldOverrideUrlLoading(banner, line.substring(4));
                    System.out.println(taken ? "  the app handles the link" : "  the banner loads the link");
                }
            } else {
                int space = line.indexOf(' ');
                // Splits at the first space only: "command showAd" gives showDialog("command",
                // "showAd"), and a lone "info" gives showDialog("info", "").
                world.showDialog(space < 0 ? line : line.substring(0, space), space < 0 ? "" : line.substring(space + 1));
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Pops started intents until none is left, so each is printed once; a chooser also
            // shows its title and shared text.
            for (Intent started; (started = shadowOf(world).getNextStartedActivity()) != null; ) {
                Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                System.out.println("  started " + started.getAction() + " " + started.getData() + " " + started.getCategories()
                        + (shared == null ? "" : " \"" + started.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" "
                        + shared.getStringExtra(Intent.EXTRA_TEXT)));
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Looked up again, since this line's command may have just created the banner.
            banner = Worlds.banner(world);
            System.out.println("  Loading... " + (dialog != null && dialog.isShowing() ? "shows" : "hidden")
                    + "; banner " + (banner == null ? "none" : shadowOf(banner).getLastLoadedUrl()
                    + (banner.getVisibility() == View.VISIBLE ? " visible" : " hidden"))
                    + "; backPressed " + Cocos2dxLocalStorage.getItem("backPressed")
                    + "; " + (world.isFinishing() ? "finishing" : "running"));
        }
    }
}

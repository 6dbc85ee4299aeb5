/*
 * Checks, per build, how the banner's WebViewClient answers link taps and load events. Each test
 * starts a build, sends showAd so the banner exists, and then calls the client directly as the
 * WebView would. A true from shouldOverrideUrlLoading means the app took the link, and
 * assertOpensInTheBrowser then expects a VIEW intent for it. A false means the banner loads the
 * link itself, so no activity may have started. showBanner sets the three fields the helper reads,
 * so it runs first in every test.
 */
package com.privero.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each build's rules for the banner's links and loads, as the WebView hands them to its client. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    private Cocos2dxActivity world;
    private WebView banner;
    private WebViewClient client;

    /**
     * Order matters here: the banner only exists after the showAd command, and the client is read
     * from the banner's Robolectric shadow, which records the one set on it.
     */
    private void showBanner(Class<? extends Cocos2dxActivity> build) throws Exception {
        world = Worlds.start(build);
        world.showDialog("command", "showAd");
        banner = Worlds.banner(world);
        client = shadowOf(banner).getWebViewClient();
    }

    private void assertOpensInTheBrowser(String url) {
        assertTrue(client.shouldOverrideUrlLoading(banner, url));
        Worlds.assertOpened(world, url);
    }

    @Test
    public void defaultBuildKeepsBannerHostLinks() throws Exception {
        showBanner(World.class);
        assertFalse(client.shouldOverrideUrlLoading(banner, "http://banner.example/ad/next"));
        // A false answer alone does not prove that nothing was opened, so the test also checks
        // that no activity was started.
        assertNull(shadowOf(world).getNextStartedActivity());
        assertOpensInTheBrowser("http://shop.example/sale");
    }

    @Test
    public void chinaBuildSendsEveryLinkToTheBrowser() throws Exception {
        showBanner(com.privero.world.cn.World.class);
        assertOpensInTheBrowser("http://banner.example/ad/next");
        assertOpensInTheBrowser("http://shop.example/sale");
    }

    @Test
    public void englishBuildKeepsHttpsBannerHostLinksAndReloadsHttpOnesAsHttps() throws Exception {
        showBanner(com.privero.world.en.World.class);
        assertFalse(client.shouldOverrideUrlLoading(banner, "https://deteruyo.appspot.com/ad/next"));
        // An http link on the same host is taken by the app but not opened outside it: the client
        // reloads the banner with the https form, which the shadow keeps as the last loaded url.
        assertTrue(client.shouldOverrideUrlLoading(banner, "http://deteruyo.appspot.com/ad/next"));
        assertEquals("https://deteruyo.appspot.com/ad/next", shadowOf(banner).getLastLoadedUrl());
        assertNull(shadowOf(world).getNextStartedActivity());
        assertOpensInTheBrowser("http://shop.example/sale");
    }

    @Test
    public void aLoadErrorHidesTheBannerAndAFinishedLoadShowsItOnlyWhileMeantToBeShown() throws Exception {
        // Runs the same sequence on the default and en builds, each pass starting a fresh activity
        // through showBanner.
        for (Class<? extends Cocos2dxActivity> build : List.of(World.class, com.privero.world.en.World.class)) {
            showBanner(build);
            client.onReceivedError(banner, WebViewClient.ERROR_HOST_LOOKUP, "no host", "");
            assertEquals(View.INVISIBLE, banner.getVisibility());
            // After an error, a finished load must not bring the banner back until showAd is sent
            // again.
            client.onPageFinished(banner, "");
            assertEquals(View.INVISIBLE, banner.getVisibility());

            world.showDialog("command", "showAd");
            client.onPageFinished(banner, "");
            assertEquals(View.VISIBLE, banner.getVisibility());

            // hideAd wins over a later finished load, which keeps the banner invisible.
            world.showDialog("command", "hideAd");
            client.onPageFinished(banner, "");
            assertEquals(View.INVISIBLE, banner.getVisibility());
        }
    }
}

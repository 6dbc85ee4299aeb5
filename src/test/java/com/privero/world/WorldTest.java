/*
 * Runs the same checks on each of the three World builds. JUnit builds one test instance per row
 * of builds() and passes that row's class, banner URL and info URL to the constructor. Before each
 * test, start launches the build through Worlds.start, which clears its private statics, so one
 * test does not see another's banner or spinner. Commands reach the activity as the engine's
 * would, through showDialog with a title and a message. Results are read back from Robolectric
 * shadows: started intents, the latest dialog and the content view.
 */
package com.privero.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The jobs that the three regional builds share. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WorldTest {
    /**
     * The name pattern labels each run with its build class.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> builds() {
        // The URLs in each row come from that build's own constants, so the expectations follow
        // whatever the build declares.
        return Arrays.asList(new Object[][] {
            {World.class, World.BANNER_URL, World.INFO_URL},
            {com.privero.world.cn.World.class, com.privero.world.cn.World.BANNER_URL, com.privero.world.cn.World.INFO_URL},
            {com.privero.world.en.World.class, com.privero.world.en.World.BANNER_URL, com.privero.world.en.World.INFO_URL},
        });
    }

    private final Class<? extends Cocos2dxActivity> build;
    private final String bannerUrl;
    private final String infoUrl;
    private Cocos2dxActivity world;

    public WorldTest(Class<? extends Cocos2dxActivity> build, String bannerUrl, String infoUrl) {
        this.build = build;
        this.bannerUrl = bannerUrl;
        this.infoUrl = infoUrl;
    }

    @Before
    public void start() throws Exception {
        world = Worlds.start(build);
    }

    private Intent nextStarted() {
        return shadowOf(world).getNextStartedActivity();
    }

    /**
     * Sends one message under the "command" title and expects it to start a VIEW intent for url.
     */
    private void assertCommandOpens(String message, String url) {
        world.showDialog("command", message);
        Worlds.assertOpened(world, url);
    }

    @Test
    public void theLauncherStartsIt() {
        assertSame(build, world.getClass());
        assertTrue(world.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertFalse(world.isFinishing());
    }

    @Test
    public void releasingBackLeavesTheFlagAndFinishes() {
        // Clears the flag first, so the null check after the key-down depends on this test alone.
        Cocos2dxLocalStorage.setItem("backPressed", null);
        world.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A key-down alone must leave the flag unset; only the release sets it to "pressed" and
        // finishes the activity.
        assertNull(Cocos2dxLocalStorage.getItem("backPressed"));
        world.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("pressed", Cocos2dxLocalStorage.getItem("backPressed"));
        assertTrue(world.isFinishing());
    }

    @Test
    public void wikiOpensItsUrl() {
        assertCommandOpens("wiki@http://wiki.example/World", "http://wiki.example/World");
    }

    @Test
    public void wikiWithoutUrlAndUnknownTitlesDoNothing() {
        // Each of these must be ignored: "wiki" without an "@url" part, a command message under
        // another title, and the title "Command", whose case differs, carrying several command
        // words.
        world.showDialog("command", "wiki");
        world.showDialog("tumblr", "wiki@http://wiki.example/World");
        world.showDialog("Command", "showAd showSpinner pauseApp");
        assertNull(nextStarted());
        assertNull(Worlds.banner(world));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void infoOpensTheInfoPage() {
        assertCommandOpens("info", infoUrl);
    }

    @Test
    public void rateThisAppOpensItsStorePage() {
        // The store page uses the package com.privero.world for every build.
        assertCommandOpens("rateThisApp", "market://details?id=com.privero.world");
    }

    @Test
    public void theBannerIsAttachedOnceAtTheBottomAndShownOrHidden() {
        world.showDialog("command", "showAd");
        WebView banner = Worlds.banner(world);
        assertEquals(bannerUrl, shadowOf(banner).getLastLoadedUrl());
        assertEquals(View.VISIBLE, banner.getVisibility());
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, place.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, place.width);
        // The height keeps a 320:50 shape at full screen width in integer pixels; e.g. a
        // 480-pixel-wide display gives 50 * 480 / 320 = 75.
        assertEquals(50 * world.getResources().getDisplayMetrics().widthPixels / 320, place.height);

        world.showDialog("command", "hideAd");
        assertEquals(View.INVISIBLE, banner.getVisibility());
        world.showDialog("command", "showAd");
        // A second showAd must not add another view: content still has one child, and banner()
        // finds the same WebView.
        assertEquals(1, ((ViewGroup) world.findViewById(android.R.id.content)).getChildCount());
        assertSame(banner, Worlds.banner(world));
    }

    @Test
    public void aRecreatedWorldGetsItsOwnBannerAndSpinner() {
        // A separate controller is used because recreate works on a controller's own activity.
        ActivityController<? extends Cocos2dxActivity> screen = Robolectric.buildActivity(build, world.getIntent()).setup();
        screen.get().showDialog("command", "showAd");
        screen.get().showDialog("command", "showSpinner");
        WebView first = Worlds.banner(screen.get());
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        // After recreate, the old banner must be destroyed and the old spinner dismissed. New
        // commands must then make ones tied to the new activity.
        screen.recreate();
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertFalse(spinner.isShowing());
        screen.get().showDialog("command", "showAd");
        screen.get().showDialog("command", "showSpinner");
        assertEquals(bannerUrl, shadowOf(Worlds.banner(screen.get())).getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog's context wraps the activity, so its base context is what gets compared.
        assertSame(screen.get(), ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void theSpinnerShowsAndIsDismissed() {
        world.showDialog("command", "showSpinner");
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        // Same wrapper check: the spinner must belong to this activity.
        assertSame(world, ((ContextWrapper) spinner.getContext()).getBaseContext());
        assertEquals("Loading...", shadowOf(spinner).getMessage().toString());
        world.showDialog("command", "hideSpinner");
        assertFalse(spinner.isShowing());
    }

    @Test
    public void pauseAppStartsTheHomeScreen() {
        world.showDialog("command", "pauseApp");
        Intent home = nextStarted();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        // Compared as a whole set, so the home intent carries no other category.
        assertEquals(Set.of(Intent.CATEGORY_HOME), home.getCategories());
        assertFalse(world.isFinishing());
    }

    @Test
    public void shareTitlesOfferTheMessageToShare() {
        // Every share title passes its whole message as the text, and all three expect the same
        // chooser and SEND intent.
        for (String title : new String[] {"twitter", "facebook", "weibo"}) {
            world.showDialog(title, "I scored 42");
            Intent chooser = nextStarted();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("Share scores on...", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals("I scored 42", send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}

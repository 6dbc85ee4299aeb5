/*
 * Test helpers: start launches a build as the launcher would, banner finds its WebView in the
 * content view, and assertOpened checks the next started activity. start comes first, since it
 * creates the activity the other two inspect.
 */
package com.privero.world;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts a World as the launcher does, finds its banner and reads back the pages it opens. */
final class Worlds {
    static <T extends Activity> T start(Class<T> world) throws Exception {
        // World keeps its banner, dialog and itself in static fields, which outlive one run here.
        for (Field field : world.getDeclaredFields()) {
            // Each private static goes back to false if it is a boolean, else to null. A build's
            // private statics must therefore be booleans or reference types, since null cannot be
            // stored in any other primitive.
            if (Modifier.isStatic(field.getModifiers()) && Modifier.isPrivate(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? false : null);
            }
        }
        // Limited to the app's own package. The class must be among the launcher activities found,
        // so start also checks that the manifest declares it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo found : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            if (found.activityInfo.name.equals(world.getName())) {
                launcher.setClassName(found.activityInfo.packageName, found.activityInfo.name);
                // setup() takes the activity through create, start and resume, so it is ready for
                // commands.
                return Robolectric.buildActivity(world, launcher).setup().get();
            }
        }
        throw new AssertionError(world.getName() + " is not a launcher activity of the manifest");
    }

    static void assertOpened(Activity world, String url) {
        Intent opened = shadowOf(world).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(url), opened.getData());
    }

    static WebView banner(Activity world) {
        ViewGroup content = world.findViewById(android.R.id.content);
        // The banner is expected as the first child of content's first child; an empty content
        // means no banner has been added yet.
        return content.getChildCount() == 0 ? null : (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }
}

/*
 * Tests MainActivity, the launcher entry. It asks for the live-wallpaper change screen with this
 * app's Service preset, and falls back to the general live wallpaper chooser. When neither screen
 * exists, it stays open and shows the how_to text. Each case starts the activity with only the
 * screens given to launch made resolvable.
 */
package com.pelsanix.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.pelsanix.AppTestBase;
import com.pelsanix.Flat_Waves_Live_Wallpaper.MainActivity;
import com.pelsanix.Flat_Waves_Live_Wallpaper.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends AppTestBase {

    /** Opens the launcher activity on a device where only the given screens exist. */
    private Activity launch(final String... screens) {
        // Each action string becomes a bare Intent passed to handled, and an empty list passes
        // none.
        handled(java.util.Arrays.stream(screens).map(Intent::new).toArray(Intent[]::new));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void asksForTheWallpaperScreenWithThisServicePreselected() {
        final Activity activity = launch(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        // The extra must name Service in this package, so that the picker opens on this wallpaper.
        assertEquals(new ComponentName(activity, Service.class),
                intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // After handing off, the activity finishes and leaves no screen of its own behind.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fallsBackToTheChooserThenToTheHowToText() {
        Activity activity = launch(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        // What the first launch registered is still there, so the chooser's "handler" entry is
        // removed before launching with no screens.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), "handler");
        activity = launch();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // With no screen to start, the how_to text is the first child of the content view.
        final TextView text = (TextView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.how_to), text.getText().toString());
    }
}

/*
 * Checks when the settings screen's interstitial ad appears, and what happens to a load that
 * finishes after the screen is hidden. An open colour-picker dialog serves as the signal: the
 * tests expect the ad to close it, so a dismissed dialog means the ad was shown. The ad thread
 * runs on its own, so the tests poll the main looper under a time limit.
 */
package com.pelsanix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;

import com.pelsanix.AppTestBase;
import com.pelsanix.Flat_Waves_Live_Wallpaper.R;
import com.pelsanix.settings.Settings;
import com.pelsanix.settings.colorpicker.ColorSwatch;
import com.pelsanix.wallpaper.SettingsActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class AdsTest extends AppTestBase {

    /** Opens the colour picker, so an open dialog stands in the ad's way. */
    private static Dialog openDialog(final SettingsActivity activity) throws Exception {
        // The first colour swatch in the rows opens the picker.
        find(content(activity), ColorSwatch.class).get(0).performClick();
        settle();
        // Takes the picker to be the screen's only dialog.
        return activity.getDialogs().iterator().next();
    }

    /** Runs the main thread for the ad thread, which polls once a second, until the dialog is gone. */
    private static boolean dismissedWithin(final Dialog dialog, final long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        while (dialog.isShowing() && System.currentTimeMillis() < end) {
            // Each 50 ms pause lets the ad thread post, and idle then runs what it posted on the
            // main thread.
            Thread.sleep(50L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return !dialog.isShowing();
    }

    @Test
    public void interstitialShowsAfterMoreThanFiveMajorChangesOrThirtySeconds() throws Exception {
        final SettingsActivity activity = openSettings();
        final Object adThread = ReflectionHelpers.getField(activity, "adThread");
        final CheckBox checkBox = find(content(activity), CheckBox.class).get(0);
        Dialog dialog = openDialog(activity);
        for (int i = 0; i < 5; ++i) checkBox.performClick();
        // Five changes stay within the limit: no ad appears within 1.5 s, which covers more than
        // one poll of the ad thread.
        assertFalse(dismissedWithin(dialog, 1500L));

        final long sixth = System.currentTimeMillis();
        checkBox.performClick();
        // The sixth change passes the limit; 3 s allows for up to three polls.
        assertTrue(dismissedWithin(dialog, 3000L));
        assertTrue(activity.getDialogs().isEmpty());
        // Closed: the change count and the 30 s window start again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, (int) ReflectionHelpers.<Integer>getStaticField(Settings.class, "changeCount"));
        assertTrue(ReflectionHelpers.<Long>getField(adThread, "lastShownTime") >= sixth);

        dialog = openDialog(activity);
        assertFalse(dismissedWithin(dialog, 1500L));
        // Moving the last show 31 s back crosses the 30 s window with no changes made.
        ReflectionHelpers.setField(adThread, "lastShownTime", System.currentTimeMillis() - 31000L);
        assertTrue(dismissedWithin(dialog, 3000L));
    }

    @Test
    public void anAdLoadedAfterTheScreenWasLeftFailsAndTheNextOneShows() throws Exception {
        final SettingsActivity activity = openSettings();
        final int[] shown = { 0 }, failed = { 0 };
        final Runnable onShown = () -> ++shown[0], onFailed = () -> ++failed[0];
        InterstitialAds.show(activity, R.string.settings_ad, onShown, onFailed);
        // The user leaves the screen before the ad has loaded; the system hides its window.
        activity.getWindow().getDecorView().setVisibility(android.view.View.INVISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shown[0]);
        assertEquals(1, failed[0]);

        activity.getWindow().getDecorView().setVisibility(android.view.View.VISIBLE);
        // The same screen, visible again, shows the next ad.
        InterstitialAds.show(activity, R.string.settings_ad, onShown, onFailed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown[0]);
    }
}

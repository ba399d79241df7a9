/*
 * Tests the top of the settings screen, which is its header. The rate control and the More button
 * open a market link when something resolves it, and the web page when nothing does. The hide
 * button turns the launcher component off and back on. Settings that the renderer library marks as
 * paid bring up PRO prompts and are left out of what free renderers get. Each test opens
 * SettingsActivity with openSettings and then picks widgets by type and index from
 * header(activity) or content(activity), so the order of the widgets in the header is part of what
 * is tested.
 */
package com.pelsanix.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelsanix.AppTestBase;
import com.pelsanix.Flat_Waves_Live_Wallpaper.MainActivity;
import com.pelsanix.Flat_Waves_Live_Wallpaper.R;
import com.pelsanix.gl.NativeLib;
import com.pelsanix.settings.colorpicker.ColorSwatch;
import com.pelsanix.wallpaper.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class HeaderTest extends AppTestBase {

    /**
     * The store links and the launcher component are both built from this package name, and the
     * PRO store link adds "_PRO" to it.
     */
    private static final String PACKAGE = "com.pelsanix.Flat_Waves_Live_Wallpaper";

    private static Intent view(final String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Robolectric's getNextStartedActivity removes the oldest recorded start and returns it, or
     * null when there is none, so each call here must follow exactly one click that starts
     * something.
     */
    private Uri nextStarted() {
        return shadowOf(app).getNextStartedActivity().getData();
    }

    @Test
    public void rateOpensTheStorePageOrTheWebPage() throws Exception {
        // Both links are given to handled before the screen is built. Later the market link's
        // "handler" resolve info is removed, which forces the web fallback.
        handled(view("market://details?id=" + PACKAGE), view("https://play.google.com/store/apps/details?id=" + PACKAGE));
        final SettingsActivity activity = openSettings();
        // Any change of rating opens the store, even a change to 0.0, so the test sets no star
        // threshold.
        find(header(activity), RatingBar.class).get(0).setRating(0.0f);
        assertEquals("market://details?id=" + PACKAGE, nextStarted().toString());

        // The market intent no longer resolves. The Rate label is found by its text instead of its
        // index, and clicking it must now open the https web page.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(view("market://details?id=" + PACKAGE), "handler");
        find(header(activity), TextView.class).stream().filter(v -> v.getText().equals(activity.getString(R.string.rate)))
                .findFirst().get().performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + PACKAGE, nextStarted().toString());
    }

    @Test
    public void moreAppsOpensThePublishersSearchOrTheWebPage() throws Exception {
        handled(view("market://search?q=pub:SampleStudio"), view("http://play.google.com/store/search?q=pub:SampleStudio"));
        final SettingsActivity activity = openSettings();
        // Among the header's buttons, index 0 is More and index 1 is the hide button, so
        // reordering the header breaks both of these tests.
        final Button more = find(header(activity), Button.class).get(0);
        assertEquals(activity.getString(R.string.more), more.getText().toString());
        more.performClick();
        assertEquals("market://search?q=pub:SampleStudio", nextStarted().toString());

        // The same button is clicked after the market handler is gone. The publisher search falls
        // back to an http link, while the rate link falls back to https.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(view("market://search?q=pub:SampleStudio"), "handler");
        more.performClick();
        assertEquals("http://play.google.com/store/search?q=pub:SampleStudio", nextStarted().toString());
    }

    @Test
    public void hideButtonSwitchesTheLauncherOffAndOn() throws Exception {
        final ComponentName launcher = new ComponentName(PACKAGE, MainActivity.class.getName());
        final Button button = find(header(openSettings()), Button.class).get(1);
        assertEquals(app.getString(R.string.hide_app), button.getText().toString());

        button.performClick();
        // The first click disables MainActivity's component and relabels the button. The second
        // click brings it back to COMPONENT_ENABLED_STATE_DEFAULT, not ENABLED, so the manifest's
        // own state applies again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(launcher));
        assertEquals(app.getString(R.string.show_app), button.getText().toString());

        button.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(launcher));
        assertEquals(app.getString(R.string.hide_app), button.getText().toString());
    }

    /** The renderer's library declares a paid check box (id 1, checked) and a free seek bar (id 2 at 5). */
    private static void declarePaidSettings(final android.content.Context context) {
        Settings.resetElements(2);
        // The arguments run type, labels, id, value, min, max, then the paid flag. This call gives
        // a type-1 entry with id 1 and value 1 in the range 0..1, and true makes it paid.
        Settings.addElement(1, new String[]{ "stub_motion" }, 1, 1, 0, 1, true, context, false);
        Settings.addElement(2, new String[]{ "stub_speed" }, 2, 5, 0, 10, false, context, false);
    }

    /**
     * Reads the title of the newest AlertDialog, which tells the screen-wide paid prompt apart
     * from the per-option one.
     */
    private static CharSequence latestTitle() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle();
    }

    @Test
    public void paidSettingsPromptForThePROAppAndAreKeptFromTheFreeRenderer() throws Exception {
        // The paid setting is declared before the screen is built, so the first build shows the
        // paid_man_title prompt, and the header then has no view tagged with Settings.tagKey.
        declarePaidSettings(app);
        final SettingsActivity activity = openSettings();
        assertEquals(activity.getString(R.string.paid_man_title), latestTitle());
        assertNull(header(activity).findViewWithTag(Settings.tagKey));
        // The header's first ColorSwatch serves as the buy button, and clicking it must open the
        // store page for PACKAGE plus "_PRO".
        final ColorSwatch buyPro = find(header(activity), ColorSwatch.class).get(0);
        buyPro.performClick();
        assertEquals("market://details?id=" + PACKAGE + "_PRO", nextStarted().toString());

        // Declared again once the preview's renderer has declared its own.
        declarePaidSettings(activity);
        settle();
        final CheckBox paid = find(content(activity), CheckBox.class).get(0);
        // The badge is the second child of the FrameLayout two levels above the check box, so this
        // lookup depends on that exact nesting.
        final View badge = ((FrameLayout) paid.getParent().getParent()).getChildAt(1);
        assertTrue(badge.getBackground() instanceof ProBadgeDrawable);

        final NativeLib.Instance preview = newestRenderer();
        paid.performClick();
        find(content(activity), SeekBar.class).get(0).setProgress(7);
        // The paid box's click leaves value 1 at the preview, while the free bar's 7 gets through.
        // After the click, the per-option paid dialog is the newest one.
        assertEquals(1, (int) preview.values.get(1));
        assertEquals(7, (int) preview.values.get(2));
        // With id 9, buildValues gives {9, 0, 2, 7}: the id, then 0, then only the free pair (id
        // 2, value 7). The paid id 1 is left out.
        assertArrayEquals(new int[]{ 9, 0, 2, 7 }, Settings.buildValues(0, false, 9));
        assertEquals(activity.getString(R.string.paid_option_title), latestTitle());

        // The paid dialog shows once: a screen opened later does not show it again.
        final int shown = ShadowDialog.getShownDialogs().size();
        openSettings();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}

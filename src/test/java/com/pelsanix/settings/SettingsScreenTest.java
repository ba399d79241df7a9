/*
 * Tests the settings screen together with renderers from NativeLib. The screen holds one preview
 * and a header, plus one row for each setting NativeLib declares. A change reaches every live
 * renderer and is saved to a "state" file, which a new renderer or a new process reads back. While
 * Settings is locked, a change snaps back and is neither sent nor saved. The private static
 * Settings.renderers list is read by reflection to check which renderers are registered.
 */
package com.pelsanix.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.pelsanix.AppTestBase;
import com.pelsanix.gl.NativeGlRenderer;
import com.pelsanix.gl.NativeLib;
import com.pelsanix.gl.PreviewView;
import com.pelsanix.settings.colorpicker.ColorSwatch;
import com.pelsanix.wallpaper.SettingsActivity;

import java.io.File;
import java.util.Collection;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class SettingsScreenTest extends AppTestBase {

    @Test
    public void screenShowsPreviewHeaderAndOneRowPerDeclaredSetting() throws Exception {
        final SettingsActivity activity = openSettings();
        // NativeLib declares five settings. Types 1, 2, 3 and 4 give one check box, seek bar,
        // spinner and swatch each, and the type-0 entry with no labels adds none of these widgets.
        assertEquals(1, find(activity.findViewById(android.R.id.content), PreviewView.class).size());
        assertTrue(newestRenderer().isPreview);
        assertEquals(1, find(header(activity), android.widget.RatingBar.class).size());
        assertEquals(1, find(content(activity), CheckBox.class).size());
        assertEquals(1, find(content(activity), SeekBar.class).size());
        assertEquals(1, find(content(activity), Spinner.class).size());
        assertEquals(1, find(content(activity), ColorSwatch.class).size());

        // The pane releases its renderer when it leaves the window.
        destroy(activity);
        // Once the pane is destroyed, no renderer may stay registered.
        assertTrue(ReflectionHelpers.<Collection<?>>getStaticField(Settings.class, "renderers").isEmpty());
    }

    @Test
    public void changesReachEveryRendererAndANewOneComesUpWithTheSavedValues() throws Exception {
        // The engine is created first, so each change must reach a renderer the screen did not
        // create as well as the screen's own preview.
        createEngine();
        final NativeLib.Instance wallpaper = newestRenderer();
        final SettingsActivity activity = openSettings();
        final NativeLib.Instance preview = newestRenderer();

        // The motion box starts checked (1), so one click gives 0. The bar goes from 50 to 70, and
        // the spinner from item 0 to 1.
        find(content(activity), CheckBox.class).get(0).performClick();
        find(content(activity), SeekBar.class).get(0).setProgress(70);
        find(content(activity), Spinner.class).get(0).setSelection(1);
        settle();
        for (final NativeLib.Instance renderer : new NativeLib.Instance[]{ wallpaper, preview }) {
            assertEquals(0, (int) renderer.values.get(1));
            assertEquals(70, (int) renderer.values.get(2));
            assertEquals(1, (int) renderer.values.get(3));
        }
        assertTrue(new File(activity.getFilesDir(), "state").exists());

        // A renderer added again loads the saved list; the screen is built from it before any library declares it anew.
        final NativeGlRenderer renderer = ReflectionHelpers.getField(find(activity.findViewById(android.R.id.content), PreviewView.class).get(0), "renderer");
        Settings.addRenderer(renderer);
        activity.update(Settings.createElementsView(activity));
        assertFalse(find(content(activity), CheckBox.class).get(0).isChecked());
        assertEquals(70, find(content(activity), SeekBar.class).get(0).getProgress());
        Settings.removeRenderer(renderer);

        // With no screen open, the values 0, 70 and 1 must come back from the "state" file alone.
        newProcess();
        createEngine();
        assertEquals(0, (int) newestRenderer().values.get(1));
        assertEquals(70, (int) newestRenderer().values.get(2));
        assertEquals(1, (int) newestRenderer().values.get(3));
    }

    @Test
    public void lockedChangesSnapBackAndSendNothing() throws Exception {
        final SettingsActivity activity = openSettings();
        final NativeLib.Instance preview = newestRenderer();
        // The lock comes after the screen is built, so the widgets already show the declared
        // values: checked, 50 and item 0.
        Settings.setLocked(true);

        final CheckBox checkBox = find(content(activity), CheckBox.class).get(0);
        checkBox.performClick();
        final SeekBar seekBar = find(content(activity), SeekBar.class).get(0);
        seekBar.setProgress(10);
        final Spinner spinner = find(content(activity), Spinner.class).get(0);
        spinner.setSelection(1);
        settle();

        // Each widget is back at its declared value, the preview still holds 1, 50 and 0, and no
        // "state" file was written.
        assertTrue(checkBox.isChecked());
        assertEquals(50, seekBar.getProgress());
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals(1, (int) preview.values.get(1));
        assertEquals(50, (int) preview.values.get(2));
        assertEquals(0, (int) preview.values.get(3));
        assertFalse(new File(activity.getFilesDir(), "state").exists());
    }
}

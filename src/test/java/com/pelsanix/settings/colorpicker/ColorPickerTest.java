/*
 * Tests the colour picker dialog that opens from the colour setting's swatch. A touch on the wheel
 * or a typed hex code changes the dialog's apply swatch. Applying closes the dialog and sends the
 * colour to the setting's swatch, to every renderer and to the saved state. The hex field keeps
 * only text that parses. Every test calls openPicker first, because it fills the shared fields.
 */
package com.pelsanix.settings.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.pelsanix.AppTestBase;
import com.pelsanix.gl.NativeLib;
import com.pelsanix.wallpaper.SettingsActivity;

import java.io.File;

import org.junit.Test;

public class ColorPickerTest extends AppTestBase {

    private SettingsActivity activity;
    private ColorSwatch swatch;
    private ColorPickerDialog dialog;

    /** Opens the screen and taps the colour setting's swatch. */
    private void openPicker() throws Exception {
        activity = openSettings();
        swatch = find(content(activity), ColorSwatch.class).get(0);
        swatch.performClick();
        settle();
        // The picker is taken as the first dialog the activity tracks, so it must be the only
        // dialog open.
        dialog = (ColorPickerDialog) activity.getDialogs().iterator().next();
    }

    private <T extends View> T inDialog(final Class<T> type) {
        return find(dialog.getWindow().getDecorView(), type).get(0);
    }

    /** Touches the wheel's right edge, where the hue is red at full saturation. */
    private void pickRedOnTheWheel() {
        final ColorWheel wheel = inDialog(ColorWheel.class);
        // x at width minus 1 is the last column still inside the view, and y at half the height is
        // the middle row.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN,
                wheel.getWidth() - 1.0f, wheel.getHeight() / 2.0f, 0));
    }

    @Test
    public void appliedColourReachesTheSwatchEveryRendererAndTheStateFile() throws Exception {
        createEngine();
        final NativeLib.Instance wallpaper = newestRenderer();
        openPicker();
        final NativeLib.Instance preview = newestRenderer();
        final ColorSwatch apply = inDialog(ColorSwatch.class);
        // 0xff3f73db is the default that NativeLib declares for colour setting id 5.
        assertEquals(0xff3f73db, apply.getColor());

        pickRedOnTheWheel();
        assertEquals(0xffff0000, apply.getColor());
        // The field shows six upper-case digits without alpha, and typed digits come back as a
        // colour with alpha ff.
        assertEquals("FF0000", inDialog(EditText.class).getText().toString());
        inDialog(EditText.class).setText("00FF00");
        assertEquals(0xff00ff00, apply.getColor());

        apply.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0xff00ff00, swatch.getColor());
        assertEquals(0xff00ff00, (int) wallpaper.values.get(5));
        assertEquals(0xff00ff00, (int) preview.values.get(5));

        // The "state" file outlives the process, and a fresh engine's renderer reads 0xff00ff00
        // back from it.
        newProcess();
        assertTrue(new File(activity.getFilesDir(), "state").exists());
        createEngine();
        assertEquals(0xff00ff00, (int) newestRenderer().values.get(5));
    }

    @Test
    public void emptyHexIsBlackAndNonHexRevertsToTheLastAcceptedValue() throws Exception {
        openPicker();
        final ColorSwatch apply = inDialog(ColorSwatch.class);
        final EditText hex = inDialog(EditText.class);
        assertEquals("3F73DB", hex.getText().toString());

        // Text that is not hex is swapped at once for the last accepted value, and the colour does
        // not change.
        hex.setText("ZZ");
        assertEquals("3F73DB", hex.getText().toString());
        assertEquals(0xff3f73db, apply.getColor());

        // Empty text counts as 0, which gives opaque black, 0xff000000.
        hex.setText("");
        assertEquals(0xff000000, apply.getColor());

        // An "F" typed in front of "F3F73DB" gives eight digits past the int range, with the caret at 1.
        hex.setText("F3F73DB");
        hex.setSelection(0);
        // FF3F73DB is larger than Integer.MAX_VALUE (0x7FFFFFFF), so the text is turned back to
        // the last accepted colour, 0xff3f73db, shown as 3F73DB.
        hex.getText().insert(0, "F");
        assertEquals("3F73DB", hex.getText().toString());
        assertEquals(0xff3f73db, apply.getColor());
    }
}

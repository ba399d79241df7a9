package com.pelsanix.settings.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelsanix.Flat_Waves_Live_Wallpaper.R;

/**
 * A Dialog for all the color picker.
 */
public class ColorPickerDialog extends Dialog
        implements View.OnClickListener, ColorWheel.OnColorChangedListener
{
    public interface OnColorSelectedListener
    {
        /**
         * Called when the user selects a color.
         * @param color The selected color.
         */
        public void onColorSelected(int color);
    }

    private ColorWheel   wheel;
    private ColorSwatch  preview;
    private EditText     hexText;
    private final OnColorSelectedListener listener;
    private String       hexString = null;
    private int          textPos = 0;

    /**
     * Convert a value to a hex byte (00 - FF)
     * @param value The value to convert, must be between 0 and 0xff.
     * @return The string that represents the numeric value.
     */
    private static String toHexByte(int value)
    {
        String result = Integer.toHexString(value);
        // Pads to two digits: 0x0a gives "a", which becomes "0a".
        return result.length() == 1 ? "0" + result : result;
    }

    /**
     * Called when the user selects a new color.
     * @param color   New color.
     * @param fromWheel If true, then the change come from the color wheel
     * versus the text view of the hex value.
     */
    @Override
    public void onColorChanged(int color, boolean fromWheel)
    {
        preview.setColor(color);
        // Only wheel changes rewrite the hex field; changes typed there are left as the user typed
        // them.
        if (fromWheel)
        {
            updateHex(color);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Any click dismisses the dialog, but only a click on the preview reports the colour.
        if (v == preview && listener != null)
        {
            listener.onColorSelected(preview.getColor());
        }
        dismiss();
    }

    @Override public Bundle onSaveInstanceState()
    {
        Bundle state = super.onSaveInstanceState();
        // The key must match the one read in onRestoreInstanceState.
        state.putInt("new_color", preview.getColor());
        return state;
    }

    @Override public void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
        wheel.setColor(state.getInt("new_color"));
    }

    /**
     * Construct the dialog.
     * @param context The context.
     * @param color   Initial color to show, must have alpha bits set to 0xff.
     * @param listener The call back for when the user selects a new color.
     */
    public ColorPickerDialog(Context context, int color, OnColorSelectedListener listener)
    {
        super(context);
        // listener is still null while the layout is built; nothing on that path reads it.
        setupWindow(color);

        this.listener = listener;
    }

    /**
     * Setup the dialog's window attributes.
     * @param color Initial color to show, must have alpha bits set to 0xff.
     */
    private void setupWindow(int color)
    {
        // Set the window's pixel format.
        getWindow().setFormat(PixelFormat.RGB_888);

        // Request a window without a title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set the content of the dialog to the Color Picker Panel layout.
        buildLayout(color);
    }

    /**
     * Update the hexadecimal text entry view.
     * @param color The color to display.
     */
    private void updateHex(int color)
    {
        int r = (color >> 16) & 0xff;
        int g = (color >>  8) & 0xff;
        int b = (color >>  0) & 0xff;
        hexString = toHexByte(r) + toHexByte(g) + toHexByte(b);
        hexString = hexString.toUpperCase();

        // Trim off leading zeros.
        int start = hexString.length();
        for (int i = 0; i < hexString.length(); ++i)
        {
            if (hexString.charAt(i) != '0')
            {
                start = i;
                break;
            }
        }
        hexString = hexString.substring(start);
        textPos = Math.max(0, textPos - start);
        hexText.setText(hexString);
        hexText.setSelection(textPos);
    }

    /**
     * Setup the dialog layout.
     * @param color Initial color to show, must have alpha bits set to 0xff.
     */
    private void buildLayout(int color)
    {
        Rect size = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(size);
        // The smaller side of the visible frame; each bottom child gets 40% of it.
        int dialogSize = Math.min(size.width(), size.height());

        LinearLayout main = new LinearLayout(getContext());
        main.setOrientation(LinearLayout.VERTICAL);
        setContentView(main);

        //
        // Create the view elements.
        //

        wheel    = new ColorWheel(getContext());
        preview  = new ColorSwatch(getContext());
        hexText  = new EditText(getContext());

        //
        // Create the layouts
        //

        LinearLayout.LayoutParams matchHalf = new LinearLayout.LayoutParams(
                (int)(0.40f * dialogSize), LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout bottom = new LinearLayout(getContext());
        bottom.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout oldLayout = new LinearLayout(getContext());
        oldLayout.setOrientation(LinearLayout.HORIZONTAL);
        oldLayout.setGravity(Gravity.START);
        oldLayout.addView(preview, matchHalf);

        LinearLayout newLayout = new LinearLayout(getContext());
        newLayout.setOrientation(LinearLayout.HORIZONTAL);
        newLayout.setGravity(Gravity.END);
        newLayout.addView(hexText, matchHalf);

        LinearLayout.LayoutParams align = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        align.gravity = Gravity.START;
        bottom.addView(oldLayout, align);

        LinearLayout.LayoutParams gravityRight = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gravityRight.gravity = Gravity.END;
        bottom.addView(newLayout, gravityRight);

        main.addView(wheel);
        main.addView(bottom);

        preview.setBorderSize(0.5f);
        preview.setText(R.string.apply);
        preview.setOnClickListener(this);
        wheel.setTag("portrait");
        wheel.setOnColorChangedListener(this);
        wheel.setColor(color);
        updateHex(color);
        hexText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Capitals match the upper-case form that updateHex writes.
        hexText.setInputType(EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                             EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        hexText.setSingleLine();
        hexText.setGravity(Gravity.END);
        hexText.addTextChangedListener(new TextWatcher()
        {
            /** {@inheritDoc} */
            @Override
            public void beforeTextChanged(CharSequence cs, int a, int b, int c){}

            /** {@inheritDoc} */
            @Override
            public void onTextChanged(CharSequence cs, int a, int b, int c) {}

            /** {@inheritDoc} */
            @Override
            public void afterTextChanged(Editable edit)
            {
                String text = edit.toString();
                // updateHex's own setText triggers this watcher. Returning on our own text avoids
                // a feedback loop.
                if (text.equals(hexString)) return;
                int newPos  = hexText.getSelectionEnd();

                final int black = 0xff << 24;
                int newColor = black;
                try
                {
                    // An empty field means black.
                    if (text.isEmpty()) textPos = 0;
                    else
                    {
                        // Caret position as if the text were left-padded to six digits, kept within
                        // 0 to 6. "FF00" with the caret at 2 gives 4 in "00FF00".
                        textPos  = Math.max(0, Math.min(newPos + 6 - text.length(), 6));
                        // Non-hex text, or more than eight digits, throws and takes the revert
                        // path. A seventh or eighth digit lands in the alpha byte, which the OR
                        // sets anyway.
                        newColor = black | Integer.valueOf(text, 16);
                    }
                    preview.setColor(newColor);
                    wheel.setColor(newColor);
                }
                catch (Throwable ex)
                {
                    // Restores the last accepted hex and clamps the caret to its length.
                    hexText.setText(hexString);
                    hexText.setSelection(Math.min(textPos, hexString.length()));
                }
            }
        });
    }
}

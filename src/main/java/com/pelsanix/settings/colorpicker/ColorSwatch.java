package com.pelsanix.settings.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.EditText;

import com.pelsanix.settings.MeasuredView;

/**
 * Displays a swatch of a color.  While touched, the fill and border colors
 * are swapped.
 */
public final class ColorSwatch extends MeasuredView
{
    /**
     * Index 0 is the fill colour and index 1 the shifted border colour; pressedIndex picks which
     * one fills.
     */
    private final int[] colors = new int[]{ 0, 0 };
    private final Rect bounds = new Rect();
    private final Paint paint = new Paint();
    private int borderWidth = 0;
    private int textColor = 0;
    private String text = null;
    private int pressedIndex = 0;
    private float textSize  = 0.0f;
    private boolean hidden = false;

    /**
     * Construct the swatch view.
     * @param context The context
     */
    public ColorSwatch(Context context)
    {
        super(context);

        // Use the default text size of an EditText.
        EditText edit = new EditText(getContext());
        textSize = edit.getTextSize();
        paint.setTextSize(textSize);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // Update border size.
        setBorderSize(1);

        // Start with a black color for drawing.
        setColor(0xff << 24);
    }

    /**
     * Adjust the value of a channel of a color.
     * @param value the original value in [0, 255].
     * @return An adjusted value.
     */
    private static int adjustChannel(int value)
    {
        // Stays within [0, 255]: 221 becomes 253, 222 becomes 190, and 255 becomes 223.
        return value < 222 ? value + 32 : value - 32;
    }

    /**
     * Scale the width of the border around the swatch.
     * @param scale The desired scale for the border.
     */
    public void setBorderSize(float scale)
    {
        // The +1 keeps the border at least 1 px. With a 40 px text size and scale 0.5: 4 + 1 = 5.
        borderWidth = (int) (textSize * 0.2f * scale) + 1;
        paint.setStrokeWidth(borderWidth * 0.6f);
        invalidate();
    }

    /** @Return the color of the swatch. */
    public int getColor()
    {
        return colors[0];
    }

    /**
     * Set the color of the swatch.
     * @param color The color.
     */
    public void setColor(int color)
    {
        // Callers may pass a colour with any alpha; the swatch is always opaque.
        color |= 0xff << 24; // Force an opaque alpha byte.
        colors[0] = color;

        int r = (color >> 16) & 0xff;
        int g = (color >>  8) & 0xff;
        int b = (color >>  0) & 0xff;
        // Grey level is 0xfe minus the weighted luminance, so text is light on dark colours. White
        // gives 254 - 255 = -1, which the clamp turns into 0; black gives 0xfe.
        textColor = Math.min(0xfe, Math.max(0x00,
                0xfe - (int)(0.2126f * r + 0.7152f * g + 0.0722f * b)));
        textColor = Color.rgb(textColor, textColor, textColor);

        r = adjustChannel(r);
        g = adjustChannel(g);
        b = adjustChannel(b);
        colors[1] = Color.rgb(r, g, b);
        invalidate();
    }

    /**
     * Set the text to display within the swatch.
     * @param value The new text to display.
     */
    public void setText(String value)
    {
        text = value;
        invalidate();
    }

    /**
     * Set the text to display within the swatch.
     * @param ref The resource ID of the text to display.
     */
    public void setText(int ref)
    {
        setText(getContext().getResources().getText(ref));
    }

    /**
     * Set the rendering state.
     * @param draw If true, the view is drawn normally.  Otherwise, the swatch
     * is not drawn.
     */
    public void setIsDraw(boolean draw)
    {
        // Doesn't invalidate; the change shows on the next draw.
        hidden = !draw;
    }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Swaps fill and border while pressed. super still handles the event, so click
            // listeners fire.
            pressedIndex = 1;
            invalidate();
        }
        else if (event.getAction() == MotionEvent.ACTION_CANCEL ||
                 event.getAction() == MotionEvent.ACTION_UP)
        {
            pressedIndex = 0;
            invalidate();
        }
        return super.onTouchEvent(event);
    }

    @Override protected void onDraw(Canvas canvas)
    {
        if (hidden) return;

        // Draw the background
        canvas.getClipBounds(bounds);
        // Insets by the border width so the stroke, half of 0.6 * borderWidth on each side, stays
        // inside the clip.
        bounds.top    += borderWidth;
        bounds.left   += borderWidth;
        bounds.bottom -= borderWidth;
        bounds.right  -= borderWidth;
        paint.setColor(colors[pressedIndex]);
        canvas.drawRect(bounds, paint);

        // Draw the border.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(colors[1 - pressedIndex]);
        canvas.drawRect(bounds, paint);

        // Draw the text.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        if (text != null && !text.isEmpty())
        {
            int x = bounds.left;
            int y = bounds.top;
            int boxWidth = bounds.width();
            int boxHeight = bounds.height();
            // Overwrites bounds with the text bounds, so the box origin and size are saved above
            // first.
            paint.getTextBounds(text, 0, text.length(), bounds);
            x += (boxWidth - bounds.width()) / 2 - bounds.left;
            y += (boxHeight- bounds.height())/2 - bounds.top;
            canvas.drawText(text, x, y, paint);
        }
    }

    @Override protected void computeSize(int[] size)
    {
        int textWidth = 0;
        int textHeight = 0;
        if (text != null && !text.isEmpty())
        {
            paint.getTextBounds(text, 0, text.length(), bounds);
            textWidth = bounds.width();
            textHeight = bounds.height();
        }
        // Width is the text plus 16 border widths; height is 1.8 text heights plus 4 border
        // widths.
        size[0] = textWidth + 16 * borderWidth;
        size[1] = ((int)(textHeight  * 1.8f)) + 4 * borderWidth;
    }

    private void setText(CharSequence value)
    {
        setText(value.toString());
    }
}

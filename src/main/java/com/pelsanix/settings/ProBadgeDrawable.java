/*
 * Draws a "PRO" label on a strip turned 45 degrees across the top-right corner of its clip area.
 * The constructor measures the text once at 10 dip and derives the strip geometry and intrinsic
 * size from it. Padding is added to both intrinsic dimensions and cut from the clip's right edge
 * when drawing. One paint serves strip and text, so setAlpha and setColorFilter affect both.
 */
package com.pelsanix.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The "PRO" label.
 */
final class ProBadgeDrawable extends Drawable {
    /**
     * Filled with text bounds in the constructor, then reused in draw as scratch for the clip
     * bounds; only the copied int fields keep the text measurements.
     */
    private final Rect textBounds = new Rect();
    private final Paint paint = new Paint();
    private final int size, diagonalOffset, stripThickness, stripLength;
    private final int textLeft, textTop, textWidth, textHeight;
    private final int padding;

    /**
     * Create the object.
     * @param context The context
     * @param rightPaddingDp Right padding, in dip.
     */
    ProBadgeDrawable(Context context, float rightPaddingDp) {
        paint.setTextSize(MeasuredView.dpToPx(10, context));
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.getTextBounds("PRO", 0, "PRO".length(), textBounds);
        textLeft = textBounds.left;
        textTop = textBounds.top;
        textWidth = textBounds.width();
        textHeight = textBounds.height();
        // Distance along each axis from the corner to the strip centre. With text 20 by 8: half
        // diagonal 10.77 times cos(0.7853 - 1.190) = 0.919 gives 9, plus 8 / 4 gives 11.
        diagonalOffset = (int)(Math.sqrt(textWidth * textWidth + textHeight * textHeight) * 0.5
                               * StrictMath.cos(0.7853 - StrictMath.atan2(textWidth, textHeight)))
                         + textHeight / 4;
        stripLength = 10 * textWidth;
        stripThickness = (int)(1.5f * textHeight);
        padding = MeasuredView.dpToPx(rightPaddingDp, context);
        // Adds the strip thickness times root two, so with thickness 12 and offset 11 the square
        // is 27 wide.
        size =(int)(diagonalOffset + stripThickness * 1.4142f);
    }

    /**
     * Create the label.
     * @param context The context
     */
    ProBadgeDrawable(Context context) {
        this(context, 0);
    }

    @Override public void draw(Canvas canvas) {
        // We only want to draw in the clip region.
        canvas.getClipBounds(textBounds);
        textBounds.right -= padding;
        canvas.clipRect(textBounds);

        // These offsets centre the text's measured box on the rotated origin.
        float textX = -textLeft - textWidth / 2.0f;
        float textY = -textTop  - textHeight / 2.0f;

        // Draw a diagonal strip on the top right.
        canvas.save();
        // Move to the origin and rotate
        canvas.translate(textBounds.width() - diagonalOffset, diagonalOffset);
        canvas.rotate(45.0f);
        // setColor overwrites the alpha that setAlpha gave, so it is put back after each colour.
        final int alpha = paint.getAlpha();
        paint.setColor(0xffffb932);
        paint.setAlpha(alpha);
        // Ten text widths long, so both ends run past the clip and are cut off at its edges.
        canvas.drawRect(-stripLength / 2, -stripThickness / 2, stripLength / 2, stripThickness / 2,
                        paint);
        paint.setColor(0xff404040);
        paint.setAlpha(alpha);
        canvas.drawText("PRO", textX, textY, paint);
        canvas.restore();
    }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override public int getIntrinsicWidth() { return size + padding; }
    @Override public int getIntrinsicHeight() { return size + padding; }
    @Override public int getMinimumWidth() { return getIntrinsicWidth(); }
    @Override public int getMinimumHeight() { return getIntrinsicHeight(); }
}

/*
 * Draws a hue-saturation disc as two gradients layered on one circle and maps touches back to a
 * colour. Touches and setColor both write the shared hsv array, invalidate, and then notify the
 * listener; onDraw reads hsv to place the marker. onSizeChanged rebuilds both gradients around the
 * new centre. getRadius keeps the disc and the gradients the same size.
 */
package com.pelsanix.settings.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.pelsanix.settings.MeasuredView;

/**
 * A colour wheel: the hue runs round it and the saturation out from the centre, at full value.
 * A ring marks the current colour.
 */
public final class ColorWheel extends MeasuredView
{
    public interface OnColorChangedListener
    {
        /**
         * @param color The new colour.
         * @param fromWheel True when the user picked it on the wheel, false when it was set.
         */
        public void onColorChanged(int color, boolean fromWheel);
    }

    // Hue 0 to 360 in the direction that angles grow on screen, clockwise from the right.
    private static final int[] HUES = new int[]{ Color.RED, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED };

    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Current hue, saturation and value. It starts as white, with the marker at the centre.
     */
    private final float[] hsv = new float[]{ 0.0f, 0.0f, 1.0f };
    private final float markerRadius;
    /**
     * Null means colour changes are not reported.
     */
    private OnColorChangedListener listener = null;

    /**
     * Construct the wheel.
     * @param context The context
     */
    public ColorWheel(Context context)
    {
        super(context);
        markerRadius = dpToPx(8.0f, context);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(dpToPx(2.0f, context));
        markerPaint.setColor(Color.BLACK);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener)
    {
        this.listener = listener;
    }

    /**
     * Moves the marker to the colour and reports the colour as given.
     * @param color The colour.
     */
    public void setColor(int color)
    {
        // A colour with a value below 1 keeps that value in hsv, but onDraw places the marker by
        // hue and saturation alone.
        Color.colorToHSV(color, hsv);
        invalidate();
        if (listener != null)
        {
            listener.onColorChanged(color, false);
        }
    }

    /**
     * Reports the colour under the finger; a touch outside the wheel takes its edge.
     */
    @Override public boolean onTouchEvent(MotionEvent event)
    {
        final float dx = event.getX() - getWidth() / 2.0f;
        final float dy = event.getY() - getHeight() / 2.0f;
        // atan2 on screen coordinates, where y grows downward, gives clockwise angles, and adding
        // 360 maps -180..0 onto 180..360. A touch straight above the centre (dx 0, dy -100) gives
        // -90 and so hue 270.
        hsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360.0) % 360.0);
        // Saturation is distance over radius, capped at 1: with radius 100, a touch 50 pixels out
        // gives 0.5 and one 150 pixels out gives 1.
        hsv[1] = Math.min(1.0f, (float) Math.hypot(dx, dy) / getRadius());
        hsv[2] = 1.0f;
        invalidate();
        if (listener != null)
        {
            listener.onColorChanged(Color.HSVToColor(hsv), true);
        }
        return true;
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        final float cx = width / 2.0f;
        final float cy = height / 2.0f;
        huePaint.setShader(new SweepGradient(cx, cy, HUES, null));
        // RadialGradient rejects a radius of zero or less, so small views get 1. White at the
        // centre fading to transparent lets the hue show through more as the distance grows.
        saturationPaint.setShader(new RadialGradient(cx, cy, Math.max(1.0f, getRadius()),
                Color.WHITE, 0x00ffffff, Shader.TileMode.CLAMP));
    }

    @Override protected void onDraw(Canvas canvas)
    {
        final float cx = getWidth() / 2.0f;
        final float cy = getHeight() / 2.0f;
        final float radius = getRadius();
        // Views too small to fit the marker draw nothing.
        if (radius <= 0.0f) return;
        canvas.drawCircle(cx, cy, radius, huePaint);
        canvas.drawCircle(cx, cy, radius, saturationPaint);
        final double angle = Math.toRadians(hsv[0]);
        canvas.drawCircle(cx + (float) Math.cos(angle) * hsv[1] * radius,
                          cy + (float) Math.sin(angle) * hsv[1] * radius, markerRadius, markerPaint);
    }

    /**
     * A square of 60% of the screen's shorter side.
     */
    @Override protected void computeSize(int[] size)
    {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // On a 1080 by 1920 screen both sides become 648 pixels.
        size[0] = size[1] = (int) (0.6f * Math.min(metrics.widthPixels, metrics.heightPixels));
    }

    /** The wheel leaves room for the marker at its edge. */
    private float getRadius()
    {
        // A 300-pixel square with a 16-pixel marker radius gives 134; the result can be negative
        // on small views.
        return Math.min(getWidth(), getHeight()) / 2.0f - markerRadius;
    }
}

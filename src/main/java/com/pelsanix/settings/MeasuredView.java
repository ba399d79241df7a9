package com.pelsanix.settings;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * A View that measures its size. Derived classes need to override only one
 * method to determine their size: computeSize().
 */
public abstract class MeasuredView extends View
{
    /**
     * Convert a dip unit.
     * @param value The value to convert
     * @param context The context
     */
    public static int dpToPx(float value, Context context)
    {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The cast truncates toward zero; at density 1.5, 10 dip gives 15 px, and 0.5 dip gives
        // 0.75, which becomes 0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
    }

    /**
     * Create The View.
     */
    protected MeasuredView(Context context) {
        super(context);
    }

    /**
     * Compute the width and height of the view.
     * @param size Output size variable.
     */
    protected abstract void computeSize(int[] size);

    /**
     * Final, so subclasses size themselves only through computeSize. EXACTLY always wins over the
     * computed size. Otherwise the size is at least the suggested minimum, and AT_MOST then caps
     * it. UNSPECIFIED keeps the larger of the two.
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int specWidthMode  = MeasureSpec.getMode(widthMeasureSpec);
        final int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int specWidthSize  = MeasureSpec.getSize(widthMeasureSpec);
        final int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Starts at 0x0, so a computeSize that writes nothing falls back to the suggested minimum.
        int[] size = new int[]{ 0, 0 };
        computeSize(size);

        int viewWidth  =  size[0];
        int viewHeight =  size[1];
        if (specWidthMode == MeasureSpec.EXACTLY)
        {
            viewWidth = specWidthSize;
        }
        else
        {
            viewWidth = Math.max(viewWidth, getSuggestedMinimumWidth());
            if (specWidthMode == MeasureSpec.AT_MOST)
            {
                viewWidth = Math.min(specWidthSize, viewWidth);
            }
        }

        if (specHeightMode == MeasureSpec.EXACTLY)
        {
            viewHeight = specHeightSize;
        }
        else
        {
            viewHeight = Math.max(viewHeight, getSuggestedMinimumHeight());
            if (specHeightMode == MeasureSpec.AT_MOST)
            {
                viewHeight = Math.min(specHeightSize, viewHeight);
            }
        }

        setMeasuredDimension(viewWidth, viewHeight);
    }
}

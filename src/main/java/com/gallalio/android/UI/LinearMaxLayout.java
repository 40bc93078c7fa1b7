/*
 * Caps its measured size at 800 dp wide and 800 × 0.618 dp high, never more than the parent
 * offers, then lays out as a LinearLayout.
 */
package com.gallalio.android.UI;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearMaxLayout extends LinearLayout {

    private final float density;

    public LinearMaxLayout(Context context, AttributeSet attr) {
        super(context, attr);
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Density is read once in the constructor, so this only reruns measuring against the
        // parent's new size.
        requestLayout();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        width = Math.min((int) (800 * density), width);
        height = Math.min((int) (800 * density * 0.618F), height);
        // Every spec becomes AT_MOST whatever its incoming mode. At density 2 the caps are 1600 px
        // and 988 px.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    public LinearMaxLayout(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        density = context.getResources().getDisplayMetrics().density;
    }
}

/*
 * A TextureView that, once given a positive width-to-height ratio, measures itself to a box of
 * that ratio built from the space its parent offers, then multiplies the padded result by a
 * separate size scale. The ratio and scale setters request a new layout only when a value changes,
 * and a negative value for either throws. The view also caches one Surface wrapping its
 * SurfaceTexture; it is created on first request, and releaseSurface drops it so the next request
 * builds a fresh one.
 */
package com.gallalio.android.UI;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

public class AspectRatioTextureView extends TextureView {

    private Surface surface;
    /**
     * Width divided by height. Both -1 and 0 leave measuring to TextureView, since onMeasure acts
     * only when this is above zero.
     */
    protected double aspectRatio = -1;
    protected boolean fitInside = false;

    public AspectRatioTextureView(Context context) {
        super(context);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean hasSurface() {
        return surface != null;
    }

    public void releaseSurface() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    public void setAspectRatio(double aspectRatio, boolean fitInside) {
        if (aspectRatio < 0.0) {
            throw new IllegalArgumentException();
        }
        if (this.aspectRatio != aspectRatio || this.fitInside != fitInside) {
            this.aspectRatio = aspectRatio;
            this.fitInside = fitInside;
            requestLayout();
        }
    }

    public Surface getSurface() {
        if (surface == null) {
            // The texture is null until it becomes available; until then null is returned and the
            // next call tries again.
            final SurfaceTexture surfaceTexture = getSurfaceTexture();
            if (surfaceTexture != null) surface = new Surface(surfaceTexture);
        }
        return surface;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int measureWidth = widthMeasureSpec;
        int measureHeight = heightMeasureSpec;
        if (aspectRatio > 0.0) {
            final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
            final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

            final int width = maxWidth - (getPaddingLeft() + getPaddingRight());
            final int height = maxHeight - (getPaddingTop() + getPaddingBottom());

            // Positive when the wanted ratio is wider than the content box, so width is the
            // limiting side. For example, content of 1000x500 (ratio 2) with aspectRatio 3 gives
            // 3/2 - 1 = 0.5.
            double r = aspectRatio / ((double) width / height) - 1;

            int curWidth;
            int curHeight;
            // With fitInside, the box is scaled until its other side matches the space: 1000x500
            // with ratio 3 and no padding gives scaledHeight 333 and scale 1.5, so the result is
            // 1500x500.
            if (fitInside) {
                // Fit the aspect-correct box (with padding) back into the available space
                if (r > 0) {
                    final int scaledHeight = (int) (width / aspectRatio) + getPaddingTop() + getPaddingBottom();
                    double scale = height * 1.0F / scaledHeight;
                    curWidth = (int) ((width + getPaddingLeft() + getPaddingRight()) * scale);
                    curHeight = (int) (scaledHeight * scale);
                } else {
                    final int scaledWidth = (int) (height * aspectRatio) + getPaddingLeft() + getPaddingRight();
                    double scale = width * 1.0F / scaledWidth;
                    curWidth = (int) (scaledWidth * scale);
                    curHeight = (int) ((height + getPaddingTop() + getPaddingBottom()) * scale);
                }
            } else {
                // Without fitInside, the limiting side is kept: the same 1000x500 with ratio 3
                // yields 1000x333, and ratio 1.5 yields 750x500.
                if (r > 0) {
                    curWidth = width;
                    curHeight = (int) (curWidth / aspectRatio);
                    curHeight += getPaddingTop() + getPaddingBottom();
                    curWidth += getPaddingLeft() + getPaddingRight();
                } else {
                    curHeight = height;
                    curWidth = (int) (curHeight * aspectRatio);
                    curWidth += getPaddingLeft() + getPaddingRight();
                    curHeight += getPaddingTop() + getPaddingBottom();
                }
            }

            // EXACTLY forces this size. sizeScale is applied last, to the padded size.
            measureWidth = MeasureSpec.makeMeasureSpec((int) (curWidth * sizeScale), MeasureSpec.EXACTLY);
            measureHeight = MeasureSpec.makeMeasureSpec((int) (curHeight * sizeScale), MeasureSpec.EXACTLY);

        }
        // With no ratio set, the parent's specs pass through untouched, so sizeScale has no
        // effect.
        super.onMeasure(measureWidth, measureHeight);
    }

    private double sizeScale = 1.0;

    /**
     * Multiplies the measured size, but only while a positive aspect ratio is set; an unchanged
     * value skips the relayout.
     */
    public void setScale(double scale) {
        if (scale < 0.0) {
            throw new IllegalArgumentException();
        }
        if (sizeScale != scale) {
            sizeScale = scale;
            requestLayout();
        }
    }
}

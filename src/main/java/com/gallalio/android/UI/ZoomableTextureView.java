/*
 * Adds pinch zoom and drag panning to an aspect-ratio texture view whose owner forwards touch
 * events through handleTouch. A zoom at or above 1 enlarges the measured size through setScale and
 * keeps the transform at identity. A zoom below 1 keeps size 1 and shrinks the content with a
 * centre-pivoted matrix passed to setTransform. Panning moves the whole view with translationX/Y,
 * clamped after each change so enlarged content still covers the parent and shrunk content stays
 * inside it. Zoom and offsets can be stored as JSON in default SharedPreferences under the class
 * name plus a caller key, then restored; onSizeChanged reapplies them after layout.
 */
package com.gallalio.android.UI;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import org.json.JSONObject;

public final class ZoomableTextureView extends AspectRatioTextureView {

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            // Scale factors multiply, so two steps of 1.2 give 1.44. The result is then clamped to
            // [minScale, maxScale].
            zoom *= detector.getScaleFactor();
            if (zoom > maxScale) {
                zoom = maxScale;
            } else if (zoom < minScale) {
                zoom = minScale;
            }
            // Enlarging goes to layout and shrinking goes to the texture transform; setScale(1, 1)
            // on the matrix resets any earlier shrink.
            if (zoom >= 1) {
                setScale(zoom);
                matrix.setScale(1, 1, getWidth() / 2, getHeight() / 2);
            } else {
                setScale(1);
                matrix.setScale(zoom, zoom, getWidth() / 2, getHeight() / 2);
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
            return true;
        }
    }

    private ScaleGestureDetector scaleDetector;
    /**
     * The default of 1 keeps zoom from dropping below 1 unless setMinScale lowers it.
     */
    private float minScale = 1F;
    private float maxScale = 7.0F;
    /**
     * The pinch zoom. It is separate from the superclass's private sizeScale.
     */
    private float zoom = 1.0F;
    /**
     * Current translation in pixels. The compound += truncates float drags to whole pixels.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private final Matrix matrix = new Matrix();
    private final PointF lastTouch = new PointF();
    /**
     * Screen coordinates of the latest down, used only to pick the drag direction when zoom is
     * below 1.
     */
    private final PointF rawTouchDown = new PointF();
    private final PointF touchDown = new PointF();

    public ZoomableTextureView(final Context context) {
        super(context);
        init(context);
    }

    public ZoomableTextureView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableTextureView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Compares against the view's drawing rect shifted to screen coordinates, which matches raw
     * event coordinates.
     */
    private static boolean isPointInView(final View view, final int x, final int y) {
        final Rect viewRect = new Rect();
        final int[] location = new int[2];
        view.getDrawingRect(viewRect);
        view.getLocationOnScreen(location);
        viewRect.offset(location[0], location[1]);
        return viewRect.contains(x, y);
    }

    private void init(final Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    private void applyPan(final float diffX, final float diffY) {
        // The bounds come from the parent's size: the unzoomed aspect-fit box is scaled by zoom,
        // and the offsets may move at most half its overflow. A parent of 1000x500 with ratio 2
        // gives a 1000x500 box; at zoom 1.5 that becomes 1500x750, so offsetX is clamped to ±250
        // and offsetY to ±125.
        if (zoom > 1) {
            offsetX += diffX;
            offsetY += diffY;

            final View parent = (View) this.getParent();
            int w = parent.getWidth();
            int h = parent.getHeight();
            // If the parent is not yet laid out, this returns before clamping and before the view
            // moves.
            if (w * h <= 0) {
                return;
            }

            int curWidth = w;
            int curHeight = h;
            final double r = aspectRatio / ((double) w / h) - 1;
            if (r > 0) {
                curHeight = (int) (curWidth / aspectRatio);
            } else {
                curWidth = (int) (curHeight * aspectRatio);
            }

            curWidth *= zoom;
            curHeight *= zoom;

            if (curWidth <= w) {
                offsetX = 0;
            } else {
                final int remainX = (curWidth - w) / 2;
                if (offsetX > remainX) {
                    offsetX = remainX;
                } else if (offsetX < -remainX) {
                    offsetX = -remainX;
                }
            }

            if (curHeight <= h) {
                offsetY = 0;
            } else {
                final int remainY = (curHeight - h) / 2;
                if (offsetY > remainY) {
                    offsetY = remainY;
                } else if (offsetY < -remainY) {
                    offsetY = -remainY;
                }
            }
        } else {
            // Shrunk content slides only horizontally within the parent's spare width: width 1000
            // at zoom 0.5 allows ±250.
            if (zoom < 1) {
                final View parent = (View) this.getParent();
                // Reverse the horizontal drag if the gesture started outside the parent
                if (!isPointInView(parent, (int) rawTouchDown.x, (int) rawTouchDown.y)) {
                    offsetX += -diffX;
                } else {
                    offsetX += diffX;
                }
                offsetY = 0;

                int w = parent.getWidth();
                int h = parent.getHeight();
                if (w * h <= 0) {
                    return;
                }
                int curWidth = (int) (w * zoom);

                if (curWidth >= w) {
                    offsetX = 0;
                } else {
                    final int remainX = (w - curWidth) / 2;
                    if (offsetX > remainX) {
                        offsetX = remainX;
                    } else if (offsetX < -remainX) {
                        offsetX = -remainX;
                    }
                }
            } else {
                // At exactly 1 the view fits its parent, so it is recentred.
                offsetX = 0;
                offsetY = 0;
            }
        }

        // A zero duration makes the new translation take effect at once.
        animate()
                .translationX(offsetX)
                .translationY(offsetY)
                .setDuration(0)
                .start();

    }

    @Override
    public void setAspectRatio(final double aspectRatio, final boolean fitInside) {
        // Re-clamps the pan against the new ratio; unchanged values skip both steps.
        if (this.aspectRatio != aspectRatio || this.fitInside != fitInside) {
            super.setAspectRatio(aspectRatio, fitInside);

            applyPan(0, 0);
        }
    }

    public void handleTouch(final MotionEvent evt) {
        // The detector sees every event first, so zoom is updated before the pan for the same
        // event.
        scaleDetector.onTouchEvent(evt);
        final PointF point = new PointF(evt.getX(), evt.getY());
        switch (evt.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(evt.getX(), evt.getY());
                touchDown.set(lastTouch);
                rawTouchDown.set(evt.getRawX(), evt.getRawY());
                break;
            // Re-anchoring when a second finger lands stops the start of a pinch from being read
            // as a jump in the pan.
            case MotionEvent.ACTION_POINTER_DOWN: {
                lastTouch.set(evt.getX(), evt.getY());
                touchDown.set(lastTouch);
                rawTouchDown.set(evt.getRawX(), evt.getRawY());

                setTransform(matrix);
                invalidate();
                return;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_MOVE: {
                // getX and getY read pointer index 0, so the diffs follow the first finger.
                final float diffX = point.x - lastTouch.x;
                final float diffY = point.y - lastTouch.y;

                lastTouch.set(point.x, point.y);
                // When the first pointer lifts, the second becomes the first for later moves.
                if (evt.getActionMasked() == MotionEvent.ACTION_POINTER_UP && evt.getActionIndex() == 0) {
                    lastTouch.set(evt.getX(1), evt.getY(1));
                }
                applyPan(diffX, diffY);
            }
        }

        // Applies the matrix from the latest pinch to the texture content.
        setTransform(matrix);
        invalidate();
    }

    public void restoreState(final String key) {
        // A missing entry yields the empty default, which JSONObject rejects. The exception is
        // swallowed before any field is changed.
        final String json = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getClass().getSimpleName() + "_" + key, "");
        try {
            final JSONObject obj = new JSONObject(json);
            zoom = (float) obj.optDouble("scale", 1);
            offsetX = obj.optInt("x", 0);
            offsetY = obj.optInt("y", 0);
            // A saved zoom out of range falls back to 1. The stored offsets are clamped by the
            // applyPan call below.
            if (zoom < minScale || zoom > maxScale) {
                zoom = 1;
            }
            final int w = getWidth();
            final int h = getHeight();
            // Before layout, only zoom is restored. onSizeChanged applies it later.
            if (w * h > 0) {
                if (zoom >= 1) {
                    setScale(zoom);
                    matrix.setScale(1, 1, w / 2, h / 2);
                } else {
                    setScale(1);
                    matrix.setScale(zoom, zoom, w / 2, h / 2);
                }
            }
            applyPan(0, 0);

            setTransform(matrix);
            invalidate();
        } catch (final Exception ignored) {
        }
    }

    public void saveState(final String key) {
        try {
            final JSONObject obj = new JSONObject();
            obj.put("scale", zoom);
            obj.put("x", offsetX);
            obj.put("y", offsetY);
            final String json = obj.toString();
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putString(getClass().getSimpleName() + "_" + key, json);
            // commit writes synchronously on the calling thread, and any failure is ignored.
            editor.commit();
        } catch (final Exception ignored) {
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final int w2 = getWidth();
        final int h2 = getHeight();
        if (w2 * h2 > 0) {
            if (zoom >= 1) {
                setScale(zoom);
                matrix.setScale(1, 1, w2 / 2, h2 / 2);
            } else {
                setScale(1);
                matrix.setScale(zoom, zoom, w2 / 2, h2 / 2);
            }
        }
        applyPan(0, 0);

        setTransform(matrix);
        invalidate();
    }

    /**
     * Not validated, and the current zoom is not re-clamped until the next pinch or restore.
     */
    public void setMaxScale(final float maxScale) {
        this.maxScale = maxScale;
    }

    /**
     * Not validated; a value below 1 allows the shrink path in onScale.
     */
    public void setMinScale(final float minScale) {
        this.minScale = minScale;
    }

}

/*
 * Feeds one video stream into two zoomable texture views placed side by side. The RendererHolder
 * owns the input SurfaceTexture, which getSurface wraps for the video source. Each view's Surface
 * is added to the holder as an output. A WeakSurfaceListener on each view adds that view's Surface
 * when its texture becomes available and removes it, keyed by the Surface's hashCode, when the
 * texture is destroyed. release tears down the input Surface, the holder and both listeners, after
 * which getSurface returns null and the listeners skip the holder. Touch, state, aspect-ratio and
 * scale settings are applied to both views alike.
 */
package com.gallalio.android.easycaprecorder;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.LinearLayout;

import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.UI.ZoomableTextureView;

import java.lang.ref.WeakReference;

/**
 * TextureViewを2対継いだVIEW
 */
public final class DualTextureView extends LinearLayout {

    private final Context context;
    /**
     * The holder starts at 720x480 with no callback, until resize sets the real size.
     */
    private RendererHolder rendererHolder;
    private ZoomableTextureView leftTextureView;
    private ZoomableTextureView rightTextureView;
    private WeakSurfaceListener leftListener;
    private WeakSurfaceListener rightListener;
    private Surface surface;

    public DualTextureView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public DualTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public DualTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        // create renderer instance but do not create Surface now,
        // call #getSurface to get Surface for video source
        rendererHolder = new RendererHolder(720, 480, null);	// create rendererHolder

        // create this view
        View.inflate(context, R.layout.dual_texture_view, this);
        leftTextureView = findViewById(R.id.uvcCameraTextureViewL);

        rightTextureView = findViewById(R.id.uvcCameraTextureViewR);
        // Each listener installs itself on its view in its constructor, so the views must be found
        // first.
        leftListener = new WeakSurfaceListener(leftTextureView);
        rightListener = new WeakSurfaceListener(rightTextureView);
        this.leftTextureView.setMaxScale(1f);
        this.rightTextureView.setMaxScale(1f);
        this.leftTextureView.setMinScale(0.2f);
        this.rightTextureView.setMinScale(0.2f);
    }

    /**
     * Both views receive the same event, so they pan and zoom together.
     */
    public void forwardTouchEvent(MotionEvent event) {
        leftTextureView.handleTouch(event);
        rightTextureView.handleTouch(event);
    }

    /**
     * The l/r prefixes keep each side's stored state separate under one key. This method restores
     * that state, and saveState saves it.
     */
    public void restoreState(String key) {
        leftTextureView.restoreState("view_l_" + key);
        rightTextureView.restoreState("view_r_" + key);
    }

    /**
     * The input Surface is released before the holder that backs it. The listeners are detached so
     * that later texture events no longer reach this view.
     */
    public synchronized void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (rendererHolder != null) {
            rendererHolder.release();
            rendererHolder = null;
        }
        leftListener.detach();
        rightListener.detach();
    }

    /**
     * Has no effect after release, because the holder is then null.
     */
    public synchronized void resize(final int width, final int height) {
        if (rendererHolder != null) {
            rendererHolder.resize(width, height);
        }
    }

    public void saveState(String key) {
        leftTextureView.saveState("view_l_" + key);
        rightTextureView.saveState("view_r_" + key);
    }

    /**
     * Each call releases the Surface returned by the previous call, so a caller must stop using
     * the old one. Returns null after release.
     */
    public synchronized Surface getSurface() {
        if (surface != null) {
            // release the Surface returned last time
            surface.release();
            surface = null;
        }
        if (rendererHolder != null) {

            // Surface backed by the RendererHolder's SurfaceTexture
            surface = new Surface(rendererHolder.getSurfaceTexture());
        }
        return surface;
    }

    public synchronized void setAspectRatio(final double aspectRatio, final boolean isToggle) {
        this.leftTextureView.setAspectRatio(aspectRatio, isToggle);
        this.rightTextureView.setAspectRatio(aspectRatio, isToggle);
    }

    /**
     * Hides the right view's parent container rather than the view, so the whole right pane
     * collapses from the layout.
     */
    public void setSingleView(boolean sv) {
        View right = (View) this.rightTextureView.getParent();
        right.setVisibility(sv ? View.GONE : View.VISIBLE);
    }

    /**
     * Holds its view weakly so the listener does not keep the view alive. The raw WeakReference
     * type requires a cast on every get.
     */
    private final class WeakSurfaceListener implements TextureView.SurfaceTextureListener {
        final WeakReference viewRef;
        WeakSurfaceListener(ZoomableTextureView tv) {
            viewRef = new WeakReference<ZoomableTextureView>(tv);
            tv.setSurfaceTextureListener(this);
        }

        void detach() {
            final ZoomableTextureView tv = (ZoomableTextureView)viewRef.get();
            if (tv != null) tv.setSurfaceTextureListener(null);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            final ZoomableTextureView tv = (ZoomableTextureView)viewRef.get();
            if (tv != null) {
                tv.releaseSurface();
                if (rendererHolder != null) {
                    Surface s = tv.getSurface();
                    if (s != null) {
                        rendererHolder.addSurface(s.hashCode(), s, false);
                    }
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // do not need to do anything
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            final ZoomableTextureView tv = (ZoomableTextureView)viewRef.get();
            // Returning true lets the TextureView release the SurfaceTexture itself.
            if (tv == null) return true;
            if (rendererHolder != null) {
                // The Surface is removed from the holder before the view releases it, so the
                // hashCode key still matches the one used when it was added.
                Surface s = tv.getSurface();
                if (s != null) {
                    rendererHolder.removeSurface(s.hashCode());
                }
            }
            tv.releaseSurface();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // do not need to do anything
        }
    }
}

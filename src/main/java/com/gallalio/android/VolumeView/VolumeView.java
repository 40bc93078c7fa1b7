/*
 * Shows a volume overlay and turns vertical slide gestures into changes of the music-stream
 * volume. Touches enter through handleTouch, which feeds a GestureDetector built around a
 * SlideGestureListener, and that listener calls back onSlide with a signed fraction. changeVolume
 * applies the fraction as an offset from the volume captured when the drag began, then updates the
 * icon and progress bar. baseVolume is shared state between the two paths: changeVolume fills it
 * on the first slide and handleTouch clears it on ACTION_UP, so each drag starts from the current
 * volume.
 */
package com.gallalio.android.VolumeView;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.gallalio.android.easycaprecorder.R;

import gesture.GestureCallback;
import gesture.SlideGestureListener;

public class VolumeView extends FrameLayout implements GestureCallback {

    private AudioManager audioManager;
    private int maxVolume;
    /**
     * -1 means no drag is in progress, so the next slide reads the real stream volume once and
     * later steps are measured from it rather than added up.
     */
    private int baseVolume = -1;
    private GestureDetector gestureDetector;
    private ProgressBar progressBar;

    public VolumeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        LayoutInflater.from(context).inflate(R.layout.volume_view, this);
        progressBar = findViewById(R.id.progress_center);
        gestureDetector = new GestureDetector(context, new SlideGestureListener(context, this));
        // The overlay stays hidden until the first slide makes it visible.
        findViewById(R.id.volume).setVisibility(View.GONE);
    }

    /**
     * The fraction is scaled to the whole range and added to the starting volume, then clamped.
     * For example, with maxVolume 15, base 5 and percent 0.4, the index is 6+5=11 and the level is
     * 1100/15=73, which shows the full icon; percent -1 gives -10, which is clamped to 0.
     */
    private void changeVolume(float percent) {
        findViewById(R.id.volume).setVisibility(View.VISIBLE);
        if (baseVolume == -1) {
            baseVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (baseVolume < 0) {
                baseVolume = 0;
            }
        }
        int index = (int) (maxVolume * percent) + baseVolume;
        if (index > maxVolume) {
            index = maxVolume;
        } else if (index < 0) {
            index = 0;
        }
        // A flags value of 0 sets the stream without showing any system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        int level = (int) (100L * index / maxVolume);
        // The icon steps are: level above 60, level 31 to 60, level 1 to 30, and exactly 0.
        if (level > 60) ((ImageView)findViewById(R.id.image_center_bg)).setImageResource(R.drawable.video_volume_bg);
        else
        if (level > 30) ((ImageView)findViewById(R.id.image_center_bg)).setImageResource(R.drawable.video_volume_bg_60);
        else
        if (level > 0) ((ImageView)findViewById(R.id.image_center_bg)).setImageResource(R.drawable.video_volume_bg_30);
        else ((ImageView)findViewById(R.id.image_center_bg)).setImageResource(R.drawable.video_volume_bg_0);
        progressBar.setProgress(level);
    }

    @Override
    public void onTap() {
    }

    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void onSlide(float fraction) {
        // Any exception while changing the volume or looking up the views is dropped, so that
        // slide step simply has no effect.
        try {
            changeVolume(fraction);
        } catch (Exception e) {
            // ignored
        }
    }

    public void hideVolume() {
        findViewById(R.id.volume).setVisibility(View.GONE);
    }

    public boolean handleTouch(MotionEvent event) {
        // Ending the gesture clears the captured start volume before the detector sees the event,
        // so the next drag re-reads the stream volume.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            baseVolume = -1;
            hideVolume();
        }
        boolean b = false;
        if (gestureDetector != null) {
            b = gestureDetector.onTouchEvent(event);
        }
        return b;
    }
}

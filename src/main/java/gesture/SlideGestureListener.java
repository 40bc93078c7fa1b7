package gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A GestureDetector listener that turns a tap into onTap and a mainly vertical scroll into onSlide.
 */
public class SlideGestureListener extends GestureDetector.SimpleOnGestureListener {
	private final GestureCallback callback;
	private final int displayHeight;

	public SlideGestureListener(Context context, GestureCallback callback) {
		this.callback = callback;
		this.displayHeight = context.getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		callback.onTap();
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent down, MotionEvent current, float distanceX, float distanceY) {
		if (down == null || displayHeight <= 0) return false;
		final float slidY = down.getY() - current.getY();
		// A slide that goes more sideways than up or down is not a volume slide.
		if (Math.abs(slidY) < Math.abs(current.getX() - down.getX())) return false;
		callback.onSlide(slidY / displayHeight);
		return true;
	}
}

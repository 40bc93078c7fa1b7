package gesture;

/**
 * Receives what SlideGestureListener recognises.
 */
public interface GestureCallback {
	void onTap();

	/**
	 * fraction is the vertical distance slid since the finger went down, as a fraction of the
	 * display height; sliding up is positive.
	 */
	void onSlide(float fraction);
}

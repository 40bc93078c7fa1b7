/*
 * Checks ZoomableTextureView's pan limits and touch handling, and AspectRatioTextureView's
 * fit-or-fill measuring, outside any activity. A view is set up with a 2:1 ratio in a 1000x500
 * frame and given a saved zoom state through default preferences. MotionEvents go straight to
 * handleTouch, and the pan is read back as the view's translation.
 */
package com.gallalio.android.UI;

import static android.view.MotionEvent.*;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class ZoomableTextureViewTest {
	/** A 2:1 picture in a 1000x500 parent, its saved state json restored. */
	private static ZoomableTextureView restored(String json, float minScale) {
		AndroidHost.setUp();
		// Stored under the name that restoreState("k") reads below.
		PreferenceManager.getDefaultSharedPreferences(AndroidHost.app()).edit().putString("ZoomableTextureView_k", json).commit();
		final FrameLayout parent = new FrameLayout(AndroidHost.app());
		final ZoomableTextureView view = new ZoomableTextureView(AndroidHost.app());
		parent.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
		view.setMinScale(minScale);
		view.setAspectRatio(2, false);
		final int w = makeMeasureSpec(1000, EXACTLY), h = makeMeasureSpec(500, EXACTLY);
		// The first measure and layout give the view a size before restoreState runs. The second
		// measure then sizes the view by the restored scale.
		parent.measure(w, h);
		parent.layout(0, 0, 1000, 500);
		view.restoreState("k");
		parent.measure(w, h);
		return view;
	}

	private static void drag(ZoomableTextureView view, float dx, float dy) {
		final long t = SystemClock.uptimeMillis();
		// Every drag starts at the frame's centre, (500, 250).
		view.handleTouch(obtain(t, t, ACTION_DOWN, 500, 250, 0));
		view.handleTouch(obtain(t, t + 20, ACTION_MOVE, 500 + dx, 250 + dy, 0));
		view.handleTouch(obtain(t, t + 40, ACTION_UP, 500 + dx, 250 + dy, 0));
	}

	private static void assertPan(ZoomableTextureView view, float x, float y) {
		assertEquals(x, view.getTranslationX(), 0);
		assertEquals(y, view.getTranslationY(), 0);
	}

	@Test
	public void panIsClampedToThePictureZoomedInAndOut() {
		// zoomed in twice: the picture is 2000x1000, it may move 500 and 250 each way
		ZoomableTextureView view = restored("{\"scale\":2,\"x\":900,\"y\":-900}", 1);
		// At scale 2 the 2:1 picture is 2000x1000, overhanging the 1000x500 frame by 500 px on
		// each side and 250 px above and below.
		assertEquals(2000, view.getMeasuredWidth());
		assertEquals(1000, view.getMeasuredHeight());
		// The saved x of 900 and y of −900 come back clamped to 500 and −250.
		assertPan(view, 500, -250);
		drag(view, -100, 50);
		assertPan(view, 400, -200);
		// A 2000 px drag each way stops at the opposite limits.
		drag(view, -2000, 2000);
		assertPan(view, -500, 250);
		// zoomed out to half: sideways only, up to 250 either way
		view = restored("{\"scale\":0.5,\"x\":-900,\"y\":50}", 0.2f);
		// At scale 0.5 the picture is 500x250. The saved x of −900 clamps to −250, and the saved y
		// of 50 gives 0.
		assertPan(view, -250, 0);
		drag(view, 100, 100);
		// A drag of 100 right and 100 down pans only sideways: −250 + 100 = −150.
		assertPan(view, -150, 0);
	}

	/** Two fingers down, the first lifts: the pan goes on from the finger that stays, with no jump. */
	@Test
	public void panGoesOnWithTheFingerLeftAfterThePinch() {
		final ZoomableTextureView view = restored("{\"scale\":2,\"x\":0,\"y\":0}", 1);
		final long t = SystemClock.uptimeMillis();
		final MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		final MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		ids[1].id = 1;
		at[0].x = 400;
		at[1].x = 600;
		at[0].y = at[1].y = 250;
		view.handleTouch(obtain(t, t, ACTION_DOWN, 400, 250, 0));
		// The second finger, id 1, goes down at x 600 while the first is at 400.
		view.handleTouch(obtain(t, t + 20, ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		// With pointer index 0 in the action, the finger at 400 lifts and the one at 600 stays.
		view.handleTouch(obtain(t, t + 40, ACTION_POINTER_UP, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		view.handleTouch(obtain(t, t + 60, ACTION_MOVE, 610, 250, 0));
		// From 600 to 610 is a 10 px pan; a pan still measured from the lifted finger's 400 would
		// jump 210.
		assertPan(view, 10, 0);
	}

	@Test
	public void restoredScaleOutOfRangeFallsBackToOne() {
		// Scales 9 and 0.5 both fall outside the range allowed with a minimum of 1. The view is
		// expected at scale 1: 1000 px wide with no pan.
		for (String json : new String[] {"{\"scale\":9,\"x\":300}", "{\"scale\":0.5,\"x\":300}"}) {
			final ZoomableTextureView view = restored(json, 1);
			assertEquals(1000, view.getMeasuredWidth());
			assertPan(view, 0, 0);
		}
	}

	@Test
	public void measureFitsOrFillsTheRatio() {
		AndroidHost.setUp();
		final AspectRatioTextureView view = new ZoomableTextureView(AndroidHost.app());
		// ratio x10, fitInside, width, height in a 1000x1000 box
		for (int[] c : new int[][] {{20, 0, 1000, 500}, {20, 1, 2000, 1000}, {5, 0, 500, 1000}, {5, 1, 1000, 2000}}) {
			view.setAspectRatio(c[0] / 10.0, c[1] == 1);
			view.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(1000, EXACTLY));
			assertEquals(c[2], view.getMeasuredWidth());
			assertEquals(c[3], view.getMeasuredHeight());
		}
	}
}

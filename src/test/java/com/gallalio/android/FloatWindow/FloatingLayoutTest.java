/*
 * Drives FloatingLayout, the overlay window, through Robolectric's window manager on a 600x900 px
 * screen. It covers the picture-in-picture menu, the overlay permission, recording from the
 * window's button, and moving, pinch-scaling and resizing with the bounds kept on screen. Touches
 * are built at screen points and shifted into the window's own coordinates. Position and size are
 * read from the window's WindowManager.LayoutParams and are expected in default preferences after
 * the window closes, then reused when it shows again.
 */
package com.gallalio.android.FloatWindow;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.gallalio.android.easycaprecorder.MainActivity;
import com.gallalio.android.easycaprecorder.R;
import com.gallalio.android.easycaprecorder.SettingsJobsTest;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** On a 600x900 px mdpi screen: the window is 160 px wide at scale 1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h900dp")
public class FloatingLayoutTest {
	/**
	 * Event clock used by touch. Each new gesture jumps it 1000 ms, so no two gestures share a
	 * down time.
	 */
	private long time;

	static FloatingLayout window() {
		// Any FloatingLayout added to the window manager counts as the window; null means none is
		// showing.
		ShadowWindowManagerImpl wm = Shadow.extract(AndroidHost.app().getSystemService(WindowManager.class));
		for (View v : wm.getViews()) if (v instanceof FloatingLayout) return (FloatingLayout) v;
		return null;
	}

	static void assertBounds(View w, int x, int y, int width, int height) {
		WindowManager.LayoutParams p = (WindowManager.LayoutParams) w.getLayoutParams();
		assertArrayEquals(new int[] { x, y, width, height }, new int[] { p.x, p.y, p.width, p.height });
	}

	/** Shows the window as a new process would (no window kept from an earlier test's application). */
	static FloatingLayout show() {
		// Clears the static currentLayout so show builds a fresh window instead of reusing one
		// kept from an earlier test. The overlay permission is granted because without it show
		// adds nothing.
		ReflectionHelpers.setStaticField(FloatingLayout.class, "currentLayout", null);
		ShadowSettings.setCanDrawOverlays(true);
		FloatingLayout.show(AndroidHost.app());
		AndroidHost.idle();
		return window();
	}

	static void close(AndroidHost.App app) {
		// Removes the window before the app closes, so no overlay outlives the test.
		if (window() != null) AndroidHost.app().getSystemService(WindowManager.class).removeView(window());
		app.close();
	}

	/** Touches the window at screen point (x, y); a second finger, if given, at x + dx. */
	private void touch(View w, int action, float x, float y, float... dx) {
		if (action == ACTION_DOWN) time += 1000;
		int n = dx.length + 1;
		PointerProperties[] props = new PointerProperties[n];
		PointerCoords[] coords = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new PointerProperties();
			props[i].id = i;
			coords[i] = new PointerCoords();
			coords[i].x = x + (i == 0 ? 0 : dx[0]);
			coords[i].y = y;
		}
		// The down time sits 10 ms before the event time, and time goes up 1 ms per event so the
		// moves stay in increasing order.
		MotionEvent e = MotionEvent.obtain(time - 10, time++, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		int[] at = new int[2];
		w.getLocationOnScreen(at);
		// Events are built in screen coordinates and shifted by the window's screen position, so
		// (60, 60) lands 10 px inside a window at (50, 50).
		e.offsetLocation(-at[0], -at[1]);
		w.dispatchTouchEvent(e);
		AndroidHost.idle();
	}

	@Test
	public void pictureInPictureMenuShowsGetProPromptAndNoWindow() {
		AndroidHost.setUp();
		AndroidHost.App app = AndroidHost.launch();
		SettingsJobsTest.clickMenu(app.main(), R.id.item_enter_pip);
		assertEquals(app.main().getString(R.string.get_pro_prompt2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(window());
		// without the overlay permission show shows nothing
		ShadowSettings.setCanDrawOverlays(false);
		FloatingLayout.show(AndroidHost.app());
		AndroidHost.idle();
		assertNull(window());
		app.close();
	}

	@Test
	public void windowShowsPreviewRecordsClosesAndKeepsItsPlace() throws Exception {
		AndroidHost.setUp();
		AndroidHost.plugInCaptureStick();
		AndroidHost.App app = AndroidHost.launch();
		AndroidHost.run(500);
		FloatingLayout w = show();
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) w.getLayoutParams()).type);
		// At 160 px wide, 720x576 frames give 160 × 576 / 720 = 128 px high.
		assertBounds(w, 50, 50, 160, 128); // 720x576 frames
		View record = w.findViewById(R.id.viewRecord);
		assertEquals(View.VISIBLE, record.getVisibility());
		record.performClick();
		AndroidHost.run(300);
		assertTrue(app.service().isRecording());
		assertTrue(record.isEnabled());
		assertEquals(View.VISIBLE, w.findViewById(R.id.textViewRecording).getVisibility());
		record.performClick();
		AndroidHost.run(300);
		assertFalse(app.service().isRecording());

		// Dragging from (60, 60) to (160, 260) moves the window by (100, 200), from (50, 50) to
		// (150, 250). That is the place expected in preferences below.
		touch(w, ACTION_DOWN, 60, 60);
		touch(w, ACTION_MOVE, 160, 260);
		touch(w, ACTION_UP, 160, 260);
		w.findViewById(R.id.viewClose).performClick();
		AndroidHost.idle();
		assertNull(window());
		// Closing the window brings MainActivity to the front.
		assertEquals(MainActivity.class.getName(), shadowOf(AndroidHost.app()).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AndroidHost.app());
		assertArrayEquals(new int[] { 150, 250, 160, 128 }, new int[] { prefs.getInt("_float_window_x", 0), prefs.getInt("_float_window_y", 0),
				prefs.getInt("_float_window_width", 0), prefs.getInt("_float_window_height", 0) });
		FloatingLayout.show(AndroidHost.app());
		AndroidHost.idle();
		assertBounds(window(), 150, 250, 160, 128);
		close(app);
	}

	@Test
	public void windowScalesMovesAndResizesWithinTheScreen() {
		AndroidHost.setUp();
		AndroidHost.App app = AndroidHost.launch();
		FloatingLayout w = show();
		// With no capture device open, the expected height for the 160 px width is 120.
		assertBounds(w, 50, 50, 160, 120);
		// pinching scales between 160 px wide and the screen's width
		touch(w, ACTION_DOWN, 60, 60);
		// The second finger goes down 200 px right of the first. The later moves widen the gap to
		// 250 and then 500 px, which is expected to double the window to 320x240.
		touch(w, ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), 60, 60, 200);
		touch(w, ACTION_MOVE, 60, 60, 250);
		touch(w, ACTION_MOVE, 60, 60, 500);
		assertBounds(w, 50, 50, 320, 240);
		// A 5000 px gap would make the window far wider than the screen. The width stops at the
		// screen's 600 px and the height keeps the 4:3 shape at 450.
		touch(w, ACTION_MOVE, 60, 60, 5000);
		assertEquals(600, w.getLayoutParams().width);
		assertEquals(450, w.getLayoutParams().height);
		// Narrowing the gap to a fifth, 1000 px, asks for 600 / 5 = 120 px, below the 160 px
		// minimum, so the window ends at 160x120.
		touch(w, ACTION_MOVE, 60, 60, 1000);
		touch(w, ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT), 60, 60, 1000);
		touch(w, ACTION_UP, 60, 60);
		assertBounds(w, 50, 50, 160, 120);
		// moves keep 32 px from every edge
		touch(w, ACTION_DOWN, 60, 60);
		touch(w, ACTION_MOVE, -1000, -1000);
		assertBounds(w, 32, 32, 160, 120);
		touch(w, ACTION_MOVE, 5000, 5000);
		touch(w, ACTION_UP, 5000, 5000);
		// At the far corner the window's origin is 600 − 160 − 32 = 408 and 900 − 120 − 32 = 748.
		assertBounds(w, 600 - 160 - 32, 900 - 120 - 32, 160, 120);
		// the handle resizes between 256 px and the screen less 64 px
		int[] handle = new int[2];
		w.findViewById(R.id.viewResize).getLocationOnScreen(handle);
		// Grabbing 4 px inside the resize handle's corner starts a resize instead of a move.
		touch(w, ACTION_DOWN, handle[0] + 4, handle[1] + 4);
		touch(w, ACTION_MOVE, handle[0] - 1000, handle[1] - 1000);
		// The resize keeps the origin at (408, 748) and stops at 256 px each way, not tied to the
		// frame's shape.
		assertBounds(w, 408, 748, 256, 256);
		touch(w, ACTION_MOVE, handle[0] + 5000, handle[1] + 5000);
		touch(w, ACTION_UP, handle[0] + 5000, handle[1] + 5000);
		// The largest size is the screen less 64 px, 536x836, even though from (408, 748) that
		// reaches past the screen's edges.
		assertBounds(w, 408, 748, 600 - 64, 900 - 64);
		// a tap on the handle says how to use it
		w.findViewById(R.id.viewResize).getLocationOnScreen(handle);
		touch(w, ACTION_DOWN, handle[0] + 4, handle[1] + 4);
		touch(w, ACTION_UP, handle[0] + 4, handle[1] + 4);
		// A tap on the handle, with no drag, shows the hold_and_move toast.
		assertEquals(AndroidHost.app().getString(R.string.hold_and_move), ShadowToast.getTextOfLatestToast());
		close(app);
	}
}

/*
 * Exercises MainActivity and EasyCapService as the user meets them. It covers launch with its
 * notification, ads and start-up prompts, taps, slides and pinches on the preview, preview
 * layouts, exit, the storage permission flow and VolumeView's volume slide. Dialogs are found by
 * message text among those still showing and answered by clicking their buttons. Touches are built
 * as finger MotionEvents on a shared event clock and sent to volume_view, which lies over the
 * preview, so one gesture can reach volume, tap and zoom handling. The looper is idled after each
 * step so posted work runs before the checks.
 */
package com.gallalio.android.easycaprecorder;

import static android.content.DialogInterface.*;
import static android.content.pm.PackageManager.*;
import static android.media.AudioManager.STREAM_MUSIC;
import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.*;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static org.junit.Assert.*;
import static host.AndroidHost.app;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.clans.fab.FloatingActionMenu;
import com.gallalio.android.VolumeView.VolumeView;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import host.AndroidHost;
import host.AndroidHost.App;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Down time of the current gesture and time of the last event, kept by ev across calls.
	 */
	private long down, time;

	@Test
	public void launchStartsServiceAdsAndPrompts() throws Exception {
		AndroidHost.setUp();
		final long t0 = SystemClock.uptimeMillis();
		final App app = AndroidHost.launch();
		final MainActivity a = app.main();
		// The service runs in the foreground with a notification titled with the app's name and
		// the text Running.
		Notification n = shadowOf(app.service()).getLastForegroundNotification();
		assertEquals("EasyCap Recorder", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Running", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(a.getString(R.string.uvc_device_prompt), ((TextView) a.findViewById(R.id.textViewUVCPromptInfo)).getText().toString());
		assertTrue(((ViewGroup) a.findViewById(R.id.adcontainer)).getChildAt(0) instanceof AdView);
		// Only 20 s are run, so the next scheduled task is the retry of the failed interstitial,
		// expected 45 s after launch.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20)); // the failed interstitial is retried at 45 s
		assertEquals(t0 + 45_000, shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis());

		// Neutral dismisses the warning and records that in preferences.
		click(dialog(R.string.remove_device_warning), BUTTON_NEUTRAL);
		assertTrue(prefs().getBoolean("remove_device_warning_shown", false));
		// Positive asks for POST_NOTIFICATIONS with request code 302.
		click(dialog(R.string.notification_permission_prompt), BUTTON_POSITIVE);
		final ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
		assertEquals(302, r.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, r.requestedPermissions);
		final ShadowApplication host = shadowOf(app());
		host.clearStartedServices();
		// A denial leaves the service running.
		a.onRequestPermissionsResult(302, r.requestedPermissions, new int[] {PERMISSION_DENIED});
		assertNull(host.getNextStoppedService());
		// A grant restarts the service: it is stopped and started again, and unbound and bound
		// again, leaving one connection.
		a.onRequestPermissionsResult(302, r.requestedPermissions, new int[] {PERMISSION_GRANTED});
		assertIsService(host.getNextStoppedService());
		assertIsService(host.getNextStartedService());
		assertEquals(1, host.getBoundServiceConnections().size()); // unbound, then bound again

		// With a device open, the notification offers Record and Snapshot actions.
		AndroidHost.plugInCaptureStick();
		AndroidHost.run(300);
		n = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Record", n.actions[0].title.toString());
		assertEquals("Snapshot", n.actions[1].title.toString());
		app.close();
	}

	@Test
	public void startPromptsGoOnlyWhenDismissed() throws Exception {
		AndroidHost.setUp();
		App app = AndroidHost.launch();
		// Negative only closes the notification prompt, and the remove-device warning is never
		// answered in this launch.
		click(dialog(R.string.notification_permission_prompt), BUTTON_NEGATIVE);
		app.close();
		int seen = shown();
		app = AndroidHost.launch();
		// Both prompts show again on the next launch.
		assertEquals(seen + 2, shown()); // both again
		click(dialog(R.string.remove_device_warning), BUTTON_NEUTRAL);
		// Neutral on both marks them done, so the third launch shows no dialog.
		click(dialog(R.string.notification_permission_prompt), BUTTON_NEUTRAL);
		app.close();
		seen = shown();
		app = AndroidHost.launch();
		assertEquals(seen, shown());
		app.close();
	}

	@Test
	public void previewTapsZoomAndVolume() throws Exception {
		AndroidHost.setUp();
		App app = launchWithDevice();
		final MainActivity a = app.main();
		final FloatingActionMenu fab = a.findViewById(R.id.fab);
		// A tap hides the menu button, turns on full screen and shows the pinch_to_zoom hint.
		tap(a, 100, 100);
		assertTrue(fab.isMenuButtonHidden());
		assertNotEquals(0, a.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
		assertEquals(a.getString(R.string.pinch_to_zoom), ShadowToast.getTextOfLatestToast());
		touch(a, ACTION_DOWN, 100, 100);
		// The finger moves 12 px between down and up, so the gesture is not a tap and nothing
		// toggles.
		touch(a, ACTION_UP, 100, 112); // moved: no tap
		assertTrue(fab.isMenuButtonHidden());
		tap(a, 100, 100);
		// A second tap brings back the menu button and leaves full screen.
		assertFalse(fab.isMenuButtonHidden());
		assertEquals(0, a.getWindow().getAttributes().flags & FLAG_FULLSCREEN);

		final int before = volume();
		// A slide up by a quarter of the display height: with 15 volume steps that is 3.75,
		// truncated to 3.
		final float y = 300 - a.getResources().getDisplayMetrics().heightPixels / 4f;
		touch(a, ACTION_DOWN, 100, 300);
		touch(a, ACTION_MOVE, 100, y);
		assertEquals(before + 3, volume());
		// The volume overlay shows while the finger is down and hides once it lifts.
		assertEquals(View.VISIBLE, a.findViewById(R.id.volume).getVisibility());
		touch(a, ACTION_UP, 100, y);
		assertEquals(View.GONE, a.findViewById(R.id.volume).getVisibility());

		// The preview starts 320 px wide, the width of the 320x470 screen.
		assertEquals(320, preview(a).getWidth());
		pinch(a);
		final int zoomed = preview(a).getWidth();
		assertTrue(zoomed > 320);
		// A new launch must restore the zoomed width.
		app.close(); // pauses: the zoom is saved
		app = launchWithDevice();
		assertEquals(zoomed, preview(app.main()).getWidth());
		app.close();
	}

	@Test
	public void previewSettingsCardboardAndAspectRatio() throws Exception {
		AndroidHost.setUp();
		// Cardboard view on, with aspect ratio setting "1".
		prefs().edit().putBoolean("enable_cardboard_view", true).putString("video_aspect_ratio", "1").commit();
		App app = launchWithDevice();
		// The cardboard preview is a DualTextureView and forces sensor landscape.
		assertTrue(preview(app.main()) instanceof DualTextureView);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.main().getRequestedOrientation());
		for (int id : new int[] {R.id.uvcCameraTextureViewL, R.id.uvcCameraTextureViewR}) {
			assertTrue(app.main().findViewById(id).isShown());
			assertEquals(90, app.main().findViewById(id).getHeight(), 1); // 160 wide at 16:9
		}
		app.close();
		// "fit inside (frame ratio)": the 720x576 frame fills the 320x470 screen's height
		prefs().edit().putBoolean("enable_cardboard_view", false).putString("video_aspect_ratio", "4").commit();
		app = launchWithDevice();
		// 470 × 720 / 576 = 587.5, so the preview is 587 px wide, wider than the 320 px screen.
		assertEquals(470, preview(app.main()).getHeight());
		assertEquals(587, preview(app.main()).getWidth());
		app.close();
	}

	/** While audio plays the volume view must leave ACTION_DOWN to the zoom view, so a pan starts under the finger. */
	@Test
	public void panOnZoomedPreviewFollowsTheFinger() throws Exception {
		AndroidHost.setUp();
		final App app = launchWithDevice();
		final MainActivity a = app.main();
		try {
			pinch(a);
			// The translation after the pinch is the base, and a 25 px drag must add 25 to it,
			// within half a pixel.
			final float x = preview(a).getTranslationX();
			touch(a, ACTION_DOWN, 100, 100);
			touch(a, ACTION_MOVE, 125, 100);
			touch(a, ACTION_UP, 125, 100);
			assertEquals(x + 25, preview(a).getTranslationX(), 0.5);
		} finally {
			app.close();
		}
	}

	@Test
	public void exitAsksThenStopsOrKeepsTheService() throws Exception {
		AndroidHost.setUp();
		App app = AndroidHost.launch();
		MainActivity a = app.main();
		SettingsJobsTest.clickMenu(a, R.id.item_exit);
		// Negative keeps the activity open.
		click(dialog(R.string.exit_prompt), BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		SettingsJobsTest.clickMenu(a, R.id.item_exit);
		// Positive finishes it, and once the app closes the service is stopped.
		click(dialog(R.string.exit_prompt), BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		app.close();
		assertIsService(shadowOf(app()).getNextStoppedService());

		app = launchWithDevice();
		a = app.main();
		SettingsJobsTest.clickMenu(a, R.id.item_adjust); // back closes the picture panel first
		assertEquals(View.VISIBLE, a.findViewById(R.id.cameraControl).getVisibility());
		a.onBackPressed();
		assertEquals(View.GONE, a.findViewById(R.id.cameraControl).getVisibility());
		a.onBackPressed();
		// Neutral finishes the activity but leaves the service running.
		click(dialog(R.string.exit_prompt), BUTTON_NEUTRAL);
		assertTrue(a.isFinishing());
		app.close();
		assertNull(shadowOf(app()).getNextStoppedService());
	}

	@Test
	public void storagePermissionIsAskedRetriedOrSentToSettings() throws Exception {
		AndroidHost.setUp();
		final App app = AndroidHost.launch();
		final MainActivity a = app.main();
		final String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		final int[] denied = {PERMISSION_DENIED};
		// Status 31 makes the activity ask for WRITE_EXTERNAL_STORAGE with request code 200.
		status(a, 31);
		ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
		assertEquals(200, r.requestCode);
		assertArrayEquals(storage, r.requestedPermissions);

		a.onRequestPermissionsResult(200, storage, denied);
		// After a denial, the prompt's positive button makes a new request.
		click(dialog(R.string.write_storage_permission_prompt), BUTTON_POSITIVE); // retry
		assertNotSame(r, r = shadowOf(a).getLastRequestedPermission());
		assertEquals(200, r.requestCode);
		a.onRequestPermissionsResult(200, storage, denied);
		click(dialog(R.string.write_storage_permission_prompt), BUTTON_NEGATIVE);
		// Negative makes no new request and keeps the service.
		assertSame(r, shadowOf(a).getLastRequestedPermission());
		assertNull(shadowOf(app()).getNextStoppedService());
		a.onRequestPermissionsResult(200, storage, denied);
		click(dialog(R.string.write_storage_permission_prompt), BUTTON_NEUTRAL); // settings
		// Neutral stops the service and opens SettingsActivity for a result with request code 0.
		assertIsService(shadowOf(app()).getNextStoppedService());
		ShadowActivity.IntentForResult settings;
		// Skips started activities that have no component, so only the explicit settings intent is
		// checked.
		do settings = shadowOf(a).getNextStartedActivityForResult(); while (settings.intent.getComponent() == null);
		assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
		assertEquals(0, settings.requestCode);

		final int seen = shown(); // granted: no prompt, then not asked
		a.onRequestPermissionsResult(200, storage, new int[] {PERMISSION_GRANTED});
		assertEquals(seen, shown());
		// Once the permission is held, status 31 makes no new request.
		shadowOf(app()).grantPermissions(storage);
		status(a, 31);
		assertSame(r, shadowOf(a).getLastRequestedPermission());
		app.close();
	}

	/** Shared storage not mounted: the service stops early at create, and is still destroyed cleanly. */
	@Test
	public void serviceMadeWithoutStorageIsDestroyedCleanly() {
		// Built directly through Robolectric without AndroidHost.setUp; create followed by destroy
		// must not throw.
		Robolectric.buildService(EasyCapService.class).create().destroy();
	}

	@Test
	public void volumeSlideSignFractionBandsAndLimits() {
		AndroidHost.setUp();
		final VolumeView v = new VolumeView(app(), null);
		final float h = v.getResources().getDisplayMetrics().heightPixels;
		// Starts from volume 0 of 15.
		audio().setStreamVolume(STREAM_MUSIC, 0, 0);
		slide(v, -h / 4); // up: +15/4, truncated
		assertEquals(3, volume());
		assertEquals(R.drawable.video_volume_bg_30, icon(v));
		slide(v, h / 10); // down: -1.5 truncated
		assertEquals(2, volume());
		// The move goes 100 px sideways and only 50 px up, more sideways than vertical.
		v.handleTouch(ev(ACTION_DOWN, 100, 300));
		v.handleTouch(ev(ACTION_MOVE, 200, 250)); // sideways: no slide
		assertEquals(View.GONE, v.findViewById(R.id.volume).getVisibility());
		v.handleTouch(ev(ACTION_UP, 200, 250));
		assertEquals(2, volume());
		// A full display height up would add 15, so the volume stops at the maximum of 15.
		slide(v, -h);
		assertEquals(15, volume());
		assertEquals(R.drawable.video_volume_bg, icon(v));
		// Half a height down is −7.5, truncated to −7, which leaves 8.
		slide(v, h / 2);
		assertEquals(8, volume());
		assertEquals(R.drawable.video_volume_bg_60, icon(v));
		// A full height down from 8 stops at 0.
		slide(v, h);
		assertEquals(0, volume());
		assertEquals(R.drawable.video_volume_bg_0, icon(v));
	}

	/** Each slide starts from the volume when it begins, not when the view was made. */
	@Test
	public void firstSlideStartsFromTheCurrentVolume() {
		AndroidHost.setUp();
		// Volume is 2 when the view is made and 10 before the slide. A quarter-height slide adds
		// 3, and the result is 13 only if the start is read when the finger goes down.
		audio().setStreamVolume(STREAM_MUSIC, 2, 0);
		final VolumeView v = new VolumeView(app(), null);
		audio().setStreamVolume(STREAM_MUSIC, 10, 0);
		slide(v, -v.getResources().getDisplayMetrics().heightPixels / 4f);
		assertEquals(13, volume());
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	private static AudioManager audio() {
		return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
	}

	private static int volume() {
		return audio().getStreamVolume(STREAM_MUSIC);
	}

	/**
	 * Plugs the capture stick in before launch. Unless audio input is turned off, it then waits up
	 * to 60 × 50 ms for audio to start playing.
	 */
	private static App launchWithDevice() throws InterruptedException {
		AndroidHost.plugInCaptureStick();
		final App app = AndroidHost.launch();
		AndroidHost.run(300);
		for (int i = 0; i < 60 && !app.service().isAudioPlaying() && prefs().getBoolean("enable_audio_input", true); i++)
			AndroidHost.run(50);
		return app;
	}

	private static View preview(MainActivity a) {
		// The preview is the first child of previewViewContainer; which view class it is depends
		// on the settings.
		return ((ViewGroup) a.findViewById(R.id.previewViewContainer)).getChildAt(0);
	}

	private static void assertIsService(Intent intent) {
		assertEquals(EasyCapService.class.getName(), intent.getComponent().getClassName());
	}

	/**
	 * Returns the last shown dialog that is still showing with this message, and fails, naming the
	 * message, when there is none.
	 */
	private static AlertDialog dialog(int message) {
		final String text = app().getString(message);
		AlertDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				found = (AlertDialog) d;
		assertNotNull(text, found);
		return found;
	}

	/**
	 * Counts every dialog shown so far, open or closed, so a rise means new dialogs appeared.
	 */
	private static int shown() {
		return ShadowDialog.getShownDialogs().size();
	}

	private static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		AndroidHost.idle();
	}

	private static void status(MainActivity a, int status) {
		// Sends a status as a local broadcast under the same action and extra name the status
		// receiver in DeviceJobsTest listens for.
		LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(a.getPackageName()).putExtra(
				"com.gallalio.android.easycaprecorder_com.gallalio.android.easycaprecorder_EasyCapService_brd_status", status));
		AndroidHost.idle();
	}


	private MotionEvent ev(int action, float... xy) {
		final int n = xy.length / 2;
		final PointerProperties[] props = new PointerProperties[n];
		final PointerCoords[] coords = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new PointerProperties();
			props[i].id = i;
			props[i].toolType = TOOL_TYPE_FINGER;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// ACTION_DOWN starts a new gesture at the current uptime. Each later event comes 20 ms
		// after the previous one and shares that down time.
		time = action == ACTION_DOWN ? down = SystemClock.uptimeMillis() : time + 20;
		return obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void touch(MainActivity a, int action, float... xy) {
		// Events go to volume_view, the view that takes touches over the preview.
		a.findViewById(R.id.volume_view).dispatchTouchEvent(ev(action, xy));
		AndroidHost.idle();
	}

	private void tap(MainActivity a, float x, float y) {
		touch(a, ACTION_DOWN, x, y);
		touch(a, ACTION_UP, x, y);
	}

	/** Two fingers spread from 200 to 300 px apart; the first one goes 50 px left. */
	private void pinch(MainActivity a) {
		// The fingers start at 60 and 260, 200 px apart. Ten moves of 5 px each way end them at 10
		// and 310, 300 px apart.
		touch(a, ACTION_DOWN, 60, 200);
		touch(a, ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 60, 200, 260, 200);
		for (int i = 1; i <= 10; i++) touch(a, ACTION_MOVE, 60 - 5 * i, 200, 260 + 5 * i, 200);
		touch(a, ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, 10, 200, 310, 200);
		touch(a, ACTION_UP, 10, 200);
	}

	private void slide(VolumeView v, float dy) {
		v.handleTouch(ev(ACTION_DOWN, 100, 300));
		v.handleTouch(ev(ACTION_MOVE, 100, 300 + dy));
		// The overlay must show during the slide and hide after the finger lifts.
		assertEquals(View.VISIBLE, v.findViewById(R.id.volume).getVisibility());
		v.handleTouch(ev(ACTION_UP, 100, 300 + dy));
		assertEquals(View.GONE, v.findViewById(R.id.volume).getVisibility());
	}

	private static int icon(VolumeView v) {
		// The icon is identified by the drawable resource it was created from.
		return shadowOf(((ImageView) v.findViewById(R.id.image_center_bg)).getDrawable()).getCreatedFromResId();
	}
}

/*
 * Drives the capture device's jobs end to end through MainActivity and EasyCapService under
 * Robolectric: plug-in and unplug, the USB permission round trip, the device chooser, device info,
 * input settings, picture adjustments and reopening. Fake devices come from AndroidHost. The
 * user's answer to a permission request is played by firing the app's own permission
 * PendingIntent. Per-device settings are read back from default preferences, keyed by the device's
 * vendor and product ids in hex. The service's status broadcasts are recorded to check the order
 * of events.
 */
package com.gallalio.android.easycaprecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallalio.android.EasyCap.EasyCap;
import com.gallalio.android.usb.USBMonitor;

import host.AndroidHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The USB capture device's jobs, driven through MainActivity and EasyCapService as they run. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
	/**
	 * Prefix of the service's preference keys and of the extra names on its broadcasts.
	 */
	private static final String P = "com.gallalio.android.easycaprecorder_com.gallalio.android.easycaprecorder_EasyCapService_";

	private static Context ctx() {
		return AndroidHost.app();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(ctx());
	}

	/**
	 * The device path is built from the two ids, so each vendor and product pair gets its own
	 * path.
	 */
	private static UsbDevice dev(int vid, int pid, int cls, String product) {
		return AndroidHost.device("/dev/bus/usb/" + vid + "/" + pid, vid, pid, cls, product);
	}

	/** The service's status broadcasts, in order. */
	private static List<Integer> statuses() {
		// Collects the status extra, or −1 when it is absent, from each local broadcast whose
		// action is the package name. It must be registered before the events it should see.
		final List<Integer> list = new ArrayList<>();
		LocalBroadcastManager.getInstance(ctx()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				list.add(i.getIntExtra(P + "brd_status", -1));
			}
		}, new IntentFilter(ctx().getPackageName()));
		return list;
	}

	/** The permission request the app made (null when none). */
	private static PendingIntent permissionRequest() {
		final String pkg = ctx().getPackageName();
		// FLAG_NO_CREATE only looks up a matching PendingIntent, so this returns the app's
		// outstanding USB permission request or null and never makes a new one.
		return PendingIntent.getBroadcast(ctx(), 0, new Intent(pkg + ".USB_PERMISSION").setPackage(pkg),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
	}

	/** Plays the user allowing the device the app asked for. */
	private static void allow(UsbDevice d) throws Exception {
		final PendingIntent pi = permissionRequest();
		assertNotNull("permission asked", pi);
		// Grants the device in the shadow UsbManager first, so the app finds the permission when
		// the reply arrives.
		shadowOf((UsbManager) ctx().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(d, true);
		// Sends the reply as UsbManager would, with the device and EXTRA_PERMISSION_GRANTED set to
		// true.
		pi.send(ctx(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, d).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		AndroidHost.idle();
	}


	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void plugInAsksPermissionPreviewsWithSavedSettingsAndUnplugStops() throws Exception {
		AndroidHost.setUp();
		// Saved settings for vendor 7025 and product 12290, whose hex forms 1B71 and 3002 make up
		// the key; the global deinterlace setting is set as well.
		prefs().edit().putString(P + "easycap_settings", "{\"1B71-3002\":{\"standard\":5,\"input\":4,\"deinterlace\":2}}")
				.putString("easycap_deinterlace", "2").commit();
		// Registered before launch, so every status from the start is recorded.
		final List<Integer> st = statuses();
		final AndroidHost.App app = AndroidHost.launch();
		final MainActivity m = app.main();
		final UsbDevice d = dev(7025, 12290, 0, "USB 2.0 Video Capture");
		// Plugged in without permission, so no device is open until allow answers the request.
		AndroidHost.plugIn(d, false);
		assertNull(app.service().getEasyCap());
		allow(d);
		final EasyCap ec = app.service().getEasyCap();
		assertEquals(d, ec.getDevice());
		// The opened device takes standard 5, input 4 and deinterlace 2 from the saved entry, and
		// the service reports 480-line frames.
		assertEquals(Arrays.asList(5, 4, 2), Arrays.asList(ec.getStandard(), ec.getInputIndex(), ec.getDeinterlaceType()));
		assertEquals(480, app.service().getFrameHeight());
		// 15 is the last status expected once the device is open.
		assertEquals(15, (int) st.get(st.size() - 1));
		assertTrue(m.findViewById(R.id.floating_action_record).isEnabled());
		assertTrue(m.findViewById(R.id.floating_action_snapshot).isEnabled());
		assertEquals(View.GONE, m.findViewById(R.id.textViewUVCPrompt).getVisibility());
		// the preview view takes the frame's shape (720x480)
		final View preview = ((ViewGroup) m.findViewById(R.id.previewViewContainer)).getChildAt(0);
		// 720x480 frames give a width over height of 1.5.
		assertEquals(1.5, preview.getWidth() / (double) preview.getHeight(), 0.01);

		// Clears the list so only the unplug's statuses are checked.
		st.clear();
		AndroidHost.unplug(d);
		// The unplug must broadcast both 16 and 17, in any order and among any others.
		assertTrue(st.toString(), st.containsAll(Arrays.asList(16, 17)));
		assertNull(app.service().getEasyCap());
		assertEquals("USB device detached\nUSB 2.0 Video Capture", ShadowToast.getTextOfLatestToast());
		assertFalse(m.findViewById(R.id.floating_action_record).isEnabled());
		assertFalse(m.findViewById(R.id.floating_action_snapshot).isEnabled());
		assertEquals(View.VISIBLE, m.findViewById(R.id.textViewUVCPrompt).getVisibility());
		// Without exit_after_disconnect the screen stays open on unplug;
		// exitAfterDisconnectClosesTheScreen covers the other case.
		assertFalse(m.isFinishing());
		app.close();
	}

	@Test
	public void promptCountsDevicesWithoutPermissionAndUvcDeviceIsNotSupported() throws Exception {
		AndroidHost.setUp();
		final AndroidHost.App app = AndroidHost.launch();
		final MainActivity m = app.main();
		final TextView prompt = m.findViewById(R.id.textViewUVCPromptInfo);
		assertEquals(m.getString(R.string.uvc_device_prompt), prompt.getText().toString());
		// A product name of a single space counts as no name.
		final UsbDevice a = dev(7025, 12290, 0, " ");
		AndroidHost.plugIn(a, false);
		// no product name: the device is named by its ids
		assertEquals("USB device attached\nUSB\\VID_1B71&PID_3002", ShadowToast.getTextOfLatestToast());
		assertEquals(m.getString(R.string.device_connection_prompt_0), prompt.getText().toString());
		// A second device, this one already permitted, switches the prompt to the counted form
		// with 2 and 1.
		AndroidHost.plugIn(dev(1505, 1032, 0, "B"), true);
		assertEquals(m.getString(R.string.device_connection_prompt_1, 2, 1), prompt.getText().toString());
		// Class 14 is USB video. Such a device is refused with a dialog and leaves the counts
		// unchanged.
		AndroidHost.plugIn(dev(0x046D, 0x0825, 14, "Webcam"), true);
		assertEquals(m.getString(R.string.uvc_device_no_support_prompt), shadowOf(dialog()).getMessage().toString());
		assertEquals(m.getString(R.string.device_connection_prompt_1, 2, 1), prompt.getText().toString());
		AndroidHost.unplug(a);
		// With the unpermitted device gone, the prompt takes the single-count form with 1.
		assertEquals(m.getString(R.string.device_connection_prompt_2, 1), prompt.getText().toString());
		app.close();
	}

	@Test
	public void deviceChooserListsNonUvcDevicesAndAsksPermissionForThePickedOne() throws Exception {
		AndroidHost.setUp();
		final AndroidHost.App app = AndroidHost.launch();
		final MainActivity m = app.main();
		final UsbDevice a = dev(7025, 12290, 0, "EasyCap A");
		AndroidHost.plugIn(a, false);
		// Class 14 makes this stick a UVC one, and the chooser leaves it out. Of the three
		// devices, only EasyCap A is expected in the list.
		AndroidHost.plugIn(dev(1505, 1032, 14, "UVC stick"), false);
		AndroidHost.plugIn(dev(0x1234, 0x5678, 0, "Other"), true);
		SettingsJobsTest.clickMenu(m, R.id.item_usb_device);
		assertEquals(1, dialog().getListView().getAdapter().getCount());
		dialog().cancel();
		AndroidHost.idle();

		// a tap on the preview with no device open opens it too
		final View preview = m.findViewById(R.id.volume_view);
		final long t = SystemClock.uptimeMillis();
		// A tap on volume_view, which covers the preview, opens the chooser when no device is
		// open.
		preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		AndroidHost.idle();
		final AlertDialog chooser = dialog();
		assertTrue(chooser.isShowing());
		final ListView list = chooser.getListView();
		assertEquals("EasyCap A", text(list.getAdapter().getView(0, null, list), android.R.id.text1));
		// Cancels the request made at plug-in, so the check in allow below passes only if picking
		// the item makes a new one.
		permissionRequest().cancel();
		// Picking the first row closes the chooser and asks permission for that device.
		list.performItemClick(null, 0, 0);
		AndroidHost.idle();
		assertFalse(chooser.isShowing());
		allow(a);
		assertEquals(a, app.service().getEasyCap().getDevice());
		app.close();
	}

	@Test
	public void deviceInfoShowsTheOpenDevice() throws Exception {
		AndroidHost.setUp();
		final AndroidHost.App app = AndroidHost.launch();
		AndroidHost.plugIn(dev(7025, 12290, 0, "USB 2.0 Video Capture"), true);
		SettingsJobsTest.clickMenu(app.main(), R.id.item_device_infos);
		final View info = dialog().getWindow().getDecorView();
		assertEquals("USB 2.0 Video Capture", text(info, R.id.textViewProduct));
		// These values come from the fake device AndroidHost builds for these ids.
		assertEquals("Capture Co.", text(info, R.id.textViewManufacturer));
		assertEquals("2.0", text(info, R.id.textViewUsbVer));
		assertEquals("480Mbps", text(info, R.id.textViewUsbSpeed));
		assertEquals("VID_1B71&PID_3002", text(info, R.id.textViewUsbId));
		assertEquals("SN12290", text(info, R.id.textViewSerial));
		app.close();
	}

	/** Opens the input settings and selects standard, input and deinterlace. */
	private static AlertDialog inputSettings(MainActivity m, int std, int in, int de) throws Exception {
		// Selections are made before OK or Cancel, so tests can check what takes effect at once
		// and what is undone.
		SettingsJobsTest.clickMenu(m, R.id.item_input);
		final AlertDialog d = dialog();
		((Spinner) d.findViewById(R.id.sp_standard)).setSelection(std);
		((Spinner) d.findViewById(R.id.sp_input)).setSelection(in);
		((Spinner) d.findViewById(R.id.sp_deinterlace)).setSelection(de);
		AndroidHost.idle();
		return d;
	}

	@Test
	public void inputSettingsOkSavesAndRestartsOnNewStandardCancelRestores() throws Exception {
		AndroidHost.setUp();
		final AndroidHost.App app = AndroidHost.launch();
		final MainActivity m = app.main();
		AndroidHost.plugIn(dev(7025, 12290, 0, "USB 2.0 Video Capture"), true);
		final EasyCap first = app.service().getEasyCap();

		AlertDialog d = inputSettings(m, 5, 4, 2);
		// The input selection reaches the open device before any button is pressed.
		assertEquals(4, first.getInputIndex());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AndroidHost.idle();
		// Cancel puts back the values the device had before: standard 0, input 0, deinterlace 1.
		assertEquals(Arrays.asList(0, 0, 1), Arrays.asList(first.getStandard(), first.getInputIndex(), first.getDeinterlaceType()));

		inputSettings(m, 0, 2, 0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle();
		// OK with the standard unchanged keeps the same EasyCap, so the device is not restarted.
		assertSame(first, app.service().getEasyCap());

		final List<Integer> st = statuses();
		// A new standard with OK saves the per-device entry and the global deinterlace, then
		// replaces the EasyCap.
		inputSettings(m, 5, 4, 2).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle();
		final JSONObject saved = new JSONObject(prefs().getString(P + "easycap_settings", "")).getJSONObject("1B71-3002");
		assertEquals(Arrays.asList(5, 4, 2), Arrays.asList(saved.getInt("standard"), saved.getInt("input"), saved.getInt("deinterlace")));
		assertEquals("2", prefs().getString("easycap_deinterlace", null));
		final EasyCap ec = app.service().getEasyCap();
		assertNotSame(first, ec);
		assertEquals(Arrays.asList(5, 4, 2), Arrays.asList(ec.getStandard(), ec.getInputIndex(), ec.getDeinterlaceType()));
		assertEquals(480, app.service().getFrameHeight());
		// The restart's last two statuses are 16 then 15.
		assertEquals(Arrays.asList(16, 15), st.subList(st.size() - 2, st.size()));
		app.close();
	}

	/** Drags the seek bar to a fraction of its width as a finger would. */
	private static void drag(SeekBar bar, float fraction) {
		final long t = SystemClock.uptimeMillis();
		// Touches the vertical middle at the given fraction of the width; down and up at one point
		// set the progress there.
		final float x = bar.getWidth() * fraction, y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		AndroidHost.idle();
	}

	@Test
	public void pictureAdjustmentsSetSavePerDeviceReapplyAndReset() throws Exception {
		AndroidHost.setUp();
		final AndroidHost.App app = AndroidHost.launch();
		final MainActivity m = app.main();
		final UsbDevice a = dev(7025, 12290, 0, "A");
		AndroidHost.plugIn(a, true);
		SettingsJobsTest.clickMenu(m, R.id.item_adjust);
		assertEquals(View.VISIBLE, m.findViewById(R.id.cameraControl).getVisibility());
		final SeekBar brightness = m.findViewById(R.id.seekBarBrightness);
		drag(brightness, 0.2f);
		final int value = brightness.getProgress();
		// 128 is the default brightness, so a different value shows the drag changed it.
		assertNotEquals(128, value);
		assertEquals(value, app.service().getEasyCap().getBrightness());
		// The value goes both to the open device and to the per-device camera settings.
		assertEquals(value, new JSONObject(prefs().getString(P + "camera_settings", "")).getJSONObject("1B71-3002").getInt("brightness"));

		AndroidHost.unplug(a);
		final UsbDevice b = dev(1505, 1032, 0, "B");
		AndroidHost.plugIn(b, true);
		// Another device starts at the default 128, not at the value saved for A.
		assertEquals(128, app.service().getEasyCap().getBrightness());
		AndroidHost.unplug(b);
		AndroidHost.plugIn(a, true);
		// Replugging A applies its saved brightness again, and the panel shows that value.
		assertEquals(value, app.service().getEasyCap().getBrightness());
		SettingsJobsTest.clickMenu(m, R.id.item_adjust);
		assertEquals(value, brightness.getProgress());

		// Reset returns both the device and the slider to 128.
		m.findViewById(R.id.buttonReset).performClick();
		AndroidHost.idle();
		assertEquals(128, app.service().getEasyCap().getBrightness());
		assertEquals(128, brightness.getProgress());
		app.close();
	}

	@Test
	public void openingAgainClosesThePreviousConnection() throws Exception {
		AndroidHost.setUp();
		final AndroidHost.App app = AndroidHost.launch();
		AndroidHost.plugInCaptureStick();
		final EasyCap ec = app.service().getEasyCap();
		final USBMonitor.UsbControlBlock first = ec.getUsbControlBlock();
		// Opening again with a fresh control block from the service must close the first one.
		ec.open(app.service().getUsbControlBlock(), 0, 0);
		// A closed control block reports file descriptor −1.
		assertEquals(-1, first.getFileDescriptor());
		assertNotSame(first, ec.getUsbControlBlock());
		app.close();
	}

	@Test
	public void exitAfterDisconnectClosesTheScreen() throws Exception {
		AndroidHost.setUp();
		// With this preference, an unplug finishes MainActivity.
		prefs().edit().putBoolean("exit_after_disconnect", true).commit();
		final AndroidHost.App app = AndroidHost.launch();
		final UsbDevice d = dev(7025, 12290, 0, "USB 2.0 Video Capture");
		AndroidHost.plugIn(d, true);
		assertFalse(app.main().isFinishing());
		AndroidHost.unplug(d);
		assertTrue(app.main().isFinishing());
		app.close();
	}
}

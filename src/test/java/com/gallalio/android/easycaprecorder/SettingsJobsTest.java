/*
 * Robolectric tests for the settings screen and how the main screen reaches it. Static helpers
 * build SettingsActivity and return its preference fragment, click list rows by preference key,
 * call a preference's change listener directly, click items in the main screen's popup menu
 * through the shadow window manager, and press the positive button of the latest dialog. Each test
 * calls AndroidHost.setUp itself and checks summaries, refused values, started intents and stored
 * preferences.
 */
package com.gallalio.android.easycaprecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gallalio.android.common.about.AboutActivity;

import host.AndroidHost;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	/**
	 * Store link that the get_pro row and the save_to_sdcard prompt are both expected to open.
	 */
	static final String PRO = "market://details?id=com.gallalio.android.easycaprecorderpro";

	/** Opens the main screen's "more" menu and clicks its item. */
	public static void clickMenu(Activity main, int id) {
		// The popup's list lives in its own window root, so every view the window manager holds is
		// searched.
		main.findViewById(R.id.floating_action_more).performClick();
		AndroidHost.idle();
		ShadowWindowManagerImpl wm = Shadow.extract(main.getSystemService(WindowManager.class));
		for (View root : wm.getViews()) {
			ListView list = find(root, ListView.class);
			// Uses the first ListView under each root and matches entries by menu item id.
			for (int i = 0; list != null && i < list.getCount(); i++)
				if (list.getItemAtPosition(i) instanceof MenuItem && ((MenuItem) list.getItemAtPosition(i)).getItemId() == id) {
					list.performItemClick(null, i, i);
					AndroidHost.idle();
					return;
				}
		}
		fail("no menu item");
	}

	/**
	 * Depth-first: returns v itself if it has the type, else the first match among its
	 * descendants, or null.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	static PreferenceFragment open(Intent intent) {
		// setup runs the activity through create, start and resume; the preference fragment sits
		// in android.R.id.content.
		Activity a = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		AndroidHost.idle();
		return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Clicks the preference's row in the settings list. */
	static void click(PreferenceFragment f, String key) {
		ListView list = f.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == f.findPreference(key)) list.performItemClick(null, i, i);
		AndroidHost.idle();
	}

	static boolean change(Preference p, String value) {
		// Calls the listener directly: true means the value is accepted; tests then read the
		// summary to see whether it changed.
		return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	static void clickYes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle();
	}

	@Test
	public void menuOpensSettingsAfterRestartPromptAndResultRebuildsPreview() throws Exception {
		AndroidHost.setUp();
		AndroidHost.plugInCaptureStick();
		AndroidHost.App app = AndroidHost.launch();
		AndroidHost.run(500);
		MainActivity main = app.main();
		// The service has a device open, so opening settings first needs its restart to be
		// confirmed.
		assertNotNull(app.service().getEasyCap());
		clickMenu(main, R.id.item_settings);
		assertEquals(main.getString(R.string.restart_service_prompt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Until the prompt is confirmed, no activity has been started.
		assertNull(shadowOf(main).peekNextStartedActivityForResult());
		clickYes();
		// Confirming stops the service, then starts settings for a result with request code 0.
		assertEquals(EasyCapService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(0, started.requestCode);

		// Toggles cardboard view; even a cancelled result must make the main screen rebuild its
		// preview as one DualTextureView.
		click(open(started.intent), "enable_cardboard_view");
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		FrameLayout container = main.findViewById(R.id.previewViewContainer);
		assertEquals(1, container.getChildCount());
		assertTrue(container.getChildAt(0) instanceof DualTextureView);
		app.close();
	}

	/** The host lists an HEVC encoder, and Robolectric can't refuse one: only acceptance can be driven. */
	@Test
	public void mp4FormatAcceptsListedHevcAndRefusesUnknownFormats() {
		AndroidHost.setUp();
		// With a null intent, the settings screen opens directly.
		Preference format = open(null).findPreference("mp4_format");
		assertEquals("AVC", format.getSummary());
		// "1" is accepted and shown as HEVC; "3" and "hevc" are refused and leave that summary in
		// place.
		assertTrue(change(format, "1"));
		assertFalse(change(format, "3"));
		assertFalse(change(format, "hevc"));
		assertEquals("HEVC", format.getSummary());
	}

	@Test
	public void bitrateRefusesNegativesAndNonNumbers() {
		AndroidHost.setUp();
		Preference bitrate = open(null).findPreference("bitrate");
		// Default is 10; refused values leave it, and an accepted "8" is shown as the parsed
		// number "8.0".
		assertEquals("10", bitrate.getSummary());
		for (String bad : new String[] { "-1", "NaN", "ten" })
			assertFalse(bad, change(bitrate, bad));
		assertEquals("10", bitrate.getSummary());
		assertTrue(change(bitrate, "8"));
		assertEquals("8.0", bitrate.getSummary());
	}

	@Test
	public void listSummariesFollowTheChoice() {
		AndroidHost.setUp();
		// Stored before opening, so the first summary must come from the saved value.
		PreferenceManager.getDefaultSharedPreferences(AndroidHost.app()).edit().putString("video_aspect_ratio", "2").commit();
		PreferenceFragment settings = open(null);
		Preference ratio = settings.findPreference("video_aspect_ratio"), deinterlace = settings.findPreference("easycap_deinterlace");
		assertEquals("4:3", ratio.getSummary());
		assertEquals("Blend", deinterlace.getSummary());
		// 5 gives 7:3 and 2 gives Skip; 6 and -1 are outside the lists and are refused.
		assertTrue(change(ratio, "5"));
		assertTrue(change(deinterlace, "2"));
		assertFalse(change(ratio, "6"));
		assertFalse(change(deinterlace, "-1"));
		assertEquals("7:3", ratio.getSummary());
		assertEquals("Skip", deinterlace.getSummary());
	}

	@Test
	public void folderPickerStoresTreeAndShowsItsPath() {
		AndroidHost.setUp();
		// Registers a primary volume rooted at external storage, so the tree URI's primary volume
		// resolves to a path.
		shadowOf(AndroidHost.app().getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume.Builder("emulated",
				Environment.getExternalStorageDirectory(), "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setPrimary(true).build());
		PreferenceFragment settings = open(null);
		click(settings, "sdcard_path");
		ShadowActivity.IntentForResult picker = shadowOf(settings.getActivity()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		assertEquals(0, picker.requestCode);
		String tree = "content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FCamera";
		shadowOf(settings.getActivity()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree)));
		assertEquals(tree, PreferenceManager.getDefaultSharedPreferences(AndroidHost.app()).getString("sdcard_path_uri", null));
		// The summary must resolve the tree's relative folder under that volume's directory.
		assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/Camera", settings.findPreference("sdcard_path").getSummary());
	}

	@Test
	public void storeLinksAndSdcardSwitchPrompt() {
		AndroidHost.setUp();
		PreferenceFragment settings = open(null);
		ShadowActivity screen = shadowOf(settings.getActivity());
		// Each store row starts a view intent for its own store link.
		click(settings, "get_pro");
		assertEquals(PRO, screen.getNextStartedActivity().getDataString());
		click(settings, "get_more_features");
		assertEquals("market://details?id=com.gallalio.android.usbcamera", screen.getNextStartedActivity().getDataString());
		// The switch stays off and its preference unset; a dialog prompts for the paid edition
		// instead.
		click(settings, "save_to_sdcard");
		assertEquals(settings.getString(R.string.get_pro_prompt2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(((SwitchPreference) settings.findPreference("save_to_sdcard")).isChecked());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(AndroidHost.app()).getBoolean("save_to_sdcard", false));
		// Accepting the prompt opens the same store link as get_pro.
		clickYes();
		assertEquals(PRO, screen.getNextStartedActivity().getDataString());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void aboutOpensFromSettingsWithAppDetailsAndItsButtonsWork() {
		AndroidHost.setUp();
		PreferenceFragment settings = open(null);
		click(settings, "app_about");
		Intent about = shadowOf(settings.getActivity()).getNextStartedActivity();
		AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals("EasyCap Recorder", text(screen, R.id.tv_app_name));
		assertNotNull(((TextView) screen.findViewById(R.id.tv_app_name)).getCompoundDrawables()[0]);
		assertEquals("Version 1.0", text(screen, R.id.tv_version));
		assertEquals("Thank you for using EasyCap Recorder!", text(screen, R.id.tv_app_title));
		// The year comes from the clock, so the expected text follows the date the test runs on.
		assertEquals("Copyright \u00a9 " + Calendar.getInstance().get(Calendar.YEAR), text(screen, R.id.tv_copyright));
		screen.findViewById(R.id.btn_market).performClick();
		assertEquals("market://details?id=com.gallalio.android.easycaprecorder", shadowOf(screen).getNextStartedActivity().getDataString());
		screen.findViewById(R.id.btn_website).performClick();
		assertEquals("http://www.app-homepage.example/", shadowOf(screen).getNextStartedActivity().getDataString());
		assertFalse(screen.isFinishing());
		// Close finishes the screen; it is rebuilt below because the donate button is tested on a
		// fresh instance.
		screen.findViewById(R.id.btn_close).performClick();
		assertTrue(screen.isFinishing());
		screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		screen.findViewById(R.id.btn_donate).performClick();
		assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().startsWith("https://www.paypal.com/"));
		// The donate button both opens its link and finishes the screen.
		assertTrue(screen.isFinishing());
	}
}

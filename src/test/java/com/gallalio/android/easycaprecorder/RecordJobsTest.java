/*
 * Robolectric tests that drive the recorder through an emulated host: each test sets preferences,
 * plugs in a capture stick, launches the app, clicks the record or snapshot buttons or fires
 * notification actions, and advances simulated time with AndroidHost.run. The saved result is then
 * found by parsing the latest toast and matching its name against MediaStore rows. The saved file
 * is checked by searching its raw bytes for expected frame or audio content, or by decoding it as
 * an image. setUp resets the host before each test, and tearDown closes whatever app the test left
 * in the shared field.
 */
package com.gallalio.android.easycaprecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import app.media.VideoEncoder;

import host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
	/**
	 * Captures the display name from the success toast; savedFile needs the whole toast text to
	 * match.
	 */
	private static final Pattern SAVED = Pattern.compile("Saved to \"DCIM/EasyCapRecorder/(.+)\"");
	/**
	 * Timestamp part of saved names, spliced into the name regexes passed to savedFile.
	 */
	private static final String TIME = "\\d{4}-\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d{4}";
	/**
	 * Set by launch; a test that closes the app itself also nulls this so tearDown does not close
	 * it twice.
	 */
	private AndroidHost.App app;

	@Before
	public void setUp() {
		AndroidHost.setUp();
	}

	@After
	public void tearDown() {
		// Null when the test never launched or already closed the app.
		if (app != null) app.close();
	}

	@Test
	public void recordSavesMp4WithDeviceNameVideoAndAudio() throws Exception {
		final AtomicReference<byte[]> played = new AtomicReference<>();
		// Keeps a copy of the most recent audio buffer played, so the test can look for it inside
		// the saved file.
		final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> played.set(bytes.clone());
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			// With this preference on, the expected file name gains the capture device's name
			// before ".mp4".
			launch("add_device_name_on_filename_2", true);
			final TextView elapsed = app.main().findViewById(R.id.textViewRecording);
			click(R.id.floating_action_record);
			assertTrue(app.service().isRecording());
			assertEquals(View.VISIBLE, elapsed.getVisibility());
			AndroidHost.run(1000);
			// Audio heard one second into recording must later be found in the mp4, which shows
			// live audio is written to the file.
			final byte[] playedWhileRecording = played.get();
			AndroidHost.run(1500);
			// The label reads "00:00:0N" with an optional " REC" suffix; the next check requires
			// the suffix exactly on even seconds, e.g. "00:00:02 REC" but plain "00:00:03".
			final Matcher time = Pattern.compile("00:00:0(\\d)( REC)?").matcher(elapsed.getText());
			assertTrue(elapsed.getText().toString(), time.matches());
			final int seconds = Integer.parseInt(time.group(1));
			assertTrue(seconds >= 1 && (seconds % 2 == 0) == (time.group(2) != null));

			// Stopping must add exactly one toast, the "Saved to" message that savedFile parses.
			final int toasts = ShadowToast.shownToastCount();
			notificationAction(0, "Stop");
			AndroidHost.run(1500);
			assertFalse(app.service().isRecording());
			assertEquals(View.GONE, elapsed.getVisibility());
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			final byte[] data = Files.readAllBytes(savedFile(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					"IPS_" + TIME + "\\.USB 2\\.0 Video Capture\\.mp4").toPath());
			// Two 90-byte runs of luma values, 180 then 162, across the white-to-yellow edge of
			// the picture; finding them proves frame data reached the file.
			final byte[] whiteThenYellow = new byte[180];
			Arrays.fill(whiteThenYellow, 0, 90, (byte) 180);
			Arrays.fill(whiteThenYellow, 90, 180, (byte) 162);
			assertTrue(indexOf(data, whiteThenYellow) >= 0);
			assertTrue(playedWhileRecording != null && indexOf(data, playedWhileRecording) >= 0);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	/** PAL: HEVC asked but no encoder takes 720x576, so AVC at the automatic bit rate; NTSC: HEVC, custom rate, U/V swapped. */
	@Test
	public void videoFormatFollowsSizeBitrateAndUvSettings() throws Exception {
		// Every format an encoder was configured with, in order; the last one belongs to the
		// latest recording.
		final List<MediaFormat> configured = new ArrayList<>();
		for (String mime : new String[] { MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC }) {
			// Pass-through encoders that copy input to output, registered for both AVC and HEVC
			// under the names used for 720x480; 622080 = 720*576*3/2, one PAL I420 frame.
			ShadowMediaCodec.addEncoder(VideoEncoder.findEncoderName(mime, 720, 480), new ShadowMediaCodec.CodecConfig(622080, 622080, new ShadowMediaCodec.CodecConfig.Codec() {
				@Override
				public void process(ByteBuffer in, ByteBuffer out) {
					out.put(in);
				}

				@Override
				public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
					configured.add(format);
				}
			}));
		}
		// "1" selects HEVC, and audio is off so the file holds only video frames.
		prefs("mp4_format", "1", "enable_audio_input", false);
		for (int ntsc = 0; ntsc < 2; ntsc++) {
			// Second pass: custom rate 4, U/V swap, and stored per-device settings with standard
			// 5, which the checks below expect to give 480 lines.
			if (ntsc == 1) prefs("custom_bitrate", true, "bitrate", "4", "hw_uv_reversed", true,
					"com.gallalio.android.easycaprecorder_com.gallalio.android.easycaprecorder_EasyCapService_easycap_settings",
					"{\"1B71-3002\":{\"standard\":5,\"input\":0,\"deinterlace\":1}}");
			launch();
			assertFalse(app.service().isAudioPlaying());
			click(R.id.floating_action_record);
			// Records for 600 ms, stops, then runs one more second so the file is finished before
			// it is read.
			AndroidHost.run(600);
			click(R.id.floating_action_record);
			AndroidHost.run(1000);
			// Closed here so the next pass can launch afresh.
			app.close();
			app = null;

			// One I420 frame is a full luma plane plus two quarter-size chroma planes: 518400
			// bytes for 720x480, 622080 for 720x576.
			final int height = ntsc == 1 ? 480 : 576, frameSize = 720 * height * 3 / 2;
			final MediaFormat format = configured.get(configured.size() - 1);
			assertEquals(ntsc == 1 ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC, format.getString(MediaFormat.KEY_MIME));
			assertEquals(height, format.getInteger(MediaFormat.KEY_HEIGHT));
			// The automatic rate is 720*576*15/2 = 3110400; the custom value 4 becomes
			// 4*1024*1024.
			assertEquals(ntsc == 1 ? 4 * 1024 * 1024 : 720 * 576 * 15 / 2, format.getInteger(MediaFormat.KEY_BIT_RATE));
			// only whole I420 frames (no audio track); the first chroma plane under yellow is U (44), or V (142) swapped
			final byte[] data = Files.readAllBytes(savedFile(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "IPS_" + TIME + "\\.mp4").toPath());
			// With the pass-through codec and no audio, the file is exactly a sequence of whole
			// frames.
			assertTrue(data.length >= frameSize && data.length % frameSize == 0);
			int x = 0;
			while (data[x] != (byte) 162 || data[x + 1] != (byte) 162 || x % 2 != 0) x++;
			// The chroma sample under that column in the first chroma plane, e.g. x = 400 reads
			// offset 720*height + 200.
			assertEquals(ntsc == 1 ? 142 : 44, data[720 * height + x / 2] & 0xff);
		}
	}

	@Test
	public void startThatFailsToastsErrorAndKeepsNoFile() throws Exception {
		// a file where the folder should be: MediaStore can't create the video, nor the picture
		final File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/EasyCapRecorder");
		// Creates DCIM so that createNewFile leaves a plain file at the folder's path.
		folder.getParentFile().mkdirs();
		assertTrue(folder.createNewFile());
		launch();
		click(R.id.floating_action_record);
		AndroidHost.run(300);
		// A failed start must toast the error, leave the service idle, hide the timer, keep the
		// button usable and insert no video row.
		assertEquals(app.main().getString(R.string.record_error), ShadowToast.getTextOfLatestToast());
		assertFalse(app.service().isRecording());
		assertEquals(View.GONE, app.main().findViewById(R.id.textViewRecording).getVisibility());
		assertTrue(app.main().findViewById(R.id.floating_action_record).isEnabled());
		assertEquals(0, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).size());

		// The same blocked folder makes the snapshot fail with its own error text.
		click(R.id.floating_action_snapshot);
		AndroidHost.run(300);
		assertEquals(app.main().getString(R.string.snapshot_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void snapshotSavesNextFrameAsJpegAlsoWhileRecording() throws Exception {
		launch();
		click(R.id.floating_action_snapshot);
		AndroidHost.run(1000);
		// Snapshot taken while idle: the next frame is saved as a JPEG whose name starts with
		// IPC_.
		final File first = savedFile(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IPC_" + TIME + "\\.jpg");
		assertJpeg(first);

		click(R.id.floating_action_record);
		AndroidHost.run(300);
		// Action 1 of the recording notification takes a snapshot while video is being recorded.
		notificationAction(1, "Snapshot");
		AndroidHost.run(1000);
		final File second = savedFile(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IPC_" + TIME + "\\.jpg");
		// The second snapshot must get its own MediaStore row and file, not reuse the first.
		assertNotEquals(first, second);
		assertJpeg(second);
		// Stops recording so the test ends with the service idle.
		click(R.id.floating_action_record);
		AndroidHost.run(1000);
	}

	@Test
	public void formatDuration() {
		// The argument is in seconds: 3599 is 59 min 59 s, 7259 is 2 h 0 min 59 s.
		assertEquals("00:00:00", EasyCapService.formatDuration(0));
		assertEquals("00:59:59", EasyCapService.formatDuration(3599));
		assertEquals("01:00:00", EasyCapService.formatDuration(3600));
		assertEquals("02:00:59", EasyCapService.formatDuration(7259));
		assertEquals("01:01:00", EasyCapService.formatDuration(3660));
		assertEquals("10:20:30", EasyCapService.formatDuration(37230));
	}

	@Test
	public void i420FramesBecomeNv21() {
		// A 4x2 frame: 8 luma bytes, then a 2-byte U plane and a 2-byte V plane; the output keeps
		// the luma bytes and interleaves each chroma pair as V then U.
		final byte[] i420 = { 1, 2, 3, 4, 5, 6, 7, 8, 'u', 'U', 'v', 'V' };
		final byte[] nv21 = new byte[i420.length];
		EasyCapService.i420ToNv21(i420, nv21, 4, 2);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 'v', 'u', 'V', 'U' }, nv21);
	}

	/**
	 * Takes key/value pairs; a Boolean value is stored as a boolean, and any other value is cast
	 * to String.
	 */
	private static void prefs(Object... pairs) {
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AndroidHost.app()).edit();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Boolean) editor.putBoolean((String) pairs[i], (Boolean) pairs[i + 1]);
			else editor.putString((String) pairs[i], (String) pairs[i + 1]);
		}
		// commit writes synchronously, so the values are in place before the app launches.
		editor.commit();
	}

	private void launch(Object... pairs) throws InterruptedException {
		prefs(pairs);
		// The stick is plugged in before launch, and 500 ms of run time lets the service come up
		// with the device.
		AndroidHost.plugInCaptureStick();
		app = AndroidHost.launch();
		AndroidHost.run(500);
	}

	private void click(int id) {
		final View view = app.main().findViewById(id);
		// Fails the test if the button is disabled.
		assertTrue(view.isEnabled());
		view.performClick();
		// Runs the work the click posted before the test checks its effects.
		AndroidHost.idle();
	}

	/** Does what the notification's action does: starts the service with its intent. */
	private void notificationAction(int index, String title) {
		Notification shown = null;
		// Keeps the last notification that has actions, which is the service's control
		// notification.
		for (Notification n : shadowOf((NotificationManager) AndroidHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (n.actions != null) shown = n;
		}
		assertEquals(title, shown.actions[index].title.toString());
		// Delivers the action's saved intent straight to the service with flags 0 and start id 2.
		app.service.withIntent(shadowOf(shown.actions[index].actionIntent).getSavedIntent()).startCommand(0, 2);
		AndroidHost.idle();
	}

	/** Display name and file of each row, all under DCIM/EasyCapRecorder. */
	private static List<String[]> rows(Uri collection) {
		final List<String[]> rows = new ArrayList<>();
		// Projection order fixes the indexes: 0 is the display name, 1 the file path, 2 the
		// relative path.
		try (Cursor c = AndroidHost.app().getContentResolver().query(collection, new String[] {
				MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null)) {
			while (c.moveToNext()) {
				assertTrue(c.getString(2).startsWith("DCIM/EasyCapRecorder"));
				rows.add(new String[] { c.getString(0), c.getString(1) });
			}
		}
		return rows;
	}

	/** The file the latest toast says was saved (a name matching nameRegex), found through its MediaStore row. */
	private static File savedFile(Uri collection, String nameRegex) {
		final Matcher saved = SAVED.matcher(ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowToast.getTextOfLatestToast(), saved.matches() && saved.group(1).matches(nameRegex));
		for (String[] row : rows(collection)) {
			// Rows are matched by display name, and the file comes from the DATA path.
			if (row[0].equals(saved.group(1))) return new File(row[1]);
		}
		throw new AssertionError("no row for " + saved.group(1));
	}

	private static void assertJpeg(File file) throws Exception {
		final BufferedImage image = ImageIO.read(file);
		// Snapshots keep the full 720x576 frame size.
		assertEquals(720, image.getWidth());
		assertEquals(576, image.getHeight());
	}

	private static int indexOf(byte[] data, byte[] part) {
		outer:
		for (int i = 0; i + part.length <= data.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}

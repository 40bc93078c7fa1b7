/*
 * Checks that Recorder reports a failed start and that discard removes the file it leaves behind.
 * The audio encoder is given zero channels, so it cannot start, but by then the muxer has already
 * created the output file.
 */
package app.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
	@Test
	public void failedStartReturnsFalseAndDiscardLeavesNoFile() {
		AndroidHost.setUp();
		final File file = new File(AndroidHost.app().getCacheDir(), "a.mp4");
		final Recorder recorder = new Recorder(AndroidHost.app());
		// the muxer has made the file when the audio encoder can't start (no channels)
		assertFalse(recorder.startFile(file.getPath(), 720, 576, 48000, 0, false, false));
		assertFalse(recorder.isRecording());
		assertTrue(file.exists());
		recorder.discard();
		assertFalse(file.exists());
	}
}

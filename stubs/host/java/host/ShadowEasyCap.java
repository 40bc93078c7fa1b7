/*
 * Stand-in for the native library "EasyCap", the driver of the USB capture chip, which can't be had
 * here (nor can the chip): a Robolectric shadow of com.gallalio.android.EasyCap.EasyCap that
 * supplies its natives in Java, so EasyCap itself runs unchanged. Each handle is one capture device
 * with its own thread: during preview it delivers a moving colour-bar test picture as I420 frames of
 * the standard's size and a 1 kHz sine tone as 16-bit PCM. Its settings are kept as set; errors are
 * never reported. The four I420 converters do the real conversion.
 */
package host;

import android.view.Surface;

import com.gallalio.android.EasyCap.EasyCap;
import com.gallalio.android.EasyCap.IAudioCallback;
import com.gallalio.android.EasyCap.IFrameCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = EasyCap.class, isInAndroidSdk = false)
public class ShadowEasyCap {
	private static final int DEFAULT_PARAM = 128;
	private static final int SAMPLE_RATE = 48000;
	private static final int CHANNELS = 2;
	/** 20 ms of audio a chunk. */
	private static final int CHUNK_FRAMES = SAMPLE_RATE / 50;
	/** USB 2.0 high speed, as EasyCap.getConnectionSpeedText reads it. */
	private static final int SPEED_HIGH = 3;

	/** Y, U, V of 75% colour bars: white, yellow, cyan, green, magenta, red, blue, black. */
	private static final int[][] BARS = {
			{180, 128, 128}, {162, 44, 142}, {131, 156, 44}, {112, 72, 58},
			{84, 184, 198}, {65, 100, 212}, {35, 212, 114}, {16, 128, 128}};

	/** Survives between tests (no resetter for shadows registered by config), hence per handle. */
	private static final Map<Long, Device> devices = new ConcurrentHashMap<>();
	private static final AtomicLong nextHandle = new AtomicLong(1);

	private static final class Device implements Runnable {
		volatile int standard, input, deinterlace;
		volatile int brightness, contrast, hue, saturation, sharpness;
		volatile IFrameCallback frameCallback;
		volatile IAudioCallback audioCallback;
		volatile Surface previewSurface, captureSurface;
		private volatile boolean running;
		private Thread thread;

		Device(int standard, int input) {
			this.standard = standard;
			this.input = input;
			resetParams();
		}

		void resetParams() {
			brightness = contrast = hue = saturation = sharpness = DEFAULT_PARAM;
		}

		int frameRate() {
			return EasyCap.isStd625_50(standard) ? 25 : 30;
		}

		synchronized void start(long handle) {
			if (thread != null) return;
			running = true;
			thread = new Thread(this, "EasyCap-" + handle);
			thread.setDaemon(true);
			thread.start();
		}

		/** Returns once the thread has ended, so no callback runs any more (unless called from one). */
		void stop() {
			final Thread t;
			synchronized (this) {
				running = false;
				t = thread;
				thread = null;
				notifyAll();
			}
			if (t != null && t != Thread.currentThread()) {
				try {
					t.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		@Override
		public void run() {
			final int width = 720, height = EasyCap.isStd625_50(standard) ? 576 : 480;
			final long framePeriod = TimeUnit.SECONDS.toNanos(1) / frameRate();
			final long chunkPeriod = TimeUnit.SECONDS.toNanos(1) * CHUNK_FRAMES / SAMPLE_RATE;
			final ByteBuffer frame = ByteBuffer.allocateDirect(width * height * 3 / 2);
			final ByteBuffer audio = ByteBuffer.allocateDirect(CHUNK_FRAMES * CHANNELS * 2).order(ByteOrder.nativeOrder());
			long frameCount = 0, sampleCount = 0;
			long nextFrame = System.nanoTime(), nextChunk = nextFrame;
			try {
				while (running) {
					final long now = System.nanoTime();
					if (now >= nextFrame) {
						final IFrameCallback callback = frameCallback;
						if (callback != null) {
							drawFrame(frame, width, height, frameCount);
							callback.onFrame(frame, width, height);
						}
						frameCount++;
						// A late callback makes the device drop frames rather than hurry.
						nextFrame = Math.max(nextFrame + framePeriod, System.nanoTime());
					} else if (now >= nextChunk) {
						final IAudioCallback callback = audioCallback;
						if (callback != null) {
							fillTone(audio, sampleCount);
							callback.onAudio(audio);
						}
						sampleCount += CHUNK_FRAMES;
						nextChunk = Math.max(nextChunk + chunkPeriod, System.nanoTime());
					} else {
						synchronized (this) {
							if (running) TimeUnit.NANOSECONDS.timedWait(this, Math.min(nextFrame, nextChunk) - now);
						}
					}
				}
			} catch (InterruptedException e) {
				running = false;
			}
		}
	}

	/** Eight vertical colour bars that scroll left by 4 pixels a frame. */
	private static void drawFrame(ByteBuffer frame, int width, int height, long frameCount) {
		final int shift = (int) (frameCount * 4 % width);
		final byte[] rowY = new byte[width];
		final byte[] rowU = new byte[width / 2];
		final byte[] rowV = new byte[width / 2];
		for (int x = 0; x < width; x++) {
			final int[] bar = BARS[(x + shift) % width * BARS.length / width];
			rowY[x] = (byte) bar[0];
			if (x % 2 == 0) {
				rowU[x / 2] = (byte) bar[1];
				rowV[x / 2] = (byte) bar[2];
			}
		}
		frame.clear();
		for (int y = 0; y < height; y++) frame.put(rowY);
		for (int y = 0; y < height / 2; y++) frame.put(rowU);
		for (int y = 0; y < height / 2; y++) frame.put(rowV);
		frame.flip();
	}

	/** A 1 kHz sine tone, the same on every channel, continuing from the samples already sent. */
	private static void fillTone(ByteBuffer audio, long sampleCount) {
		audio.clear();
		for (int i = 0; i < CHUNK_FRAMES; i++) {
			final short s = (short) (8000 * Math.sin(2 * Math.PI * 1000 * (sampleCount + i) / SAMPLE_RATE));
			for (int c = 0; c < CHANNELS; c++) audio.putShort(s);
		}
		audio.flip();
	}

	/**
	 * Writes a width x height plane of src (rows packed from srcOffset) into dst from dstOffset,
	 * rowStride bytes between rows and pixelStride between samples; absolute indexes only.
	 */
	private static void copyPlane(ByteBuffer src, int srcOffset, int width, int height,
			ByteBuffer dst, int dstOffset, int rowStride, int pixelStride) {
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				dst.put(dstOffset + y * rowStride + x * pixelStride, src.get(srcOffset + y * width + x));
			}
		}
	}

	private static Device device(long id) {
		return devices.get(id);
	}

	@Implementation
	protected static void __staticInitializer__() {
		// No System.loadLibrary: nothing native to load.
	}

	/** Y plane, then U and V interleaved. */
	@Implementation
	protected static void nativeI420toNV12(ByteBuffer i420, ByteBuffer dstNV12, int width, int height) {
		final int ySize = width * height, cw = width / 2, ch = height / 2;
		copyPlane(i420, 0, width, height, dstNV12, 0, width, 1);
		copyPlane(i420, ySize, cw, ch, dstNV12, ySize, width, 2);
		copyPlane(i420, ySize + cw * ch, cw, ch, dstNV12, ySize + 1, width, 2);
	}

	/** Y plane, then V and U interleaved. */
	@Implementation
	protected static void nativeI420toNV21(ByteBuffer i420, ByteBuffer dstNV21, int width, int height) {
		final int ySize = width * height, cw = width / 2, ch = height / 2;
		copyPlane(i420, 0, width, height, dstNV21, 0, width, 1);
		copyPlane(i420, ySize + cw * ch, cw, ch, dstNV21, ySize, width, 2);
		copyPlane(i420, ySize, cw, ch, dstNV21, ySize + 1, width, 2);
	}

	/** Y plane, V plane, U plane. */
	@Implementation
	protected static void nativeI420toYV12(ByteBuffer i420, ByteBuffer dstYV12, int width, int height) {
		final int ySize = width * height, cw = width / 2, ch = height / 2;
		copyPlane(i420, 0, width, height, dstYV12, 0, width, 1);
		copyPlane(i420, ySize + cw * ch, cw, ch, dstYV12, ySize, cw, 1);
		copyPlane(i420, ySize, cw, ch, dstYV12, ySize + cw * ch, cw, 1);
	}

	/** Writes the I420 frame into the three planes of a codec's input Image. */
	@Implementation
	protected static void nativeI420toImage(ByteBuffer planeY, ByteBuffer planeU, ByteBuffer planeV,
			int rowStrideY, int rowStrideU, int rowStrideV, int pixelStrideU, int pixelStrideV,
			ByteBuffer i420Frame, int width, int height) {
		final int ySize = width * height, cw = width / 2, ch = height / 2;
		copyPlane(i420Frame, 0, width, height, planeY, 0, rowStrideY, 1);
		copyPlane(i420Frame, ySize, cw, ch, planeU, 0, rowStrideU, pixelStrideU);
		copyPlane(i420Frame, ySize + cw * ch, cw, ch, planeV, 0, rowStrideV, pixelStrideV);
	}

	@Implementation
	protected static void nativeSMI2021LoadFirmware(int fd) {
		// No chip, so no firmware to load.
	}

	@Implementation
	protected static long nativeCreate(int vid, int pid, int fd, int standard, int inputIndex) {
		final long handle = nextHandle.getAndIncrement();
		devices.put(handle, new Device(standard, inputIndex));
		return handle;
	}

	@Implementation
	protected static void nativeDestroy(long id) {
		final Device d = devices.remove(id);
		if (d != null) d.stop();
	}

	@Implementation
	protected static int nativeSetFrameCallback(long id, IFrameCallback uvc_frame_callback) {
		final Device d = device(id);
		if (d == null) return -1;
		d.frameCallback = uvc_frame_callback;
		return 0;
	}

	@Implementation
	protected static int nativeSetAudioCallback(long id, IAudioCallback onAudioCallback) {
		final Device d = device(id);
		if (d == null) return -1;
		d.audioCallback = onAudioCallback;
		return 0;
	}

	@Implementation
	protected static int nativeSetPreviewDisplay(long id, Surface surface) {
		final Device d = device(id);
		if (d == null) return -1;
		d.previewSurface = surface;
		return 0;
	}

	@Implementation
	protected static int nativeSetCaptureDisplay(long id, Surface surface) {
		final Device d = device(id);
		if (d == null) return -1;
		d.captureSurface = surface;
		return 0;
	}

	@Implementation
	protected static int nativeStartPreview(long id) {
		final Device d = device(id);
		if (d == null) return -1;
		d.start(id);
		return 0;
	}

	@Implementation
	protected static int nativeStopPreview(long id) {
		final Device d = device(id);
		if (d == null) return -1;
		d.stop();
		return 0;
	}

	@Implementation
	protected static int nativeGetInputIndex(long id) {
		final Device d = device(id);
		return d != null ? d.input : 0;
	}

	@Implementation
	protected static void nativeSetInputIndex(long id, int inputIdx) {
		final Device d = device(id);
		if (d != null) d.input = inputIdx;
	}

	@Implementation
	protected static int nativeGetStandard(long id) {
		final Device d = device(id);
		return d != null ? d.standard : 0;
	}

	@Implementation
	protected static int nativeGetDeinterlaceType(long id) {
		final Device d = device(id);
		return d != null ? d.deinterlace : 0;
	}

	@Implementation
	protected static void nativeSetDeinterlaceType(long id, int deinterlaceType) {
		final Device d = device(id);
		if (d != null) d.deinterlace = deinterlaceType;
	}

	@Implementation
	protected static int nativeGetBrightness(long id) {
		final Device d = device(id);
		return d != null ? d.brightness : 0;
	}

	@Implementation
	protected static void nativeSetBrightness(long id, int brightness) {
		final Device d = device(id);
		if (d != null) d.brightness = brightness;
	}

	@Implementation
	protected static int nativeGetContrast(long id) {
		final Device d = device(id);
		return d != null ? d.contrast : 0;
	}

	@Implementation
	protected static void nativeSetContrast(long id, int contrast) {
		final Device d = device(id);
		if (d != null) d.contrast = contrast;
	}

	@Implementation
	protected static int nativeGetSaturation(long id) {
		final Device d = device(id);
		return d != null ? d.saturation : 0;
	}

	@Implementation
	protected static void nativeSetSaturation(long id, int saturation) {
		final Device d = device(id);
		if (d != null) d.saturation = saturation;
	}

	@Implementation
	protected static int nativeGetHue(long id) {
		final Device d = device(id);
		return d != null ? d.hue : 0;
	}

	@Implementation
	protected static void nativeSetHue(long id, int hue) {
		final Device d = device(id);
		if (d != null) d.hue = hue;
	}

	@Implementation
	protected static int nativeGetSharpness(long id) {
		final Device d = device(id);
		return d != null ? d.sharpness : 0;
	}

	@Implementation
	protected static void nativeSetSharpness(long id, int sharpness) {
		final Device d = device(id);
		if (d != null) d.sharpness = sharpness;
	}

	@Implementation
	protected static int nativeGetSampleRate(long id) {
		return device(id) != null ? SAMPLE_RATE : 0;
	}

	@Implementation
	protected static int nativeGetChannelCount(long id) {
		return device(id) != null ? CHANNELS : 0;
	}

	@Implementation
	protected static int nativeGetConnectionSpeed(long id) {
		return device(id) != null ? SPEED_HIGH : 0;
	}

	@Implementation
	protected static void nativeResetParams(long id) {
		final Device d = device(id);
		if (d != null) d.resetParams();
	}

	@Implementation
	protected static boolean nativeIsRunning(long id) {
		final Device d = device(id);
		return d != null && d.running;
	}

	@Implementation
	protected static float nativeGetCurrentFrameRate(long id) {
		final Device d = device(id);
		return d != null && d.running ? d.frameRate() : 0;
	}
}

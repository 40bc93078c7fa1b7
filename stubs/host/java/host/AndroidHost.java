/*
 * The Android host's side of the app under Robolectric: what the system and the user do for it.
 * It plugs capture devices into the USB host (granting permission as a user would), starts and
 * binds EasyCapService when the app asks for it, and lets time pass for the device's threads. The
 * device's encoders stand in for the hardware ones: they pass the raw frames and samples through.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;

import com.gallalio.android.easycaprecorder.EasyCapService;
import com.gallalio.android.easycaprecorder.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;

public final class AndroidHost {
	private AndroidHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Mounts the shared storage and lists the device's encoders: AVC for any size up to 1920x1088,
	 * HEVC up to 720x480 only, and AAC. Call it first in every run: the app reads the encoder list
	 * once per process.
	 */
	public static void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// One encoder for both types: under Robolectric MediaCodec.getCodecInfo() gives the first
		// listed codec whatever the name (MediaCodecList's findCodecByName is not shadowed).
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.host.video.encoder").setIsEncoder(true)
				.setIsHardwareAccelerated(true).setCapabilities(
						videoCapabilities(MediaFormat.MIMETYPE_VIDEO_AVC, "16x16-1920x1088",
								CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel41),
						videoCapabilities(MediaFormat.MIMETYPE_VIDEO_HEVC, "16x16-720x480",
								CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCMainTierLevel41))
				.build());
		final int frameSize = 720 * 576 * 3 / 2;
		ShadowMediaCodec.addEncoder("c2.host.video.encoder", new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> out.put(in)));
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
	}

	/** The profile and level let the codec's size range reach the sizes given. */
	private static MediaCodecInfo.CodecCapabilities videoCapabilities(String mime, String sizes, int profile, int level) {
		final CodecProfileLevel profileLevel = new CodecProfileLevel();
		profileLevel.profile = profile;
		profileLevel.level = level;
		final MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, mime);
		format.setString("size-range", sizes);
		return MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
				.setProfileLevels(new CodecProfileLevel[] { profileLevel })
				.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar }).build();
	}

	/** Launches MainActivity as Android would, starting and binding the service when it asks. */
	public static App launch() {
		final App app = new App();
		app.activity = Robolectric.buildActivity(MainActivity.class).create();
		app.service = startRequestedService();
		app.activity.start().resume().visible();
		idle();
		return app;
	}

	public static final class App {
		public ActivityController<MainActivity> activity;
		public ServiceController<EasyCapService> service;

		public MainActivity main() {
			return activity.get();
		}

		public EasyCapService service() {
			return service.get();
		}

		/** Closes the screen, then stops the service (and with it the device). */
		public void close() {
			activity.pause().stop().destroy();
			if (service != null) service.destroy();
		}
	}

	/** A device as the USB host lists it; deviceClass USB_CLASS_VIDEO makes it a USB video class device. */
	public static UsbDevice device(String name, int vendorId, int productId, int deviceClass, String product) {
		return new UsbDevice.Builder(name, vendorId, productId, deviceClass, 0, 0, "Capture Co.", product, "2.0",
				new UsbConfiguration[0], "SN" + productId, false, false, false, false, deviceClass == UsbConstants.USB_CLASS_VIDEO)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "SN" + productId;
					}
				});
	}

	/** Plugs the device in; permission is already granted when the user has allowed the app before. */
	public static void plugIn(UsbDevice device, boolean granted) {
		shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, granted);
		app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		idle();
	}

	/** Plugs in a supported capture stick that the user has allowed before. */
	public static UsbDevice plugInCaptureStick() {
		final UsbDevice device = device("/dev/bus/usb/001/002", 7025, 12290, 0, "USB 2.0 Video Capture");
		plugIn(device, true);
		return device;
	}

	public static void unplug(UsbDevice device) {
		shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
		app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		idle();
	}

	/** Starts EasyCapService when the app has asked for it and answers its binds; null when not asked. */
	public static ServiceController<EasyCapService> startRequestedService() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (EasyCapService.class.getName().equals(intent.getComponent().getClassName())) {
				final ServiceController<EasyCapService> controller = Robolectric.buildService(EasyCapService.class, intent).create().startCommand(0, 1);
				shadowOf(app()).setComponentNameAndServiceForBindService(
						new ComponentName(app(), EasyCapService.class), controller.get().onBind(intent));
				idle();
				return controller;
			}
		}
		return null;
	}

	/** Lets the device's threads run for that long, handling on the main thread what they post. */
	public static void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

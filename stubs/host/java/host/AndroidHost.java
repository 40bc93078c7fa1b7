/*
 * The Android host's side of the app under Robolectric: what the system and the user do for it.
 * It plugs capture devices into the USB host (granting permission as a user would), starts and
 * binds EasyCapService when the app asks for it, and lets time pass for the device's threads.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;

import com.gallalio.android.easycaprecorder.EasyCapService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

public final class AndroidHost {
	private AndroidHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A device as the USB host lists it; deviceClass 14 makes it a USB video class device. */
	public static UsbDevice device(String name, int vendorId, int productId, int deviceClass, String product) {
		return new UsbDevice.Builder(name, vendorId, productId, deviceClass, 0, 0, "Capture Co.", product, "2.0",
				new UsbConfiguration[0], "SN" + productId, false, false, false, false, deviceClass == 14)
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

/*
 * Tests USBMonitor under Robolectric: devices go into the shadowed UsbManager, and USB broadcasts
 * are sent to the app's own package, with the main looper idled after each. The listener writes
 * each callback as a string into calls, so each test checks the order and arguments of the
 * callbacks by comparing that list. The first test covers device filtering and UVC detection; the
 * second covers permission, refusal and detachment.
 */
package com.gallalio.android.usb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.gallalio.android.easycaprecorder.R;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class USBMonitorTest {
	/**
	 * JUnit makes a new instance for each test, so this list starts empty in each; the listener
	 * appends to it in callback order.
	 */
	private final List<String> calls = new ArrayList<>();
	private final USBMonitor.OnDeviceConnectListener listener = new USBMonitor.OnDeviceConnectListener() {
		public void onAttach(UsbDevice d) { calls.add("attach " + d.getProductId()); }
		public void onDetach(UsbDevice d, String name) { calls.add("detach " + name); }
		public void onConnect(UsbDevice d, USBMonitor.UsbControlBlock b, boolean createNew) { calls.add("connect " + createNew); }
		public void onDisconnect(UsbDevice d, USBMonitor.UsbControlBlock b) { calls.add("disconnect " + b.getProductName()); }
		public void onCancel(UsbDevice d) { calls.add("cancel " + d.getProductId()); }
	};

	/**
	 * Only lists the device with its permission state and sends no ATTACHED broadcast, so no
	 * onAttach is recorded.
	 */
	private static void plug(UsbDevice d, boolean granted) {
		shadowOf((UsbManager) AndroidHost.app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(d, granted);
	}

	/**
	 * Idling the main looper runs the receiver before this returns, so the callbacks are already
	 * in calls when the test asserts.
	 */
	private static void send(String action, UsbDevice d, boolean granted) {
		AndroidHost.app().sendBroadcast(new Intent(action).setPackage(AndroidHost.app().getPackageName())
				.putExtra(UsbManager.EXTRA_DEVICE, d).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		AndroidHost.idle();
	}

	/** A device of class 0 whose one interface has the given class. */
	private static UsbDevice withInterface(int interfaceClass) {
		final UsbConfiguration config = new UsbConfiguration(1, "c", 0, 0);
		config.setInterfaces(new UsbInterface[] { new UsbInterface(0, 0, "i", interfaceClass, 0, 0) });
		return new UsbDevice.Builder("/dev/bus/usb/9/9", 1, 2, 0, 0, 0, "m", "p", "2.0", new UsbConfiguration[] { config },
				"s", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) { return "s"; }
				});
	}

	@Test
	public void deviceListKeepsOnlyTheFilteredDevicesAndUvcIsByClassOrInterface() {
		AndroidHost.setUp();
		final USBMonitor monitor = new USBMonitor(AndroidHost.app(), listener);
		final UsbDevice easyCap = AndroidHost.device("/dev/bus/usb/1/1", 7025, 12290, 0, "a");
		final UsbDevice other = AndroidHost.device("/dev/bus/usb/1/3", 7304, 64, 0, "c");
		plug(easyCap, false);
		plug(AndroidHost.device("/dev/bus/usb/1/2", 7304, 63, 0, "b"), false);
		plug(other, false);
		plug(AndroidHost.device("/dev/bus/usb/1/4", 7025, 63, 0, "d"), false);
		// With no filter set, all four listed devices come back.
		assertEquals(4, monitor.getDeviceList().size());
		monitor.setDeviceFilter(DeviceFilter.getDeviceFilters(AndroidHost.app(), R.xml.device_filter));
		final List<Integer> products = new ArrayList<>();
		for (UsbDevice d : monitor.getDeviceList()) products.add(d.getProductId());
		// Sorting makes the check independent of the order getDeviceList returns.
		products.sort(null);
		// Devices b (7304/63) and d (7025/63) share product 63, yet only one 63 is expected, so
		// exactly one of them passes the filter.
		assertEquals(Arrays.asList(63, 12290), products);

		assertTrue(USBMonitor.deviceIsUVC(AndroidHost.device("/dev/bus/usb/1/5", 1, 2, 14, "uvc")));
		assertTrue(USBMonitor.deviceIsUVC(withInterface(14)));
		assertFalse(USBMonitor.deviceIsUVC(withInterface(1)));
		// The device has class 0 and AndroidHost.device gives it no configurations, so no
		// interface can mark it as UVC.
		assertFalse(USBMonitor.deviceIsUVC(other));
	}

	@Test
	public void detachOfOpenDeviceDisconnectsThenDetachesByItsNameAndRefusalCancels() {
		AndroidHost.setUp();
		final USBMonitor monitor = new USBMonitor(AndroidHost.app(), listener);
		final UsbDevice open = AndroidHost.device("/dev/bus/usb/1/1", 7025, 12290, 0, "EasyCap");
		final UsbDevice refused = AndroidHost.device("/dev/bus/usb/1/2", 1505, 1032, 0, "Other");
		plug(open, true);
		plug(refused, false);
		monitor.register();
		// Cleared after register so that only effects of the steps below are compared.
		calls.clear();
		// The device was plugged with permission granted, so the expected first entry is "connect
		// true" with no permission broadcast.
		monitor.requestPermission(open);
		send(AndroidHost.app().getPackageName() + ".USB_PERMISSION", refused, false);
		// Android may report a detached device without its product name
		send(UsbManager.ACTION_USB_DEVICE_DETACHED, AndroidHost.device("/dev/bus/usb/1/1", 7025, 12290, 0, null), false);
		send(UsbManager.ACTION_USB_DEVICE_DETACHED, refused, false);
		// The detach intent carries a null product name, yet both entries say EasyCap, so the name
		// must come from the opened device.
		assertEquals(Arrays.asList("connect true", "cancel 1032", "disconnect EasyCap", "detach EasyCap", "detach Other"), calls);
		// After detach, the monitor no longer holds a control block for the device.
		assertNull(monitor.getUsbControlBlock(open));
		monitor.destroy();
	}
}

/*
 * Wraps a natively created capture instance for a USB video and audio device and loads the
 * "EasyCap" native library when the class is first used. open builds the native instance from a
 * USB control block and stores the returned handle in id. Every other instance method passes id to
 * a matching native call. A read-write lock guards id: open and close take the write lock to
 * replace it, and all other calls take the read lock, so they can overlap but never see a handle
 * being swapped. Static helpers convert I420 frames and load device firmware without needing an
 * open instance.
 */
package com.gallalio.android.EasyCap;

import android.hardware.usb.UsbDevice;
import android.view.Surface;

import com.gallalio.android.usb.USBMonitor;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class EasyCap {

	static {
		// Runs once at class initialization, so the library is present before any native method
		// below can be reached.
		System.loadLibrary("EasyCap");
	}

	/**
	 * Also backs getDevice, getProductName and getUsbControlBlock, which return null before the
	 * first open and after close.
	 */
	private USBMonitor.UsbControlBlock mCtrlBlock;
	/**
	 * Native handle returned by nativeCreate; 0 before open and after close, and close skips
	 * native teardown when it is 0.
	 */
	private long id;
	/**
	 * The write lock is held only while id is replaced; the read lock is held for every call that
	 * hands id to native code.
	 */
	private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private final Lock readLock = readWriteLock.readLock();
	private final Lock writeLock = readWriteLock.writeLock();

	/**
	 * Codes passed to open as standard and reported back by getStandard.
	 */
	public static final int EZ_STD_PAL = 0x0;
	public static final int EZ_STD_PAL_Nc = 0x1;
	public static final int EZ_STD_PAL_M = 0x2;
	public static final int EZ_STD_PAL_60 = 0x3;
	public static final int EZ_STD_SECAM = 0x4;
	public static final int EZ_STD_NTSC = 0x5;
	public static final int EZ_STD_NTSC_443 = 0x6;
	public static final int EZ_STD_NTSC_M_JP = 0x7;

	/**
	 * Returns true for exactly three of the eight standards (PAL, PAL_Nc and SECAM); for example,
	 * EZ_STD_PAL_M (2) and EZ_STD_NTSC (5) both return false.
	 */
	public static boolean isStd625_50(int eStd) {
		return eStd == EZ_STD_PAL || eStd == EZ_STD_PAL_Nc || eStd == EZ_STD_SECAM;
	}

	/**
	 * Values accepted by setDeinterlaceType and returned by getDeinterlaceType.
	 */
	public static final int EZ_DEINTERLACE_NONE = 0x0;
	public static final int EZ_DEINTERLACE_BLEND = 0x1;
	public static final int EZ_DEINTERLACE_SKIP = 0x2;

	/**
	 * Starts without a native instance, so the other instance methods have no handle to work on
	 * until open is called.
	 */
	public EasyCap() {
		id = 0;
	}

	/**
	 * Static and independent of any open instance; it uses only the block's file descriptor and
	 * silently drops any exception, so the caller never learns of a failure.
	 */
	public static void SMI2021LoadFirmware(USBMonitor.UsbControlBlock ctrlBlock) {
		try {
			nativeSMI2021LoadFirmware(ctrlBlock.getFileDescriptor());
		}
		catch (Exception e) { }
	}

	/**
	 * Replaces any earlier native instance under the write lock, so no read-locked call can run
	 * against a handle while it is being destroyed.
	 */
	public void open(USBMonitor.UsbControlBlock ctrlBlock, int standard, int inputIndex) {
		writeLock.lock();
		try {
			// All three callbacks are cleared before nativeDestroy, so the old instance has none
			// registered while it is torn down.
			nativeSetFrameCallback(id, null);
			nativeSetErrorCallback(id, null);
			nativeSetAudioCallback(id, null);
			nativeDestroy(id);

			// Keeps its own duplicate of the control block; close() or the next open closes it.
			if (mCtrlBlock != null) mCtrlBlock.close();
			mCtrlBlock = ctrlBlock.duplicate();
			// The new handle is built from the passed block's vendor id, product id and file
			// descriptor, together with the requested standard and input index.
			id = nativeCreate(ctrlBlock.getVendorId(), ctrlBlock.getProductId(), ctrlBlock.getFileDescriptor(), standard, inputIndex);
		} finally {
			writeLock.unlock();
		}
	}

	public void startPreview() {
		readLock.lock();
		try {
			nativeStartPreview(id);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Clears all three callbacks after stopping, so any callback still wanted must be set again
	 * before the next startPreview.
	 */
	public void stopPreview() {
		readLock.lock();
		try {
			nativeStopPreview(id);
			nativeSetFrameCallback(id, null);
			nativeSetErrorCallback(id, null);
			nativeSetAudioCallback(id, null);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Holds the write lock only long enough to read id and set it to 0; the stop, callback
	 * clearing and destroy then run on the local copy without the lock, and any later call sees 0.
	 */
	public void close() {
		writeLock.lock();
		final long id = this.id;
		this.id = 0;
		writeLock.unlock();

		if (id != 0) {
			nativeStopPreview(id);
			nativeSetFrameCallback(id, null);
			nativeSetErrorCallback(id, null);
			nativeSetAudioCallback(id, null);
			nativeDestroy(id);
		}

		// The control block is released even when no native instance was open.
		if (mCtrlBlock != null) {
			mCtrlBlock.close();
			mCtrlBlock = null;
		}
	}

	public void setPreviewDisplay(Surface previewSurface) {
		readLock.lock();
		try {
			nativeSetPreviewDisplay(id, previewSurface);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Passing null clears the callback, which is what stopPreview and close do.
	 */
	public void setFrameCallback(IFrameCallback frameCallback) {
		readLock.lock();
		try {
			nativeSetFrameCallback(id, frameCallback);
		} finally {
			readLock.unlock();
		}
	}

	public void setErrorCallback(IErrorCallback errorCallback) {
		readLock.lock();
		try {
			nativeSetErrorCallback(id, errorCallback);
		} finally {
			readLock.unlock();
		}
	}

	public void setAudioCallback(IAudioCallback audioCallback) {
		readLock.lock();
		try {
			nativeSetAudioCallback(id, audioCallback);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Each getter and setter from here on follows one pattern: it forwards id and its value under
	 * the read lock, and any result comes straight from native code.
	 */
	public int getInputIndex() {
		readLock.lock();
		try {
			return nativeGetInputIndex(id);
		} finally {
			readLock.unlock();
		}
	}

	public void setInputIndex(int index) {
		readLock.lock();
		nativeSetInputIndex(id, index);
		readLock.unlock();
	}

	public int getStandard() {
		readLock.lock();
		try {
			return nativeGetStandard(id);
		} finally {
			readLock.unlock();
		}
	}

	public int getDeinterlaceType() {
		readLock.lock();
		try {
			return nativeGetDeinterlaceType(id);
		} finally {
			readLock.unlock();
		}
	}

	public void setDeinterlaceType(int deinterlaceType) {
		readLock.lock();
		nativeSetDeinterlaceType(id, deinterlaceType);
		readLock.unlock();
	}

	public void setFocus44kMono(boolean b) {
		readLock.lock();
		nativeSetFocus44kMono(id, b);
		readLock.unlock();
	}

	public int getBrightness() {
		readLock.lock();
		try {
			return nativeGetBrightness(id);
		} finally {
			readLock.unlock();
		}
	}

	public void setBrightness(int brightness) {
		readLock.lock();
		nativeSetBrightness(id, brightness);
		readLock.unlock();
	}

	public int getContrast() {
		readLock.lock();
		try {
			return nativeGetContrast(id);
		} finally {
			readLock.unlock();
		}
	}

	public void setContrast(int contrast) {
		readLock.lock();
		nativeSetContrast(id, contrast);
		readLock.unlock();
	}

	public int getSaturation() {
		readLock.lock();
		try {
			return nativeGetSaturation(id);
		} finally {
			readLock.unlock();
		}
	}

	public void setSaturation(int saturation) {
		readLock.lock();
		nativeSetSaturation(id, saturation);
		readLock.unlock();
	}

	public int getHue() {
		readLock.lock();
		try {
			return nativeGetHue(id);
		} finally {
			readLock.unlock();
		}
	}

	public void setHue(int hue) {
		readLock.lock();
		nativeSetHue(id, hue);
		readLock.unlock();
	}

	public int getSharpness() {
		readLock.lock();
		try {
			return nativeGetSharpness(id);
		} finally {
			readLock.unlock();
		}
	}

	public void setSharpness(int sharpness) {
		readLock.lock();
		nativeSetSharpness(id, sharpness);
		readLock.unlock();
	}

	/**
	 * Returns true only when display is non-null and nativeSetCaptureDisplay returns 0; a null
	 * display makes no native call and returns false. On a throw, the catch releases the read lock
	 * itself before rethrowing, because the normal-path unlock below would be skipped.
	 */
	public boolean startCapture(Surface display) {
		boolean ret = false;
		readLock.lock();
		if (display != null) {
			try {
				ret = nativeSetCaptureDisplay(id, display) == 0;
			} catch (Throwable e) {
				readLock.unlock();
				throw e;
			}
		}
		readLock.unlock();
		return ret;
	}

	/**
	 * Detaches the capture surface by passing null in its place.
	 */
	public void stopCapture()
	{
		readLock.lock();
		try {
					    nativeSetCaptureDisplay(id, null);
					} finally {
						    readLock.unlock();
						}
	}

	public int getSampleRate() {
		readLock.lock();
		try {
			return nativeGetSampleRate(id);
		} finally {
			readLock.unlock();
		}
	}

	public int getChannelCount() {
		readLock.lock();
		try {
			return nativeGetChannelCount(id);
		} finally {
			readLock.unlock();
		}
	}

	public void resetParams() {
		readLock.lock();
		nativeResetParams(id);
		readLock.unlock();
	}

	public boolean isRunning() {
		readLock.lock();
		try {
			return nativeIsRunning(id);
		} finally {
			readLock.unlock();
		}
	}

	public float getCurrentFrameRate() {
		readLock.lock();
		try {
			return nativeGetCurrentFrameRate(id);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Reads mCtrlBlock without taking the lock and returns null when no block is held.
	 */
	public UsbDevice getDevice() {
    	return mCtrlBlock != null ? mCtrlBlock.getDevice() : null;
    }

    public String getProductName() {
    	return mCtrlBlock != null ? mCtrlBlock.getProductName() : null;
    }

    public USBMonitor.UsbControlBlock getUsbControlBlock() { return mCtrlBlock; }

    /**
     * Maps the native speed code to text, from 1 as "1.5Mbps" up to 5 as "10Gbps"; for example, 3
     * gives "480Mbps", and any code outside 1 to 5 gives "NaN".
     */
    public String getConnectionSpeedText() {
		readLock.lock();
		try {
			switch (nativeGetConnectionSpeed(id)) {
			case 1:
				return "1.5Mbps";
			case 2:
				return "12Mbps";
			case 3:
				return "480Mbps";
			case 4:
				return "5Gbps";
			case 5:
				return "10Gbps";
			default:
				break;
			}
			return "NaN";
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Static converters that need no open instance; each one takes a source I420 buffer, a
	 * destination buffer, and the frame's width and height.
	 */
	public static native void nativeI420toNV12(ByteBuffer i420, ByteBuffer dstNV12, int width, int height);
	public static native void nativeI420toNV21(ByteBuffer i420, ByteBuffer dstNV21, int width, int height);
	public static native void nativeI420toYV12(ByteBuffer i420, ByteBuffer dstYV12, int width, int height);
	/**
	 * The destination here is three separate plane buffers with their row strides and U and V
	 * pixel strides, followed by the source I420 frame and its size.
	 */
	public static native void nativeI420toImage(ByteBuffer planeY, ByteBuffer planeU, ByteBuffer planeV,
												int rowStrideY, int rowStrideU, int rowStrideV, int pixelStrideU, int pixelStrideV,
												ByteBuffer i420Frame, int width, int height);

	/**
	 * All of these except nativeSMI2021LoadFirmware and nativeCreate take the handle returned by
	 * nativeCreate as their first argument.
	 */
	private static native void nativeSMI2021LoadFirmware(int fd);
	private static native long nativeCreate(int vid, int pid, int fd, int standard, int inputIndex);
	private static native void nativeDestroy(long id);
	private static native int nativeSetFrameCallback(long id, IFrameCallback uvc_frame_callback);
	private static native int nativeSetErrorCallback(long id, IErrorCallback onErrorCallback);
	private static native int nativeSetAudioCallback(long id, IAudioCallback onAudioCallback);
	private static native int nativeSetPreviewDisplay(long id, Surface surface);
	private static native int nativeSetCaptureDisplay(long id, Surface surface);
	private static native int nativeStartPreview(long id);
	private static native int nativeStopPreview(long id);
    private static native int nativeGetInputIndex(long id);
    private static native void nativeSetInputIndex(long id, int inputIdx);
	private static native int nativeGetStandard(long id);
	private static native int nativeGetDeinterlaceType(long id);
	private static native void nativeSetDeinterlaceType(long id, int deinterlaceType);
	private static native void nativeSetFocus44kMono(long id, boolean b);
	private static native int nativeGetBrightness(long id);
	private static native void nativeSetBrightness(long id, int brightness);
	private static native int nativeGetContrast(long id);
	private static native void nativeSetContrast(long id, int contrast);
	private static native int nativeGetSaturation(long id);
	private static native void nativeSetSaturation(long id, int saturation);
	private static native int nativeGetHue(long id);
	private static native void nativeSetHue(long id, int hue);
	private static native int nativeGetSharpness(long id);
	private static native void nativeSetSharpness(long id, int sharpness);
	private static native int nativeGetSampleRate(long id);
	private static native int nativeGetChannelCount(long id);
	private static native int nativeGetConnectionSpeed(long id);
	private static native void nativeResetParams(long id);
	private static native boolean nativeIsRunning(long id);
	private static native float nativeGetCurrentFrameRate(long id);
}

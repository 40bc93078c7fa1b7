package com.gallalio.android.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Watches the USB bus for the listener: attach, detach and permission broadcasts become its
 * calls, and a permitted device is opened and handed over as a UsbControlBlock. Broadcasts arrive
 * on the main thread.
 */
public final class USBMonitor {

    private final String mActionPermission;
    private final Context mContext;
    private final OnDeviceConnectListener mListener;
    final UsbManager mUsbManager;
    private final List<DeviceFilter> mDeviceFilters = new ArrayList<DeviceFilter>();
    /** The open control blocks, by device name. */
    private final HashMap<String, UsbControlBlock> mCtrlBlocks = new HashMap<String, UsbControlBlock>();
    private boolean mRegistered = false;

    public interface OnDeviceConnectListener {
        /** Any device was plugged in, or was already there when register() ran. */
        void onAttach(UsbDevice device);
        /** name: the product name the device had while open, else as Android reports it (may be null). */
        void onDetach(UsbDevice device, String name);
        /** The device is permitted and open; createNew is false when it was already open. */
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);
        /** An open device was unplugged; ctrlBlock is closed right after this returns. */
        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);
        /** Permission was refused, or the device could not be opened. */
        void onCancel(UsbDevice device);
    }

    public USBMonitor(final Context context, final OnDeviceConnectListener listener) {
        mContext = context;
        mListener = listener;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mActionPermission = context.getPackageName() + ".USB_PERMISSION";
    }

    /** Only devices matching one of the filters are listed by getDeviceList; none means all. */
    public void setDeviceFilter(final List<DeviceFilter> filters) {
        mDeviceFilters.clear();
        if (filters != null) mDeviceFilters.addAll(filters);
    }

    /**
     * Starts listening, then reports every device already plugged in through onAttach, as if it
     * had just been attached.
     */
    public void register() {
        if (mRegistered) return;
        final IntentFilter filter = new IntentFilter(mActionPermission);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The permission and attach broadcasts come from the system.
        ContextCompat.registerReceiver(mContext, mUsbReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
        mRegistered = true;

        for (final UsbDevice device : mUsbManager.getDeviceList().values()) {
            mListener.onAttach(device);
        }
    }

    /** Stops listening and closes every open device. */
    public void destroy() {
        if (mRegistered) {
            mContext.unregisterReceiver(mUsbReceiver);
            mRegistered = false;
        }
        final List<UsbControlBlock> blocks;
        synchronized (mCtrlBlocks) {
            blocks = new ArrayList<UsbControlBlock>(mCtrlBlocks.values());
            mCtrlBlocks.clear();
        }
        for (final UsbControlBlock ctrlBlock : blocks) {
            ctrlBlock.close();
        }
    }

    /** The attached devices that pass the filters. */
    public List<UsbDevice> getDeviceList() {
        final List<UsbDevice> result = new ArrayList<UsbDevice>();
        for (final UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (mDeviceFilters.isEmpty()) {
                result.add(device);
                continue;
            }
            for (final DeviceFilter filter : mDeviceFilters) {
                if (filter.matches(device)) {
                    result.add(device);
                    break;
                }
            }
        }
        return result;
    }

    public boolean hasPermission(final UsbDevice device) {
        return device != null && mUsbManager.hasPermission(device);
    }

    /**
     * A device already permitted is opened and reported through onConnect at once. Otherwise
     * Android asks the user, and the answer arrives as the permission broadcast.
     */
    public void requestPermission(final UsbDevice device) {
        if (device == null) return;
        if (hasPermission(device)) {
            connect(device);
            return;
        }
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_MUTABLE; // the system adds the device and the answer
        final PendingIntent pi = PendingIntent.getBroadcast(mContext, 0,
                new Intent(mActionPermission).setPackage(mContext.getPackageName()), flags);
        mUsbManager.requestPermission(device, pi);
    }

    /**
     * The open control block of the device, or a newly opened one; null when Android cannot open
     * it.
     */
    public UsbControlBlock openDevice(final UsbDevice device) {
        synchronized (mCtrlBlocks) {
            UsbControlBlock ctrlBlock = mCtrlBlocks.get(device.getDeviceName());
            if (ctrlBlock == null) {
                final UsbDeviceConnection connection = mUsbManager.openDevice(device);
                if (connection == null) return null;
                ctrlBlock = new UsbControlBlock(this, device, connection);
                mCtrlBlocks.put(device.getDeviceName(), ctrlBlock);
            }
            return ctrlBlock;
        }
    }

    /** The open control block of the device, or null. */
    public UsbControlBlock getUsbControlBlock(final UsbDevice device) {
        synchronized (mCtrlBlocks) {
            return mCtrlBlocks.get(device.getDeviceName());
        }
    }

    /** A USB video class device: its class, or one of its interfaces' classes, is video. */
    public static boolean deviceIsUVC(final UsbDevice device) {
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO) return true;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) return true;
        }
        return false;
    }

    /** Fills info (a new one when null) from what Android reports for the device. */
    public static UsbDeviceInfo updateDeviceInfo(final UsbManager manager, final UsbDevice device, final UsbDeviceInfo info) {
        final UsbDeviceInfo result = info != null ? info : new UsbDeviceInfo();
        result.product = device.getProductName();
        return result;
    }

    private void connect(final UsbDevice device) {
        final boolean createNew = getUsbControlBlock(device) == null;
        final UsbControlBlock ctrlBlock = openDevice(device);
        if (ctrlBlock != null) {
            mListener.onConnect(device, ctrlBlock, createNew);
        } else {
            mListener.onCancel(device);
        }
    }

    private void forget(final UsbControlBlock ctrlBlock) {
        synchronized (mCtrlBlocks) {
            final String name = ctrlBlock.getDevice().getDeviceName();
            if (mCtrlBlocks.get(name) == ctrlBlock) mCtrlBlocks.remove(name);
        }
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            final String action = intent.getAction();
            if (mActionPermission.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    mListener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mListener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                String name = device.getProductName();
                final UsbControlBlock ctrlBlock = getUsbControlBlock(device);
                if (ctrlBlock != null) {
                    name = ctrlBlock.getProductName();
                    mListener.onDisconnect(device, ctrlBlock);
                    ctrlBlock.close();
                }
                mListener.onDetach(device, name);
            }
        }
    };

    /** What updateDeviceInfo reports about a device. */
    public static final class UsbDeviceInfo {
        public String product;
    }

    /** An open device: its connection and what Android reports about it. */
    public static final class UsbControlBlock {
        private final USBMonitor mMonitor;
        private final UsbDevice mDevice;
        private UsbDeviceConnection mConnection;

        private UsbControlBlock(final USBMonitor monitor, final UsbDevice device, final UsbDeviceConnection connection) {
            mMonitor = monitor;
            mDevice = device;
            mConnection = connection;
        }

        public UsbDevice getDevice() {
            return mDevice;
        }

        public int getVendorId() {
            return mDevice.getVendorId();
        }

        public int getProductId() {
            return mDevice.getProductId();
        }

        /** The connection's file descriptor; -1 once closed. */
        public synchronized int getFileDescriptor() {
            return mConnection != null ? mConnection.getFileDescriptor() : -1;
        }

        public String getProductName() {
            return mDevice.getProductName();
        }

        public String getManufacture() {
            return mDevice.getManufacturerName();
        }

        public String getUsbVersion() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? mDevice.getVersion() : null;
        }

        public String getSerial() {
            return mDevice.getSerialNumber();
        }

        /**
         * A new block on a new connection to the same device, which the monitor does not track;
         * its owner closes it.
         */
        public UsbControlBlock duplicate() {
            final UsbDeviceConnection connection = mMonitor.mUsbManager.openDevice(mDevice);
            if (connection == null)
                throw new IllegalStateException("cannot open " + mDevice.getDeviceName());
            return new UsbControlBlock(mMonitor, mDevice, connection);
        }

        /** Closes the connection; the monitor no longer lists this block as the device's open one. */
        public void close() {
            synchronized (this) {
                if (mConnection != null) {
                    mConnection.close();
                    mConnection = null;
                }
            }
            mMonitor.forget(this);
        }
    }
}

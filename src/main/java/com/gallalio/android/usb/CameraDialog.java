/*
 * Lets the user pick a USB device from a list in a dialog and then requests permission to use it.
 * The hosting activity must implement CameraDialogParent: onAttach takes its USBMonitor and builds
 * the list adapter from the monitor's devices. Each exit path reports back through onDialogResult,
 * with true for a cancel and false once a device is chosen. Devices passed to showDialog are held
 * by weak reference and drawn with a checked radio button.
 */
package com.gallalio.android.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gallalio.android.easycaprecorder.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CameraDialog extends DialogFragment implements DialogInterface {

    private static final String TAG = CameraDialog.class.getSimpleName();

    protected USBMonitor mUSBMonitor;
    private DeviceListAdapter mDeviceListAdapter;
    /**
     * Filled by showDialog before the fragment is shown, so it is ready when onAttach passes it to
     * the adapter. Because the references are weak, a device object that is collected simply stops
     * matching any row.
     */
    private final ArrayList<WeakReference<UsbDevice>> selectedDevices
            = new ArrayList<WeakReference<UsbDevice>>();

    public CameraDialog() {
    }

    public static CameraDialog newInstance() {
        final CameraDialog dialog = new CameraDialog();
        final Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    public static CameraDialog showDialog(final Activity parent) {
        return showDialog(parent, null);
    }

    /**
     * Returns null when parent is null or when show throws; otherwise returns the dialog already
     * handed to the fragment manager.
     */
    public static CameraDialog showDialog(final Activity parent, final List<UsbDevice> checked) {
        if (parent == null)
            return null;

        final CameraDialog dialog = newInstance();
        if (checked != null) {
            for (final UsbDevice device: checked)
                dialog.selectedDevices.add(new WeakReference<UsbDevice>(device));
        }
        try {
            dialog.show(parent.getFragmentManager(), TAG);
            return dialog;
        } catch (final Exception e) {
        }

        return null;
    }

    /**
     * Maps DialogInterface.cancel to dismiss, which does not run onCancel, so no result reaches
     * the parent through this path.
     */
    @Override
    public void cancel() {
        dismiss();
    }

    /**
     * Returns null without permission. With permission, it prefers the name from the monitor's
     * control block for the device and otherwise reads device info through the monitor's
     * UsbManager.
     */
    public String getUsbDeviceProductName(final UsbDevice device) {
        String productName = null;
        if (mUSBMonitor != null && mUSBMonitor.hasPermission(device)) {

            final USBMonitor.UsbControlBlock ctrlBlock = mUSBMonitor.getUsbControlBlock(device);
            if (ctrlBlock != null) {
                productName = ctrlBlock.getProductName();
            } else {
                productName = USBMonitor.updateDeviceInfo(this.mUSBMonitor.mUsbManager, device, null).product;
            }
        }

        return productName;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // Any exception here is swallowed and leaves the adapter null, so onCreateDialog shows
            // the prompt message instead of a list.
            if (activity instanceof CameraDialogParent) {
                mUSBMonitor = ((CameraDialogParent)activity).getUSBMonitor();
                if (mUSBMonitor != null) {
                    mDeviceListAdapter = new DeviceListAdapter(activity, mUSBMonitor.getDeviceList(), selectedDevices);
                }
            }
        } catch (final Exception e) {}
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Activity parent =  getActivity();
        if (parent instanceof CameraDialogParent) {
            ((CameraDialogParent)parent).onDialogResult(true);
        }
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(final Bundle saveInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.devices);
        // The positive slot carries the cancel label. Its click only dismisses and skips onCancel,
        // so it reports canceled as true itself.
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (getActivity() instanceof CameraDialogParent) {
                    ((CameraDialogParent) getActivity()).onDialogResult(true);
                }
            }
        });
        if (mDeviceListAdapter == null || mDeviceListAdapter.getCount() == 0) {
            builder.setMessage(R.string.uvc_device_prompt);
        } else {
            // The -1 leaves no row preselected, since checked rows are drawn by the adapter's own
            // radio button. A tap reports canceled as false, requests permission, then closes the
            // dialog; a null item is ignored and the dialog stays open.
            builder.setSingleChoiceItems(mDeviceListAdapter, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int position) {
                            final UsbDevice device = mDeviceListAdapter.getItem(position);
                            if (device != null && mUSBMonitor != null) {
                                Activity parent =  getActivity();
                                if (parent instanceof CameraDialogParent) {
                                    ((CameraDialogParent)parent).onDialogResult(false);
                                }
                                mUSBMonitor.requestPermission(device);
                                dialog.dismiss();
                            }
                        }
                    });
        }
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Keeps a filtered copy of the monitor's list, taken once in the constructor, so devices
     * attached later do not appear while this adapter lives.
     */
    private final class DeviceListAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        private final List<UsbDevice> mList;
        private final List<WeakReference<UsbDevice>> mListSelected;

        DeviceListAdapter(final Context context, final List<UsbDevice> list,
                          final List<WeakReference<UsbDevice>> listSelected) {

            mInflater = LayoutInflater.from(context);
            mListSelected = listSelected;
            mList = new ArrayList<UsbDevice>();
            // Keeps only the devices for which USBMonitor.deviceIsUVC returns false.
            for (final UsbDevice device : list) {
                if (!USBMonitor.deviceIsUVC(device)) {
                    mList.add(device);
                }
            }
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public UsbDevice getItem(final int position) {
            // Out-of-range positions give null, which getView and the click listener both treat as
            // no device.
            if (position >= 0 && position < mList.size()) {
                return mList.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View view, final ViewGroup parent) {
            View rootView = view;
            if (rootView == null) {
                rootView = mInflater.inflate(R.layout.listitem_device, parent, false);
                // The subtitle's own colours, for rows of permitted devices once recycled.
                rootView.setTag(((TextView) rootView.findViewById(android.R.id.text2)).getTextColors());
            }
            final TextView title = rootView.findViewById(android.R.id.text1);
            final TextView subtitle = rootView.findViewById(android.R.id.text2);

            final UsbDevice device = getItem(position);
            if (device != null) {
                String name = device.getProductName();
                // Three sources are tried in turn: the device's own product name, then
                // getUsbDeviceProductName, then a VID/PID string. For example, vendor 0x12AB with
                // product 0x34 gives USB\VID_12AB&PID_0034.
                if (TextUtils.isEmpty(name) || (name.trim().isEmpty())) {
                    name = getUsbDeviceProductName(device);
                }
                if (TextUtils.isEmpty(name) || (name.trim().isEmpty()))
                    name = String.format("USB\\VID_%04X&PID_%04X", device.getVendorId(),
                            device.getProductId());
                title.setText(name);
                subtitle.setText(device.getDeviceName());
                // A recycled row may still carry the accent colour from an earlier device, so both
                // branches set the colour explicitly.
                if (mUSBMonitor != null && !mUSBMonitor.hasPermission(device))
                    subtitle.setTextColor(getResources().getColor(R.color.colorAccent));
                else
                    subtitle.setTextColor((ColorStateList) rootView.getTag());
                final RadioButton rb = rootView.findViewById(R.id.radiobtn);
                // Cleared first for the same recycling reason. A collected weak reference returns
                // null, which never equals a device.
                rb.setChecked(false);
                for (final WeakReference<UsbDevice> ref: mListSelected) {
                    if (device.equals(ref.get())) {
                        rb.setChecked(true);
                        break;
                    }
                }
            }

            return rootView;
        }

    }

    /**
     * Must be implemented by the activity that shows the dialog; without it the dialog has no
     * monitor and shows only the prompt message.
     */
    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();
        void onDialogResult(boolean canceled);
    }
}

/*
 * Presents three spinners for video standard, input and deinterlace mode, and links the last two
 * to a capture device. Spinner positions are used directly as the device's index values, in the
 * order of the string-array resources. setService first selects the device's current values and
 * then stores a weak reference to the service. From then on, input and deinterlace selections are
 * pushed to the device at once, while the standard is only read through getStandard.
 */
package com.gallalio.android.easycaprecorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.gallalio.android.EasyCap.EasyCap;

import java.lang.ref.WeakReference;

public class EasyCapSettingsView extends LinearLayout implements OnItemSelectedListener {

    /**
     * Weak so the panel does not keep the service alive. It stays null until setService finds a
     * device, and selections have no effect while it is null.
     */
    private WeakReference serviceRef;
    private AppCompatSpinner standardSpinner;
    private AppCompatSpinner inputSpinner;
    private AppCompatSpinner deinterlaceSpinner;

    public EasyCapSettingsView(Context context) {
        super(context);
        initViews();
    }

    public EasyCapSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public EasyCapSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.dialog_easycap_settings, this);
        this.standardSpinner = findViewById(R.id.sp_standard);
        this.inputSpinner = findViewById(R.id.sp_input);
        this.deinterlaceSpinner = findViewById(R.id.sp_deinterlace);
        // The order of each array defines the index value sent to or read from the device.
        final String[] standards = getResources().getStringArray(R.array.list_norms);
        final String[] inputs = getResources().getStringArray(R.array.list_inputs_title);
        final String[] deinterlaces = getResources().getStringArray(R.array.list_deinterlace_title);
        final ArrayAdapter<String> standardsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, standards);
        standardsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final ArrayAdapter<String> inputsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, inputs);
        inputsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final ArrayAdapter<String> deinterlaceAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, deinterlaces);
        deinterlaceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.standardSpinner.setAdapter(standardsAdapter);
        this.inputSpinner.setAdapter(inputsAdapter);
        this.deinterlaceSpinner.setAdapter(deinterlaceAdapter);
        // These initial selections cannot reach a device, because serviceRef is still null.
        this.standardSpinner.setSelection(0);
        this.inputSpinner.setSelection(0);
        this.deinterlaceSpinner.setSelection(0);

        // The standard spinner has no listener, so its value is only read by callers through
        // getStandard.
        this.inputSpinner.setOnItemSelectedListener(this);
        this.deinterlaceSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Like the other two getters, this returns AdapterView.INVALID_POSITION (-1) when nothing is
     * selected.
     */
    public int getDeinterlace() {
        return deinterlaceSpinner.getSelectedItemPosition();
    }

    public int getInput() {
        return inputSpinner.getSelectedItemPosition();
    }

    public int getStandard() {
        return standardSpinner.getSelectedItemPosition();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Selections made before setService, or after the service has been collected, are dropped.
        if (serviceRef != null) {
            final EasyCapService srv = (EasyCapService)serviceRef.get();
            if (srv != null) {
                final EasyCap cam = srv.getEasyCap();
                if (cam != null) {
                    if (adapterView == inputSpinner) {
                        cam.setInputIndex(position);
                    } else if (adapterView == deinterlaceSpinner) {
                        cam.setDeinterlaceType(position);
                    }
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * srv must not be null. If it has no device, nothing is loaded and the reference is not
     * stored, so the panel stays disconnected.
     */
    public void setService(final EasyCapService srv) {
        final EasyCap cam = srv.getEasyCap();
        if (cam == null) return;
        this.standardSpinner.setSelection(cam.getStandard());
        this.inputSpinner.setSelection(cam.getInputIndex());
        this.deinterlaceSpinner.setSelection(cam.getDeinterlaceType());
        ((TextView)findViewById(R.id.tv_device)).setText(cam.getProductName());
        this.serviceRef = new WeakReference<EasyCapService>(srv);
    }
}

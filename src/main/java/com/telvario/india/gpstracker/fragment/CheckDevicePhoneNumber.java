/*
 * Dialog that asks for a device's country code and phone number. It writes them into the
 * `GPSDevice` passed in its arguments under "device", saves that device through a new DAO session
 * and tells the listener. It must be created with `getInstance`, which sets the title-less style,
 * the listener and the arguments. OK with either field empty, or Cancel, closes the dialog without
 * saving. The listener lives only in a field, not in the arguments.
 */
package com.telvario.india.gpstracker.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.ui.widget.ValidationEditText;

public class CheckDevicePhoneNumber extends AppCompatDialogFragment implements View.OnClickListener {

    private static final String TAG = "CheckDevicePhone";

    private ValidationEditText mCountryCode;
    private ValidationEditText mPhoneNumber;


    /**
     * `args` must hold a `Serializable` `GPSDevice` under the key "device", because `save` casts
     * and uses it without a null check.
     */
    public static CheckDevicePhoneNumber getInstance(Bundle args, OnUpdateDevicePhoneNumberDone listener) {
        CheckDevicePhoneNumber checkDevicePhoneNumber = new CheckDevicePhoneNumber();
        // Theme 0 keeps the default dialog theme.
        checkDevicePhoneNumber.setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, 0);
        checkDevicePhoneNumber.mListener = listener;
        checkDevicePhoneNumber.setArguments(args);
        return checkDevicePhoneNumber;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Only outside touches are blocked; the back key can still cancel the dialog.
        dialog.setCanceledOnTouchOutside(false);
        // Makes the dialog as wide as the screen, with its height following the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_check_device_phone_number, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.ok).setOnClickListener(this);

        // Read by `save`, which runs only after the view exists, because only these views' buttons
        // trigger it.
        mCountryCode = (ValidationEditText) view.findViewById(R.id.device_country_code);
        mPhoneNumber = (ValidationEditText) view.findViewById(R.id.device_phone_number);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                save();
                break;
            case R.id.cancel:
                dismiss();
                break;
        }
    }

    private void save() {
        // No error is shown: an empty field just closes the dialog and nothing is saved.
        if (mCountryCode.isEmpty() || mPhoneNumber.isEmpty()) {
            dismiss();
        } else {
            String countryCode = mCountryCode.getValue();
            String phoneNumber = mPhoneNumber.getValue();

            // The listener gets this same edited object, so the caller sees the new numbers
            // without reloading.
            GPSDevice device = (GPSDevice) getArguments().getSerializable("device");
            device.setCountryCode(countryCode);
            device.setPhoneNumber(phoneNumber);
            // Saves the edited device before the listener runs, so a listener that reloads sees
            // the new values.
            AppApplication.getNewSession().getGPSDeviceDao().update(device);
            // update ui; a dialog recreated (e.g. on rotation) has no listener, and the row is
            // saved all the same
            if (mListener != null) {
                mListener.onUpdateDone(device);
            }
            dismiss();
        }
    }


    /**
     * Set only by `getInstance`, so the system's no-argument construction on recreation leaves it
     * null.
     */
    private OnUpdateDevicePhoneNumberDone mListener;

    public interface OnUpdateDevicePhoneNumberDone {
        void onUpdateDone(GPSDevice device);
    }
}

/*
 * Sends an APN configuration to a tracker device as an SMS built from the form fields. A button
 * click first checks the required fields, then asks PermissionUtil to check SEND_SMS. The
 * permission callbacks either send at once, show a rationale dialog before requesting, or request
 * directly. Sending goes through a confirm dialog, and only on confirm is the SMS body built and
 * handed to SmsManager with a sent-status PendingIntent for ACTION_RECEIVER_MESSAGE.
 */
package com.telvario.india.gpstracker.ui;

import android.Manifest;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.PermissionChecker;
import android.telephony.SmsManager;
import android.view.View;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.base.ReceiverMessageActivity;
import com.telvario.india.gpstracker.interfaces.IPermissionCallBack;
import com.telvario.india.gpstracker.interfaces.OnSendMessage;
import com.telvario.india.gpstracker.ui.widget.ValidationEditText;
import com.telvario.india.gpstracker.utils.PermissionUtil;

public class APNSettingActivity extends ReceiverMessageActivity implements View.OnClickListener,IPermissionCallBack {

    //<editor-fold desc="Defined">
    private final static String APN_CODE = "*apn*";
    //</editor-fold>

    //<editor-fold desc="Views">
    private ValidationEditText mCountryCode;
    private ValidationEditText mPhoneNumber;
    private ValidationEditText mAPN;
    private ValidationEditText mUserName;
    private ValidationEditText mPassword;
    //</editor-fold>

    //<editor-fold desc="Overrides">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apnsetting);
        setupToolbar();
        setupView();
    }
    //</editor-fold>

    //<editor-fold desc="Initial">
    private void setupView() {
        mCountryCode = (ValidationEditText) findViewById(R.id.edit_device_country_code);
        mPhoneNumber = (ValidationEditText) findViewById(R.id.edit_device_phone_number);
        mAPN = (ValidationEditText) findViewById(R.id.apn_setting_apn);
        mUserName = (ValidationEditText) findViewById(R.id.apn_setting_username);
        mPassword = (ValidationEditText) findViewById(R.id.apn_setting_password);

        findViewById(R.id.btn_apn_setting).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The permission check, and so any send, happens only when the required fields are filled;
        // otherwise valueIsEmpty has already shown a toast and moved focus.
        if (!valueIsEmpty()) {
            PermissionUtil.checkPermission(Manifest.permission.SEND_SMS, this, this);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Inner Methods">

    private boolean valueIsEmpty() {
        // Checks the fields in the order country code, phone number, APN and stops at the first
        // empty one, so only one toast appears and focus lands on that field. User name and
        // password are optional and are not checked here.
        boolean res = false;
        if (mCountryCode.isEmpty()) {
            showToastShort("Country Code can not be empty");
            mCountryCode.requestFocus();
            res = true;
        } else if (mPhoneNumber.isEmpty()) {
            showToastShort("Phone number can not be empty");
            mPhoneNumber.requestFocus();
            res = true;
        } else if (mAPN.isEmpty()) {
            showToastShort("apn can not be empty");
            mAPN.requestFocus();
            res = true;
        }
        return res;
    }

    private void sendAPNSetting() {
        // Nothing is sent unless the user confirms, because onCancel does nothing.
        alertSendMessageDialog(this, new OnSendMessage() {
            @Override
            public void onConfirm() {
                // The destination is the two fields joined with no separator, e.g. country code
                // "44" and number "7700900123" give "447700900123".
                String destinationAddress = mCountryCode.getText().toString() +
                        mPhoneNumber.getText().toString();

                String smsContent = APN_CODE + mAPN.getText().toString() + "*";
                // user name can empty
                if (mUserName.length() > 0) {
                    smsContent += mUserName.getText().toString() + "*";
                }

                // Password can empty
                if (mPassword.length() > 0) {
                    smsContent += mPassword.getText().toString() + "*";
                }

                // Example: APN "internet", user "u" and no password give
                // "*apn*internet*u**GPRS*2"; with both optional fields empty the body is
                // "*apn*internet**GPRS*2".
                smsContent += "*GPRS*2";

                SmsManager smsManager = SmsManager.getDefault();
                // The PendingIntent is passed as the sentIntent, so the ACTION_RECEIVER_MESSAGE
                // broadcast fires when the platform reports the send outcome. The delivery intent
                // is null, so no delivery report is requested.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(APNSettingActivity.this, 0, new Intent(ACTION_RECEIVER_MESSAGE), 0);

                smsManager.sendTextMessage(destinationAddress, null, smsContent, pendingIntent, null);
                // The sending dialog opens as soon as the message is handed to SmsManager, before
                // any send result arrives.
                showSendingDialog();
            }

            @Override
            public void onCancel() {

            }
        },R.style.APNSettingDialogTheme);
    }

    //</editor-fold>

    //<editor-fold desc="Interface Implements">
    @Override
    public void onPermissionGranted() {
        // Reached when PermissionUtil finds SEND_SMS already granted.
        sendAPNSetting();
    }

    @Override
    public void onShouldShowRequestPermissionRationale() {
        // The runtime request is made only when the user presses the rationale dialog's button.
        showSendSMSRequestPermissionDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestSendSMSPermission();
            }
        },R.style.APNSettingDialogTheme);
    }

    @Override
    public void onShouldNotShowRequestPermissionRationale() {
        requestSendSMSPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 11 is the SEND_SMS permission request code
        if (requestCode == 11) {
            // An empty grantResults array means the request was interrupted, and it is treated the
            // same as a denial.
            if (grantResults.length > 0) {
                if (grantResults[0] == PermissionChecker.PERMISSION_GRANTED) {
                    sendAPNSetting();
                } else {
                    showToastShort("have no sms permission");
                }
            } else {
                showToastShort("have no sms permission");
            }
        }
    }
    //</editor-fold>
}

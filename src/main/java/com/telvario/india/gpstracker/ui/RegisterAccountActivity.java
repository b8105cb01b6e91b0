/*
 * Registers the app with a GPS tracker by sending it a configuration SMS built from the form
 * fields. A tap on the register button first validates the six inputs, then checks the SEND_SMS
 * permission. The permission callbacks and onRequestPermissionsResult lead either to doRegister or
 * to a permission request. doRegister asks for confirmation, sends the text to the device's
 * number, and shows a sending dialog; the send outcome is broadcast as ACTION_RECEIVER_MESSAGE.
 */
package com.telvario.india.gpstracker.ui;

import android.Manifest;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.telephony.SmsManager;
import android.view.View;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.base.ReceiverMessageActivity;
import com.telvario.india.gpstracker.interfaces.IPermissionCallBack;
import com.telvario.india.gpstracker.interfaces.OnSendMessage;
import com.telvario.india.gpstracker.ui.widget.ValidationEditText;
import com.telvario.india.gpstracker.utils.PermissionUtil;

/**
 * 注册账号界面
 */

public class RegisterAccountActivity extends ReceiverMessageActivity implements View.OnClickListener, IPermissionCallBack {
    private static final String TAG = RegisterAccountActivity.class.getSimpleName();
    /**
     * Fixed prefix that opens every registration SMS, placed directly before the password.
     */
    private static final String MASTER_CODE = "*master*";
    private ValidationEditText deviceCountryCode;
    private ValidationEditText devicePhoneNumber;
    private ValidationEditText mobileCountryCode;
    private ValidationEditText mobilePhoneNumber;
    private ValidationEditText password;
    private ValidationEditText confirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_account);
        setupToolbar();
        setupView();
    }

    /** 构建基础界面 */
    private void setupView() {
        findViewById(R.id.btn_register).setOnClickListener(this);
        deviceCountryCode = (ValidationEditText) findViewById(R.id.edit_device_country_code);
        devicePhoneNumber = (ValidationEditText) findViewById(R.id.edit_device_phone_number);
        mobileCountryCode = (ValidationEditText) findViewById(R.id.edit_mobile_country_code);
        mobilePhoneNumber = (ValidationEditText) findViewById(R.id.edit_mobile_phone_number);
        password = (ValidationEditText) findViewById(R.id.edit_register_password);
        confirmPassword = (ValidationEditText) findViewById(R.id.edit_register_confirm_password);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                // valueIsEmpty returns true when any field is missing or the passwords differ, so
                // the permission check runs only for a fully valid form.
                if (!valueIsEmpty()) {
                    // The activity serves as both the context and the IPermissionCallBack, so the
                    // outcome comes back through onPermissionGranted or one of the rationale
                    // methods below.
                    PermissionUtil.checkPermission(Manifest.permission.SEND_SMS, this, this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 11 is handled, and only the first grant result decides. An empty
        // results array, as when the prompt is dismissed, counts as a refusal.
        if (requestCode == 11) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 允许
                doRegister();
            } else {
                // 拒绝
                showToastShort("No SMS Permission");
            }
        }
    }

    /** 开始注册 */
    private void doRegister() {
        // Nothing is sent until the user confirms the dialog; onCancel leaves the form as it is
        // and sends nothing.
        alertSendMessageDialog(this, new OnSendMessage() {
            @Override
            public void onConfirm() {
                // The SMS goes to the tracker, not to the phone: its country code and number are
                // joined with no separator, so "91" and "12345" give "9112345".
                String accountPhoneNumber = deviceCountryCode.getValue() + devicePhoneNumber.getValue();
                // With password 123456, mobile country code 91 and mobile number 12345, this
                // builds "*master*123456*9112345**GPRS*2".
                String registerMessage = MASTER_CODE +
                        password.getValue() + "*" +
                        mobileCountryCode.getValue() + mobilePhoneNumber.getValue() +
                        "**GPRS*2";
                SmsManager smsManager = SmsManager.getDefault();
                // 发送注册信息
                Intent intent = new Intent(ACTION_RECEIVER_MESSAGE);
                // When the radio reports the send result, the system broadcasts
                // ACTION_RECEIVER_MESSAGE. Request code 0 and flags 0 make repeated registrations
                // share one PendingIntent, and no delivery intent is given, so only sending is
                // reported.
                PendingIntent sentIntent = PendingIntent.getBroadcast(RegisterAccountActivity.this, 0, intent, 0);
                smsManager.sendTextMessage(
                        accountPhoneNumber,
                        null,
                        registerMessage,
                        sentIntent,
                        null
                );
                showSendingDialog();
            }

            @Override
            public void onCancel() {
            }
        }, R.style.RegisterAccountDialogTheme);
    }

    /** 控件非空校验 */
    private boolean valueIsEmpty() {
        // Fields are checked top to bottom and only the first failure is reported, with focus
        // moved to that field; the method returns true for failure, not for success.
        if (deviceCountryCode.isEmpty()) {
            this.showToastShort("Country code can not be empty");
            deviceCountryCode.requestFocus();
        } else if (devicePhoneNumber.isEmpty()) {
            this.showToastShort("Phone number can not be empty");
            devicePhoneNumber.requestFocus();
        } else if (mobileCountryCode.isEmpty()) {
            this.showToastShort("Country code can not be empty");
            mobileCountryCode.requestFocus();
        } else if (mobilePhoneNumber.isEmpty()) {
            this.showToastShort("Phone number can not be empty");
            mobilePhoneNumber.requestFocus();
        } else if (password.isEmpty()) {
            this.showToastShort("Password can not be empty");
            password.requestFocus();
        } else if (confirmPassword.isEmpty()) {
            this.showToastShort("confirmPassword can not be empty");
            confirmPassword.requestFocus();
        } else if (!password.getValue().equals(confirmPassword.getValue())) {
            this.showToastShort("Two password are not match. Please retry.");
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onPermissionGranted() {
        doRegister();
    }

    @Override
    public void onShouldShowRequestPermissionRationale() {
        // Shows an explanation dialog first, and the system prompt is requested only when the user
        // presses its button.
        showSendSMSRequestPermissionDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestSendSMSPermission();
            }
        }, R.style.RegisterAccountDialogTheme);
    }

    @Override
    public void onShouldNotShowRequestPermissionRationale() {
        // No explanation is needed, so the permission is requested straight away; the answer
        // arrives in onRequestPermissionsResult.
        requestSendSMSPermission();
    }
}

/*
 * Base activity that shows whether a message send succeeded, driven by a broadcast whose action is
 * `receiver_message`. The receiver is registered in `onCreate` and unregistered in `onDestroy`, so
 * it is live for the activity's whole life. A subclass asks for confirmation with
 * `alertSendMessageDialog`, can request `SEND_SMS` with `requestSendSMSPermission`, and calls
 * `showSendingDialog` before sending. When the broadcast arrives, its result code picks
 * `onSendMessageSuccess` or `onSendMessageFailure`. Both of these change `mSendingSMSDialog`, so
 * `showSendingDialog` must have run first.
 */
package com.telvario.india.gpstracker.base;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.interfaces.OnSendMessage;
import com.telvario.india.gpstracker.utils.ViewUtil;

public class ReceiverMessageActivity extends BaseActivity {
    /**
     * Whoever reports the send outcome must broadcast with exactly this action, or the receiver
     * never fires.
     */
    public static final String ACTION_RECEIVER_MESSAGE = "receiver_message";

    private BroadcastReceiver mReceiver;
    protected SweetAlertDialog mSendingSMSDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mReceiver == null) {
            // Only one receiver per activity instance, so `onDestroy` can unregister the same
            // object that was registered.
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The result code is the one set on the incoming broadcast. Only `RESULT_OK`
                    // (-1) counts as success, and every other code, including 0, goes to the
                    // failure path.
                    int resultCode = getResultCode();
                    if (resultCode == RESULT_OK) {
                        onSendMessageSuccess();
                    } else {
                        onSendMessageFailure();
                    }
                }
            };
        }

        // Registered in `onCreate` and paired with the `unregisterReceiver` in `onDestroy`. Moving
        // either call without the other leaks the receiver or unregisters one that was never
        // registered.
        registerReceiver(mReceiver, new IntentFilter(ACTION_RECEIVER_MESSAGE));
    }


    /**
     * Confirm calls `onConfirm` and Cancel calls `onCancel`. With a null listener, both buttons
     * just close the dialog.
     */
    protected void alertSendMessageDialog(Context context, final OnSendMessage onSendMessage, int theme) {
        new AlertDialog
                .Builder(context, theme)
                .setMessage(getString(R.string.send_message_alert))
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onSendMessage != null) {
                            onSendMessage.onCancel();
                        }
                    }
                })
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onSendMessage != null) {
                            onSendMessage.onConfirm();
                        }
                    }
                })
                .show();
    }

    protected void showSendingDialog() {
        // Keeps the progress dialog so the success and failure handlers can turn it into a result
        // dialog. Calling this again replaces the reference, and only the newest dialog is
        // updated.
        mSendingSMSDialog = ViewUtil.createDialog(this, SweetAlertDialog.PROGRESS_TYPE, "Sending Message", true);
    }

    /**
     * ALLOW runs the caller's listener, typically to ask for the permission again. CANCEL has no
     * listener and only closes the dialog.
     */
    protected void showSendSMSRequestPermissionDialog(DialogInterface.OnClickListener onClickListener, int theme) {
        new AlertDialog
                .Builder(this, theme)
                .setMessage("SMS permission are required for this app." +
                        "do you want to try again?")
                .setPositiveButton("ALLOW", onClickListener)
                .setNegativeButton("CANCEL", null)
                .create()
                .show();
    }

    protected void requestSendSMSPermission() {
        // The result comes back to `onRequestPermissionsResult` with request code 11, so any
        // subclass handling it must check for 11.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.SEND_SMS},
                11);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    protected void onSendMessageSuccess() {
        // Reuses the progress dialog created by `showSendingDialog` rather than opening a new one.
        ViewUtil.changeDialogType(mSendingSMSDialog, SweetAlertDialog.SUCCESS_TYPE, "Message Sent");
    }

    protected void onSendMessageFailure() {
        ViewUtil.changeDialogType(mSendingSMSDialog, SweetAlertDialog.ERROR_TYPE, "Failure");
    }
}

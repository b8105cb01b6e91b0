/*
 * Lets the user type a command for one device and sends it with the device's serial number through
 * TokenRequest. A reply object carrying Result is shown in the result view on the main thread. Any
 * other body goes to TokenRequest's token check, and an array that passes that check means the
 * command failed, which is toasted.
 */
package com.telvario.india.gpstracker.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.ui.widget.ValidationEditText;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.TokenRequest;
import com.telvario.india.gpstracker.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a typed command to the device passed in "activated_device" through the server
 * (Command/SendCommand) and shows the server's answer.
 */
public class OnlineCommandActivity extends BaseActivity implements View.OnClickListener {

    private GPSDevice mCurrentDevice;
    private ValidationEditText mCommand;
    private TextView mResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_command);
        setupToolbar();
        setTitle(R.string.command_title);
        // The device only supplies the heading and the SerialNumber param; the heading falls back
        // to the bare serial when the display name is empty.
        mCurrentDevice = (GPSDevice) getIntent().getSerializableExtra("activated_device");
        ((TextView) findViewById(R.id.command_device)).setText(TextUtils.isEmpty(mCurrentDevice.getDisplayName())
                ? mCurrentDevice.getSerialNumber() : getString(R.string.screens_device_name_serial,
                mCurrentDevice.getDisplayName(), mCurrentDevice.getSerialNumber()));
        mCommand = (ValidationEditText) findViewById(R.id.edit_command);
        mResult = (TextView) findViewById(R.id.command_result);
        findViewById(R.id.btn_send_command).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // isEmpty trims first, so a command of only spaces is refused here and focus returns to
        // the field without any request being sent.
        if (mCommand.isEmpty()) {
            showToastShort(getString(R.string.command_empty));
            mCommand.requestFocus();
            return;
        }
        // Clearing first keeps the previous answer from standing beside a new command while its
        // reply is pending.
        mResult.setText("");
        sendCommand(mCommand.getValue());
    }

    private void sendCommand(String command) {
        Map<String, Object> params = new HashMap<>();
        params.put("SerialNumber", mCurrentDevice.getSerialNumber());
        params.put("Command", command);
        new TokenRequest(this, "https://api.tracker.example/WebApi/Command/SendCommand", params) {
            @Override
            protected void onReply(String body) {
                // onReply runs on OkHttp's thread, so the text is set through the main handler. A
                // body that is not a JSON object parses to null and falls through to the array
                // handling below.
                final JSONObject result = JSONUtil.string2JSONObject(body);
                if (result != null && result.has("Result")) {
                    Utils.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            mResult.setText(result.optString("Result"));
                        }
                    });
                    return;
                }
                // A rejected token is answered with an array; anything else failed.
                super.onReply(body);
            }

            @Override
            protected void onResult(JSONArray result) {
                showToastShort(getString(R.string.command_failure));
            }
        }.send();
    }
}

package com.telvario.india.gpstracker.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.interfaces.CheckTokenCallback;
import com.telvario.india.gpstracker.interfaces.OnTokenUpdateDone;
import com.telvario.india.gpstracker.ui.widget.ValidationEditText;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.OkUtil;
import com.telvario.india.gpstracker.utils.Utils;
import com.telvario.india.gpstracker.utils.ViewUtil;

import java.io.IOException;
import java.util.Map;

import cn.pedant.SweetAlert.SweetAlertDialog;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a typed command to the device passed in "activated_device" through the server
 * (Command/SendCommand) and shows the server's answer.
 */
public class OnlineCommandActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "OnlineCommandActivity";

    private static final String URL = "https://api.tracker.example/WebApi/Command/SendCommand";

    private GPSDevice mCurrentDevice;
    private ValidationEditText mCommand;
    private TextView mResult;
    private SweetAlertDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_command);
        setupToolbar();
        setTitle(R.string.command_title);
        mCurrentDevice = (GPSDevice) getIntent().getSerializableExtra("activated_device");

        TextView device = (TextView) findViewById(R.id.command_device);
        if (TextUtils.isEmpty(mCurrentDevice.getDisplayName())) {
            device.setText(mCurrentDevice.getSerialNumber());
        } else {
            device.setText(getString(R.string.screens_device_name_serial,
                    mCurrentDevice.getDisplayName(), mCurrentDevice.getSerialNumber()));
        }
        mCommand = (ValidationEditText) findViewById(R.id.edit_command);
        mResult = (TextView) findViewById(R.id.command_result);
        findViewById(R.id.btn_send_command).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send_command) {
            if (mCommand.isEmpty()) {
                showToastShort(getString(R.string.command_empty));
                mCommand.requestFocus();
                return;
            }
            mResult.setText("");
            mLoadingDialog = ViewUtil.createDialog(this, SweetAlertDialog.PROGRESS_TYPE,
                    getString(R.string.command_sending), true);
            sendCommand(mCommand.getValue(), false);
        }
    }

    /**
     * @param tokenRenewed true when the token was already renewed for this command
     */
    private void sendCommand(final String command, final boolean tokenRenewed) {
        Map<String, Object> params = DataUtil.getRequestParamsMap();
        params.put("SerialNumber", mCurrentDevice.getSerialNumber());
        params.put("Command", command);
        OkUtil.postEnqueue(URL, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showFailure(getString(R.string.request_time_out));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                Log.d(TAG, body);
                JSONArray array = JSONUtil.string2JSONArray(body);
                if (array != null) {
                    // Only a rejected token is answered with an array.
                    DataUtil.checkToken(array, new CheckTokenCallback() {
                        @Override
                        public void onTokenValidation(@NonNull JSONArray result) {
                            showFailure(getString(R.string.command_failure));
                        }

                        @Override
                        public void onTokenInvalidation() {
                            if (tokenRenewed) {
                                showFailure(getString(R.string.validation_token_failure));
                                return;
                            }
                            DataUtil.updateToken(new OnTokenUpdateDone() {
                                @Override
                                public void onUpdateTokenSuccess(String token) {
                                    sendCommand(command, true);
                                }
                            });
                        }
                    });
                    return;
                }
                final JSONObject result = JSONUtil.string2JSONObject(body);
                if (result == null || !result.has("Result")) {
                    showFailure(getString(R.string.command_failure));
                    return;
                }
                Utils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        mResult.setText(result.optString("Result"));
                    }
                });
            }
        });
    }

    /**
     * Safe from any thread.
     */
    private void showFailure(final String message) {
        Utils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                showToastShort(message);
            }
        });
    }

    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        dismissLoadingDialog();
        super.onDestroy();
    }
}

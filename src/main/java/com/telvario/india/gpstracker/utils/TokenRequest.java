package com.telvario.india.gpstracker.utils;

import android.support.annotation.NonNull;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.interfaces.CheckTokenCallback;
import com.telvario.india.gpstracker.interfaces.OnTokenUpdateDone;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * A screen's POST with the user's Id, ClientType and TokenPass added to its params. A failed
 * request toasts request_time_out; a rejected token is renewed and the request sent once more;
 * a refused renewal or a second rejection toasts validation_token_failure.
 */
public abstract class TokenRequest implements Callback {

    private final BaseActivity mActivity;
    private final String mUrl;
    private final Map<String, Object> mParams;
    private boolean mTokenRenewed;

    public TokenRequest(BaseActivity activity, String url, Map<String, Object> params) {
        mActivity = activity;
        mUrl = url;
        mParams = params;
    }

    public void send() {
        Map<String, Object> params = DataUtil.getRequestParamsMap();
        params.putAll(mParams);
        OkUtil.postEnqueue(mUrl, params, this);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        mActivity.showToastShort(mActivity.getString(R.string.request_time_out));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        onReply(response.body().string());
    }

    /**
     * On OkHttp's thread. Checks the token of an array reply (DataUtil.checkToken).
     */
    protected void onReply(String body) {
        DataUtil.checkToken(JSONUtil.string2JSONArray(body), new CheckTokenCallback() {
            @Override
            public void onTokenValidation(@NonNull JSONArray result) {
                onResult(result);
            }

            @Override
            public void onTokenInvalidation() {
                if (mTokenRenewed) {
                    mActivity.showToastShort(mActivity.getString(R.string.validation_token_failure));
                    return;
                }
                mTokenRenewed = true;
                DataUtil.updateToken(new OnTokenUpdateDone() {
                    @Override
                    public void onUpdateTokenSuccess(String token) {
                        send();
                    }

                    @Override
                    public void onUpdateTokenFailure() {
                        mActivity.showToastShort(mActivity.getString(R.string.validation_token_failure));
                    }
                });
            }
        });
    }

    /**
     * The accepted reply, on the main thread (empty when the body was no array).
     */
    protected abstract void onResult(JSONArray result);
}

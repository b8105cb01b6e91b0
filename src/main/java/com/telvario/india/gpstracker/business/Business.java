/*
 * Base for the app's HTTP calls. `execute` builds a POST from the subclass's `getUrl` and
 * `getRequestBody` on the background handler and runs it synchronously on the shared OkHttp
 * client. It then posts the outcome to the main handler. A 2xx reply goes to `success` with status
 * 1 and the raw body; the subclass parses it there and reports through one of the helpers. A
 * non-2xx reply or an exception during the call goes to `failure` with status 2. The helpers use
 * status 3 for an invalid token and 4 for no data. Subclasses must set `mCallback` before
 * `execute`, because every helper calls it without a null check.
 */
package com.telvario.india.gpstracker.business;

import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.utils.Utils;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class Business {

    /**
     * Assigned by subclass constructors, and invoked unconditionally by every reporting helper.
     */
    protected ICallback mCallback;

    protected Business() {
    }

    public void execute() {
        Utils.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                // `getUrl` and `getRequestBody` run here on the background thread, outside the
                // `try`, so they must not touch views.
                Request request = new Request.Builder()
                        .url(getUrl())
                        .post(getRequestBody())
                        .build();
                try {
                    Response response = AppApplication.getOkHttpClient().newCall(request).execute();
                    // A non-2xx reply is closed unread and treated like any other exception:
                    // status 2 with the time-out message.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new Exception();
                    }
                    // The body is read fully on the background thread into a final string, so the
                    // main-thread runnable can capture it.
                    final String body = response.body().string();

                    // Posting to the main handler means `success`, `failure` and therefore all
                    // `mCallback` methods run on the main thread.
                    Utils.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            success(new ResultObject
                                    .Builder()
                                    .setStatus(1)
                                    .setBody(body)
                                    .create());
                        }
                    });
                } catch (Exception e) {
                    Utils.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            failure(new ResultObject
                                    .Builder()
                                    .setStatus(2)
                                    .setMessage(AppApplication.getInstance().getString(R.string.request_time_out))
                                    .create());
                        }
                    });
                }
            }
        });
    }

    protected abstract RequestBody getRequestBody();

    protected abstract String getUrl();

    protected abstract void success(ResultObject resultObject);

    protected void responseOnTokenInvalidation(ResultObject resultObject) {
        // Status 3 means the server rejected the token, and it is reported through `onFailure`.
        resultObject.setStatus(3);
        resultObject.setMessage(AppApplication.getInstance().getString(R.string.validation_token_failure));
        mCallback.onFailure(resultObject);
    }

    protected void responseNoData(ResultObject resultObject){
        // Status 4 is delivered through `onSuccess`, not `onFailure`, so callers must check the
        // status before using `getObj`.
        resultObject.setStatus(4);
        resultObject.setMessage("No Data");
        mCallback.onSuccess(resultObject);
    }

    protected void responseSuccess(Object obj,ResultObject resultObject){
        // Status stays 1 and the raw body stays set, and the parsed object is added next to it.
        resultObject.setObj(obj);
        mCallback.onSuccess(resultObject);
    }

    protected void failure(ResultObject resultObject){
        mCallback.onFailure(resultObject);
    }
}

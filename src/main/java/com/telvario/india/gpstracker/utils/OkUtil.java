package com.telvario.india.gpstracker.utils;

import com.telvario.india.gpstracker.AppApplication;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Asynchronous JSON POSTs through the application's HTTP client.
 */
public class OkUtil {

    /**
     * POSTs the params as a JSON object; the callback runs on an OkHttp thread.
     */
    public static void postEnqueue(String url, Map<String, Object> params, Callback callback) {
        RequestBody body = RequestBody.create(Constant.JSON, new JSONObject(params).toString());
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        AppApplication.getOkHttpClient().newCall(request).enqueue(callback);
    }
}

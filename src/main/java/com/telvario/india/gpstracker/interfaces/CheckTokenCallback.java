package com.telvario.india.gpstracker.interfaces;

import android.support.annotation.NonNull;

import org.json.JSONArray;

/**
 * The outcome of DataUtil.checkToken, on the main thread.
 */
public interface CheckTokenCallback {

    /** The token was accepted; array is the reply (empty when there was none). */
    void onTokenValidation(@NonNull JSONArray array);

    /** The server answered that the token is stale. */
    void onTokenInvalidation();
}

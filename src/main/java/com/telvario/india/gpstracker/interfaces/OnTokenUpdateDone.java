package com.telvario.india.gpstracker.interfaces;

/**
 * Called by DataUtil.updateToken once a new token was obtained.
 */
public interface OnTokenUpdateDone {

    void onUpdateTokenSuccess(String token);
}

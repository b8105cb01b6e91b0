package com.telvario.india.gpstracker.interfaces;

/**
 * Called by DataUtil.updateToken once the logon answered.
 */
public interface OnTokenUpdateDone {

    void onUpdateTokenSuccess(String token);

    /** The logon refused the stored name and password; the token stays as it was. */
    void onUpdateTokenFailure();
}

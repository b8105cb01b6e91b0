package com.telvario.india.gpstracker.interfaces;

/**
 * The answer to the "send an SMS?" dialog.
 */
public interface OnSendMessage {

    void onConfirm();

    void onCancel();
}

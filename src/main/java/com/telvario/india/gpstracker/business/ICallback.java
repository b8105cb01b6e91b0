package com.telvario.india.gpstracker.business;

/**
 * Result of a Business request, delivered on the main thread.
 */
public interface ICallback {

    void onSuccess(ResultObject result);

    void onFailure(ResultObject result);
}

package com.telvario.india.gpstracker.reveiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Receives the address FetchAddressIntentService looks up, under the key "address", on the
 * handler's thread.
 */
public abstract class AddressResultReceiver extends ResultReceiver {

    public AddressResultReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected abstract void onReceiveResult(int resultCode, Bundle resultData);
}

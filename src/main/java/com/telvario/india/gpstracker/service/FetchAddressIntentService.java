/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the receiver and
 * position from the intent and asks the Geocoder for at most one address. It then joins that
 * address's lines and sends back either the text or a failure message through deliver. Once a
 * receiver is found, every outcome is reported: success with SUCCESS_RESULT and each failure with
 * FAILURE_RESULT.
 */
package com.telvario.india.gpstracker.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Turns a position into an address with the platform Geocoder. Extras: "receiver"
 * (ResultReceiver), "lat" and "lng" (double). The answer goes back to the receiver under
 * "address": the address lines joined by ", ", or a message saying why there is none.
 */
public class FetchAddressIntentService extends IntentService {
    private static final String TAG = "FetchAddressService";

    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        // Without a receiver there is nobody to answer, so the lookup is skipped.
        if (receiver == null) {
            Log.w(TAG, "no receiver, address not looked up");
            return;
        }
        // Missing extras read as 0, so an intent without a position looks up 0,0.
        double lat = intent.getDoubleExtra("lat", 0);
        double lng = intent.getDoubleExtra("lng", 0);

        if (!Geocoder.isPresent()) {
            deliver(receiver, FAILURE_RESULT, "No address found: geocoder not available");
            return;
        }
        List<Address> addresses;
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            addresses = geocoder.getFromLocation(lat, lng, 1);
        } catch (IOException e) {
            Log.e(TAG, "geocoder failed for " + lat + "," + lng, e);
            deliver(receiver, FAILURE_RESULT, "No address found: geocoder service not available");
            return;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "invalid position " + lat + "," + lng, e);
            deliver(receiver, FAILURE_RESULT, "No address found: invalid position");
            return;
        }
        if (addresses == null || addresses.isEmpty()) {
            deliver(receiver, FAILURE_RESULT, "No address found");
            return;
        }
        String text = joinLines(addresses.get(0));
        // An address whose lines are all blank joins to an empty string, which is reported as no
        // address.
        if (text.length() == 0) {
            deliver(receiver, FAILURE_RESULT, "No address found");
        } else {
            deliver(receiver, SUCCESS_RESULT, text);
        }
    }

    private static String joinLines(Address address) {
        StringBuilder builder = new StringBuilder();
        // getMaxAddressLineIndex() is -1 when the address has no lines.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            // Blank lines are skipped and the rest trimmed, so the lines "12 Main Rd ", "" and
            // "Pune" join to "12 Main Rd, Pune".
            if (line == null || line.trim().length() == 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(line.trim());
        }
        return builder.toString();
    }

    private static void deliver(ResultReceiver receiver, int resultCode, String address) {
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        // Failures also carry their message under "address", so the receiver can tell them apart
        // from an address only by resultCode.
        receiver.send(resultCode, bundle);
    }
}

// Stand-in for Google Play services' MapsInitializer (the real one needs the Play services app).
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/**
 * The real one loads the maps code from the Play services app; here the maps code is built in,
 * so initialising only records that it was done.
 */
public final class MapsInitializer {

    private static boolean sInitialized;

    private MapsInitializer() {
    }

    /** @return ConnectionResult.SUCCESS */
    public static synchronized int initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        sInitialized = true;
        return ConnectionResult.SUCCESS;
    }

    public static synchronized boolean isInitialized() {
        return sInitialized;
    }
}

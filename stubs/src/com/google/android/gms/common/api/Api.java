// Stand-in for Google Play services' Api (the real one needs the Play services app).
package com.google.android.gms.common.api;

/**
 * An API a GoogleApiClient can connect to. In this stand-in each API is backed by an Android
 * system service (e.g. LocationServices.API by the LocationManager); connecting fails when that
 * service is missing.
 */
public final class Api {

    private final String mName;
    private final String mSystemService;

    public Api(String name, String systemService) {
        mName = name;
        mSystemService = systemService;
    }

    public String getName() {
        return mName;
    }

    /** The Context.getSystemService name this API works through. */
    public String getSystemService() {
        return mSystemService;
    }
}

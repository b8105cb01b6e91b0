// Stand-in for Google Play services' UiSettings (the real one needs the Play services app).
package com.google.android.gms.maps;

/**
 * The map's UI switches; only the map toolbar one is used.
 */
public final class UiSettings {

    private boolean mMapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mMapToolbarEnabled;
    }
}

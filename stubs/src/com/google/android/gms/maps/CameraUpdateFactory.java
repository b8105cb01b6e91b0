// Stand-in for Google Play services' CameraUpdateFactory (the real one needs the Play services app).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Moves the target, keeps the zoom. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, Float.NaN, 0.0F);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, 0.0F);
    }

    /** One zoom level closer. */
    public static CameraUpdate zoomIn() {
        return new CameraUpdate(null, Float.NaN, 1.0F);
    }

    /** One zoom level farther. */
    public static CameraUpdate zoomOut() {
        return new CameraUpdate(null, Float.NaN, -1.0F);
    }
}

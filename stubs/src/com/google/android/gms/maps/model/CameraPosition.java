// Stand-in for Google Play services' CameraPosition (the real one needs the Play services app).
package com.google.android.gms.maps.model;

/**
 * Where the camera looks: a target and a zoom level (no tilt or bearing in this stand-in).
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        if (target == null) {
            throw new NullPointerException("null camera target");
        }
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}

// Stand-in for Google Play services' CameraUpdate (the real one needs the Play services app).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move made by CameraUpdateFactory: a new target (or none), and either an absolute zoom
 * or a zoom step.
 */
public final class CameraUpdate {

    private final LatLng mTarget;
    private final float mZoom;
    private final float mZoomBy;

    /**
     * @param target new target, null keeps the current one
     * @param zoom   absolute zoom, NaN keeps the current one and adds zoomBy
     */
    CameraUpdate(LatLng target, float zoom, float zoomBy) {
        mTarget = target;
        mZoom = zoom;
        mZoomBy = zoomBy;
    }

    /** The position this update leads to from the current one (zoom not yet clamped). */
    CameraPosition applyTo(CameraPosition current) {
        LatLng target = mTarget != null ? mTarget : current.target;
        float zoom = Float.isNaN(mZoom) ? current.zoom + mZoomBy : mZoom;
        return new CameraPosition(target, zoom);
    }
}

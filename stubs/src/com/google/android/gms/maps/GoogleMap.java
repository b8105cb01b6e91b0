// Stand-in for Google Play services' GoogleMap (the real one needs the Play services app).
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A map that keeps what it is handed: markers, polylines, camera, map type and the marker click
 * listener. Nothing is drawn but a plain colour on the map's view (one per map type). Camera
 * moves and animations apply at once. Like the real map, it must be used on the main thread.
 * Tests read it through getMarkers(), getPolylines(), getCameraPosition(), getMapType() and tap a
 * marker with performMarkerClick(Marker).
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    /** The real map's zoom range. */
    public static final float MIN_ZOOM = 2.0F;
    public static final float MAX_ZOOM = 21.0F;

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mMapType = MAP_TYPE_NORMAL;
    private OnMarkerClickListener mOnMarkerClickListener;
    private int mNextId;
    private View mSurface;

    public interface OnMarkerClickListener {
        /** @return true when the click is consumed (the camera then stays where it is) */
        boolean onMarkerClick(Marker marker);
    }

    /** Map fragments and MapView make one each; a test may make its own. */
    public GoogleMap() {
    }

    /** The view that shows this map; it is coloured by map type. */
    void setSurface(View surface) {
        mSurface = surface;
        paintSurface();
    }

    public Marker addMarker(MarkerOptions options) {
        checkMainThread();
        Marker marker = new Marker("m" + mNextId++, options);
        pruneRemoved();
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        checkMainThread();
        Polyline polyline = new Polyline("pl" + mNextId++, options);
        pruneRemoved();
        mPolylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and polyline. */
    public void clear() {
        checkMainThread();
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        for (Polyline polyline : mPolylines) {
            polyline.remove();
        }
        mMarkers.clear();
        mPolylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        checkMainThread();
        CameraPosition next = update.applyTo(mCameraPosition);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        mCameraPosition = new CameraPosition(next.target, zoom);
    }

    /** No animation here: the camera gets there at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void setMapType(int type) {
        checkMainThread();
        mMapType = type;
        paintSurface();
    }

    public int getMapType() {
        return mMapType;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /** The markers on the map, oldest first (removed ones left out). */
    public List<Marker> getMarkers() {
        pruneRemoved();
        return new ArrayList<>(mMarkers);
    }

    /** The polylines on the map, oldest first (removed ones left out). */
    public List<Polyline> getPolylines() {
        pruneRemoved();
        return new ArrayList<>(mPolylines);
    }

    /**
     * A tap on a marker: the listener gets it; when there is none or it returns false, the map's
     * default runs and centres the camera on the marker.
     *
     * @return true when the listener consumed the click
     */
    public boolean performMarkerClick(Marker marker) {
        checkMainThread();
        if (marker.isRemoved() || !mMarkers.contains(marker)) {
            throw new IllegalArgumentException(marker + " is not on this map");
        }
        if (mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker)) {
            return true;
        }
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        return false;
    }

    private void pruneRemoved() {
        Iterator<Marker> markers = mMarkers.iterator();
        while (markers.hasNext()) {
            if (markers.next().isRemoved()) {
                markers.remove();
            }
        }
        Iterator<Polyline> polylines = mPolylines.iterator();
        while (polylines.hasNext()) {
            if (polylines.next().isRemoved()) {
                polylines.remove();
            }
        }
    }

    private void paintSurface() {
        if (mSurface == null) {
            return;
        }
        int color;
        switch (mMapType) {
            case MAP_TYPE_NONE:
                color = Color.rgb(0xEE, 0xEE, 0xEE);
                break;
            case MAP_TYPE_SATELLITE:
                color = Color.rgb(0x3E, 0x4F, 0x35);
                break;
            default:
                color = Color.rgb(0xE9, 0xE5, 0xDC);
                break;
        }
        mSurface.setBackgroundColor(color);
    }

    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread");
        }
    }
}

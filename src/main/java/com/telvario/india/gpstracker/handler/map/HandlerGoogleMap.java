package com.telvario.india.gpstracker.handler.map;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a GoogleMap for the screens: markers tied to a device serial number (at most one per
 * serial number), lines, camera moves, zoom steps and the map type. Use it on the main thread.
 */
public class HandlerGoogleMap {

    private final GoogleMap mGoogleMap;
    /** Serial number -> that device's marker. */
    private final Map<String, Marker> mDeviceMarkers = new HashMap<>();

    public HandlerGoogleMap(GoogleMap googleMap) {
        mGoogleMap = googleMap;
    }

    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        mGoogleMap.setOnMarkerClickListener(listener);
    }

    /** A marker tied to no device. */
    public Marker addMarker(MarkerOptions options) {
        return mGoogleMap.addMarker(options);
    }

    /** The device's marker; an older marker of the same serial number is removed first. */
    public Marker addMarker(MarkerOptions options, String serialNumber) {
        hideMarker(serialNumber);
        Marker marker = mGoogleMap.addMarker(options);
        mDeviceMarkers.put(serialNumber, marker);
        return marker;
    }

    /** Removes the device's marker from the map, if it has one. */
    public void hideMarker(String serialNumber) {
        Marker marker = mDeviceMarkers.remove(serialNumber);
        if (marker != null) {
            marker.remove();
        }
    }

    /** The serial number the marker was added with, "" when it belongs to no device. */
    public String getSerialNumberByMarker(Marker marker) {
        for (Map.Entry<String, Marker> entry : mDeviceMarkers.entrySet()) {
            if (entry.getValue().equals(marker)) {
                return entry.getKey();
            }
        }
        return "";
    }

    public Polyline addPolyLine(PolylineOptions options) {
        return mGoogleMap.addPolyline(options);
    }

    /** Moves the camera to the point, keeping the zoom. */
    public void animateMoveCamera(LatLng latLng) {
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    public void animateMoveCameraAndSetZoom(LatLng latLng, float zoom) {
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }

    public float getZoomLevel() {
        return mGoogleMap.getCameraPosition().zoom;
    }

    /** One zoom level closer. */
    public void zoomUp() {
        mGoogleMap.animateCamera(CameraUpdateFactory.zoomIn());
    }

    /** One zoom level farther. */
    public void zoomDown() {
        mGoogleMap.animateCamera(CameraUpdateFactory.zoomOut());
    }

    public void setMapType(int mapType) {
        mGoogleMap.setMapType(mapType);
    }

    /** Removes every marker and line, device markers included. */
    public void clear() {
        mGoogleMap.clear();
        mDeviceMarkers.clear();
    }
}

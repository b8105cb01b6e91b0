package com.telvario.india.gpstracker.interfaces;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Receives a route from GMapDirection, on the main thread.
 */
public interface OnGetDirectionListener {
    /**
     * @param points the route from origin to destination; empty when there is none
     */
    void onGetDirectionSuccess(List<LatLng> points);
}

// Stand-in for Google Play services' Marker (the real one needs the Play services app).
package com.google.android.gms.maps.model;

/**
 * A marker on a GoogleMap. remove() takes it off its map (GoogleMap drops removed markers).
 */
public final class Marker {

    private final String mId;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private boolean mRemoved;

    /** Made by GoogleMap.addMarker. */
    public Marker(String id, MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        mId = id;
        mPosition = options.getPosition();
        mIcon = options.getIcon();
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mPosition = latLng;
    }

    /** The picture last set through MarkerOptions.icon or setIcon (null: the default pin). */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void remove() {
        mRemoved = true;
    }

    /** True once remove() ran or the map was cleared. */
    public boolean isRemoved() {
        return mRemoved;
    }

    @Override
    public String toString() {
        return "Marker " + mId + " at " + mPosition;
    }
}

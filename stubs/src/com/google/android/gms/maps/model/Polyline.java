// Stand-in for Google Play services' Polyline (the real one needs the Play services app).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line on a GoogleMap. remove() takes it off its map (GoogleMap drops removed lines).
 */
public final class Polyline {

    private final String mId;
    private final List<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;
    private boolean mRemoved;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(String id, PolylineOptions options) {
        mId = id;
        mPoints = new ArrayList<>(options.getPoints());
        mWidth = options.getWidth();
        mColor = options.getColor();
    }

    public String getId() {
        return mId;
    }

    /** A copy of the points, as the real class returns. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints.clear();
        mPoints.addAll(points);
    }

    public float getWidth() {
        return mWidth;
    }

    public int getColor() {
        return mColor;
    }

    public void remove() {
        mRemoved = true;
    }

    /** True once remove() ran or the map was cleared. */
    public boolean isRemoved() {
        return mRemoved;
    }
}

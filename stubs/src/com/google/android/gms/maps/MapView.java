// Stand-in for Google Play services' MapView (the real one needs the Play services app).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain view coloured by its map's type; no tiles. As with the real MapView, the owner must
 * forward onCreate before the map is handed out: getMapAsync callbacks wait for it, then run on
 * the main thread.
 */
public class MapView extends FrameLayout {

    private final GoogleMap mMap;
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private boolean mCreated;

    public MapView(Context context) {
        this(context, new GoogleMap());
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMap = new GoogleMap();
        mMap.setSurface(this);
    }

    /** The map fragments' view, showing the fragment's map. */
    MapView(Context context, GoogleMap map) {
        super(context);
        mMap = map;
        mMap.setSurface(this);
    }

    public void onCreate(Bundle savedInstanceState) {
        mCreated = true;
        for (OnMapReadyCallback callback : mPendingCallbacks) {
            deliver(mMap, callback);
        }
        mPendingCallbacks.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mCreated) {
            deliver(mMap, callback);
        } else {
            mPendingCallbacks.add(callback);
        }
    }

    /** Hands the map to the callback on the main thread (the map fragments' getMapAsync too). */
    static void deliver(final GoogleMap map, final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}

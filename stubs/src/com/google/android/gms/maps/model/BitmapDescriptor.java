// Stand-in for Google Play services' BitmapDescriptor (the real one needs the Play services app).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker picture: either a bitmap or a drawable resource id. Made by BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {

    private final Bitmap mBitmap;
    private final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }

    /** The bitmap, or null when the picture is a resource. */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** The resource id, or 0 when the picture is a bitmap. */
    public int getResourceId() {
        return mResourceId;
    }
}

// Stand-in for Google Play services' FusedLocationProviderApi (the real one needs the Play services app).
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Location updates through a connected GoogleApiClient; see LocationServices.FusedLocationApi.
 */
public interface FusedLocationProviderApi {

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}

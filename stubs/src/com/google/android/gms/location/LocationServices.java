// Stand-in for Google Play services' LocationServices (the real one needs the Play services app).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fused provider here hands on to android.location.LocationManager: high accuracy listens to
 * the GPS and network providers, other priorities to the network provider (GPS when there is no
 * network provider). Every fix of those providers goes to the LocationListener on the calling
 * thread's looper (the main one when the thread has none).
 */
public final class LocationServices {

    public static final Api API = new Api("LocationServices.API", Context.LOCATION_SERVICE);

    public static final FusedLocationProviderApi FusedLocationApi = new LocationManagerFusedApi();

    private LocationServices() {
    }

    private static final class LocationManagerFusedApi implements FusedLocationProviderApi {

        /** The LocationManager listener relaying to each app listener. */
        private final Map<LocationListener, Relay> mRelays = new HashMap<>();

        @Override
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        LocationListener listener) {
            LocationManager manager = locationManager(client);
            // A repeated request for the same listener replaces the earlier one.
            removeRelay(listener);
            Relay relay = new Relay(manager, listener);
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            for (String provider : providersFor(manager, request.getPriority())) {
                manager.requestLocationUpdates(provider, request.getInterval(), 0.0F, relay, looper);
            }
            mRelays.put(listener, relay);
        }

        @Override
        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            locationManager(client);
            removeRelay(listener);
        }

        private void removeRelay(LocationListener listener) {
            Relay relay = mRelays.remove(listener);
            if (relay != null) {
                relay.mManager.removeUpdates(relay);
            }
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        private static List<String> providersFor(LocationManager manager, int priority) {
            List<String> all = manager.getAllProviders();
            List<String> ret = new ArrayList<>(2);
            boolean hasGps = all.contains(LocationManager.GPS_PROVIDER);
            boolean hasNetwork = all.contains(LocationManager.NETWORK_PROVIDER);
            if (hasNetwork) {
                ret.add(LocationManager.NETWORK_PROVIDER);
            }
            if (hasGps && (priority == LocationRequest.PRIORITY_HIGH_ACCURACY || !hasNetwork)) {
                ret.add(LocationManager.GPS_PROVIDER);
            }
            return ret;
        }
    }

    private static final class Relay implements android.location.LocationListener {

        private final LocationManager mManager;
        private final LocationListener mListener;

        Relay(LocationManager manager, LocationListener listener) {
            mManager = manager;
            mListener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            mListener.onLocationChanged(location);
        }
    }
}

/*
 * Fetches a route between two points from the Maps directions web service. A Builder collects
 * origin, destination and mode, and create() copies them into a GMapDirection whose fields never
 * change. getDirection builds the query URL and enqueues it on the app's shared OkHttp client. The
 * callback turns the reply's steps into points with parseRoute. A missing endpoint, a failed
 * request and an answered request each end in deliver.
 */
package com.telvario.india.gpstracker.handler.map.util;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.interfaces.OnGetDirectionListener;
import com.telvario.india.gpstracker.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the directions service for a route between two points. The reply's steps become the route:
 * the start of the first step, then the end of every step. The listener gets the route on the
 * main thread, or an empty list when there is no route or the request fails.
 */
public class GMapDirection {

    private static final String TAG = "GMapDirection";
    private static final String DIRECTIONS_URL = "http://maps.googleapis.com/maps/api/directions/json";
    private static final String DEFAULT_MODE = "driving";

    private final LatLng mFrom;
    private final LatLng mTo;
    private final String mMode;

    private GMapDirection(Builder builder) {
        mFrom = builder.mFrom;
        mTo = builder.mTo;
        // Only null falls back to driving; an empty string set through the Builder is sent as the
        // mode unchanged.
        mMode = builder.mMode == null ? DEFAULT_MODE : builder.mMode;
    }

    public void getDirection(final OnGetDirectionListener listener) {
        // Without both endpoints no request is made, but the listener still gets an empty list, so
        // callers need no separate error path.
        if (mFrom == null || mTo == null) {
            Log.d(TAG, "no origin or destination");
            deliver(listener, new ArrayList<LatLng>());
            return;
        }
        // Origin and destination are added as already encoded values holding the "lat,lng" text
        // from toParameter; mode goes through addQueryParameter and is escaped as needed.
        HttpUrl url = HttpUrl.get(DIRECTIONS_URL).newBuilder()
                .addEncodedQueryParameter("origin", toParameter(mFrom))
                .addEncodedQueryParameter("destination", toParameter(mTo))
                .addQueryParameter("mode", mMode)
                .build();
        Request request = new Request.Builder().url(url).get().build();
        // The Callback methods run on an OkHttp worker thread, not the caller's, which is why
        // every result goes through deliver.
        AppApplication.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "directions request failed: " + e.getMessage());
                deliver(listener, new ArrayList<LatLng>());
            }

            @Override
            public void onResponse(Call call, Response response) {
                List<LatLng> points = new ArrayList<>();
                try {
                    // The body is read before the status check so it is consumed in every case; a
                    // non-success code leaves points empty.
                    String body = response.body().string();
                    if (response.isSuccessful()) {
                        points = parseRoute(body);
                    } else {
                        Log.d(TAG, "directions reply " + response.code());
                    }
                } catch (IOException e) {
                    Log.d(TAG, "directions reply unreadable: " + e.getMessage());
                } finally {
                    // Closing in finally releases the response even when reading the body throws.
                    response.close();
                }
                deliver(listener, points);
            }
        });
    }

    /**
     * The first route's points; empty when the status is not OK or the reply does not parse.
     */
    private static List<LatLng> parseRoute(String json) {
        // On a parse error this list is cleared in the catch, so the caller gets an empty route,
        // never a partial one.
        List<LatLng> points = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(json);
            if (!"OK".equals(root.optString("status"))) {
                Log.d(TAG, "directions status " + root.optString("status"));
                return points;
            }
            JSONArray routes = root.optJSONArray("routes");
            if (routes == null || routes.length() == 0) {
                return points;
            }
            // Only the first route is used; its legs are walked in order and their steps joined
            // into one list.
            JSONArray legs = routes.getJSONObject(0).optJSONArray("legs");
            if (legs == null) {
                return points;
            }
            for (int i = 0; i < legs.length(); i++) {
                JSONArray steps = legs.getJSONObject(i).optJSONArray("steps");
                if (steps == null) {
                    continue;
                }
                for (int j = 0; j < steps.length(); j++) {
                    JSONObject step = steps.getJSONObject(j);
                    // A start point is added only while the list is still empty, because each
                    // later step starts where the one before it ended. Steps A→B and B→C in one
                    // leg and C→D in the next give A, B, C, D.
                    if (points.isEmpty()) {
                        points.add(toLatLng(step.getJSONObject("start_location")));
                    }
                    points.add(toLatLng(step.getJSONObject("end_location")));
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "bad directions reply: " + e.getMessage());
            points.clear();
        }
        return points;
    }

    private static LatLng toLatLng(JSONObject location) throws JSONException {
        return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
    }

    /** "lat,lng" in plain decimals (never exponent notation). */
    private static String toParameter(LatLng latLng) {
        // Locale.US keeps the decimal point a dot whatever the device locale; with six decimals,
        // 28.6139 becomes "28.613900".
        return String.format(Locale.US, "%.6f,%.6f", latLng.latitude, latLng.longitude);
    }

    private static void deliver(final OnGetDirectionListener listener, final List<LatLng> points) {
        // Posting to the main handler lets the listener touch views directly.
        Utils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                listener.onGetDirectionSuccess(points);
            }
        });
    }

    /**
     * Can be reused: each create() takes the values set so far.
     */
    public static class Builder {

        private LatLng mFrom;
        private LatLng mTo;
        private String mMode;

        public Builder from(LatLng from) {
            mFrom = from;
            return this;
        }

        public Builder to(LatLng to) {
            mTo = to;
            return this;
        }

        /** e.g. "driving", "walking"; "driving" when not set. */
        public Builder mode(String mode) {
            mMode = mode;
            return this;
        }

        /**
         * The builder's current values are copied into the new object, so later setter calls on
         * this builder do not change it.
         */
        public GMapDirection create() {
            return new GMapDirection(this);
        }
    }
}

/*
 * Drives the tracker, device profile and navigating screens against the harness's server: points
 * are added through mServer.addEvent, the screens are left to fetch them, and the helpers wait
 * until the info panel, the single polyline and the markers match expected values. panel() builds
 * the eight expected panel texts in PANEL's order, so waitForPanel can compare them view by view.
 * fixUntil keeps feeding simulated GPS fixes through the shadow LocationManager until the
 * navigating map's two markers settle. checkMapButtons presses the map buttons and checks camera,
 * map type and toolbar.
 */
package com.telvario.india.gpstracker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.telvario.india.gpstracker.ui.DeviceProfileActivity;
import com.telvario.india.gpstracker.ui.NavigatingActivity;
import com.telvario.india.gpstracker.ui.TrackerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: real-time track, navigating, address lookup, map buttons. */
public class TrackingTest extends ScreenHarness {

    /**
     * Ids of the panel's text views, in the same order as the strings panel() returns;
     * waitForPanel pairs them by index.
     */
    static final int[] PANEL = {R.id.tracker_device_battery, R.id.last_location_lat, R.id.last_location_lng,
            R.id.tracker_device_satellite, R.id.tracker_device_speed, R.id.tracker_device_mode,
            R.id.tracker_device_time, R.id.tracker_device_address};
    /**
     * CAR is where lastPoint() expects the last point before any are added; NEW is the point that
     * addPoints(13.04) creates, so the end of a track can be compared to it.
     */
    static final LatLng CAR = new LatLng(13.0052, 77.6202), NEW = new LatLng(13.04, 77.63);

    /** The panel of a Car-1 point (battery 78 %); NEW has no address. */
    static String[] panel(LatLng at, int sates, int speed, String mode, long time) {
        // Time is in seconds and is multiplied by 1000 for the formatter; speed gets ".0 km/h", so
        // 40 shows as "Speed: 40.0 km/h". The address check compares references, so only the NEW
        // constant itself, not an equal LatLng, gets "No address found".
        return new String[]{"Battery: 78%", "Latitude: " + at.latitude, "Longitude: " + at.longitude,
                "Satellites: " + sates, "Speed: " + speed + ".0 km/h", "Mode: " + mode,
                new SimpleDateFormat("dd/MM/yyyy h.mma", Locale.getDefault()).format(time * 1000),
                at == NEW ? "No address found" : "MG Road, Bengaluru"};
    }

    String[] lastPoint() {
        // The expected last point: at CAR, 6 satellites, 38 km/h, GPS, 480 s (8 minutes) before
        // the server's start time.
        return panel(CAR, 6, 38, "GPS", mServer.getStartTime() - 480);
    }

    /** Adds cell-located Car-1 points at these latitudes (longitude 77.63); returns their time. */
    long addPoints(double... lats) throws Exception {
        // With no latitudes the loop never runs, point stays null and getLong throws
        // NullPointerException.
        JSONObject point = null;
        for (double lat : lats) {
            // Each event gets speed 40, 7 satellites and Mode 2, which the tests expect to read as
            // 40.0 km/h, 7 and LBS in the panel.
            point = mServer.addEvent(new JSONObject().put("SerialNumber", "860270000000001").put("Kind", "point")
                    .put("Lat", lat).put("Lng", 77.63).put("Speed", 40).put("Sates", 7).put("Mode", 2));
        }
        // Only the last event's Time is returned, the one the tests expect the panel to show once
        // all points are fetched.
        return point.getLong("Time");
    }

    static void waitForPanel(final Activity activity, final String[] texts) throws Exception {
        waitFor("the panel " + Arrays.toString(texts), new Callable<Boolean>() {
            public Boolean call() {
                // lookUpAddresses() is called on every poll rather than once, so it also covers
                // lookups the screen begins after the wait has started.
                lookUpAddresses();
                // Texts are matched to PANEL by index, so they must follow PANEL's order and have
                // at most eight entries; a shorter array checks only the first views.
                for (int i = 0; i < texts.length; i++) {
                    if (!texts[i].equals(text(activity, PANEL[i]))) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    static void waitForLine(final GoogleMap map, LatLng... points) throws Exception {
        final List<LatLng> line = Arrays.asList(points);
        waitFor("the line " + line, new Callable<Boolean>() {
            public Boolean call() {
                // True only with exactly one polyline whose points equal the expected list in
                // order; a second polyline or a reordered line keeps the wait going.
                return map.getPolylines().size() == 1 && map.getPolylines().get(0).getPoints().equals(line);
            }
        });
    }

    /** Sends a fix at me every 8 s until the markers stand at the device and at me. */
    static void fixUntil(final GoogleMap map, final LatLng me, final LatLng device) throws Exception {
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(me.latitude);
        fix.setLongitude(me.longitude);
        waitFor("the markers at " + device + " and " + me, new Callable<Boolean>() {
            public Boolean call() {
                List<Marker> markers = map.getMarkers();
                // Marker order matters: the first must be at the device and the second at me.
                if (markers.size() == 2 && markers.get(0).getPosition().equals(device)
                        && markers.get(1).getPosition().equals(me)) {
                    return true;
                }
                // The fix is restamped every round, so each one carries the current elapsed time
                // instead of the first round's.
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                locations().simulateLocation(fix);
                // A round that does not yet match sends the fix and calls idleFor(8000) before
                // returning false, so the next check comes only after that.
                idleFor(8000);
                return false;
            }
        });
    }

    static ShadowLocationManager locations() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Zoom, current location, satellite and full screen buttons; the device is at the given point. */
    static void checkMapButtons(Activity activity, GoogleMap map, LatLng device) {
        float zoom = map.getCameraPosition().zoom;
        // Zoom up twice and down once nets one level, then current location, map type and full
        // screen get one press each; a camera at zoom 12 should end at 13.
        int[] buttons = {R.id.iv_zoom_up, R.id.iv_zoom_up, R.id.iv_zoom_down, R.id.iv_current_location,
                R.id.iv_map_type_switch, R.id.iv_map_screen_switch};
        for (int id : buttons) {
            click(activity, id);
        }
        // The current-location press is expected to centre the camera on the device, not on the
        // phone's own fix.
        assertEquals(device, map.getCameraPosition().target);
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void trackerShowsLastPointExtendsTrackWithNewPointsAndStopsOnPause() throws Exception {
        ActivityController<TrackerActivity> controller = Robolectric.buildActivity(TrackerActivity.class, menu(0)).setup();
        TrackerActivity tracker = controller.get();
        // The progress dialog must be the latest dialog right after setup, before any point has
        // come.
        SweetAlertDialog loading = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(SweetAlertDialog.PROGRESS_TYPE, loading.getAlerType());
        GoogleMap map = map(tracker);
        waitForPanel(tracker, lastPoint());
        assertFalse(loading.isShowing());
        // This same Marker object is later checked at NEW, so the screen is expected to move its
        // marker rather than replace it.
        Marker marker = map.getMarkers().get(0);
        assertEquals(CAR, marker.getPosition());

        long time = addPoints(13.02, 13.03, 13.04);
        // addPoints only stores the points on the server; this gives the screen time to fetch
        // them.
        idleFor(8000);
        // The line holds only the three new points; the earlier last point at CAR is not part of
        // it.
        waitForLine(map, new LatLng(13.02, 77.63), new LatLng(13.03, 77.63), NEW);
        assertEquals(Color.RED, map.getPolylines().get(0).getColor());
        assertEquals(NEW, marker.getPosition());
        waitForPanel(tracker, panel(NEW, 7, 40, "LBS", time));
        checkMapButtons(tracker, map, NEW);

        controller.pause();
        Thread.sleep(1000); // later points must be a second newer to be fetched
        addPoints(14, 15, 16);
        // 16 s covers two of the 8 s waits used above, so a fetch still scheduled after the pause
        // would have run.
        idleFor(16000);
        // The half-second sleep and the following idleFor(0) let a reply still in flight reach the
        // main looper before the line is read.
        Thread.sleep(500);
        idleFor(0);
        // nothing newer than NEW was fetched (a late reply may repeat older points: they are only
        // de-duplicated against points still pending)
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        assertEquals(line.toString(), NEW, line.get(line.size() - 1));
    }

    @Test
    public void trackerPausedAndResumedBeforeThePowerReplyGoesOnTracking() throws Exception {
        ActivityController<TrackerActivity> controller = Robolectric.buildActivity(TrackerActivity.class, menu(0)).setup();
        Thread.sleep(500); // the last point came; the power reply, which makes the marker, waits
        controller.pause().resume(); // as behind the SMS permission dialog; the waiting reply is dropped
        Thread.sleep(1000);
        addPoints(13.02, 13.03, 13.04);
        idleFor(8000);
        // A line of the three new points shows that tracking went on after the resume even though
        // the first power reply was dropped.
        waitForLine(map(controller.get()), new LatLng(13.02, 77.63), new LatLng(13.03, 77.63), NEW);
    }

    @Test
    public void trackerOfDeviceWithoutPointsSaysNoData() throws Exception {
        // Device 2 in the database is the one expected to have no points; putting it under
        // activated_device replaces the device menu(0) chose.
        Intent intent = menu(0).putExtra("activated_device", AppApplication.getNewSession().getGPSDeviceDao().loadAll().get(2));
        Robolectric.buildActivity(TrackerActivity.class, intent).setup();
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // The no-data case ends in a success-type dialog titled "No Data", not an error.
        waitForTitle(dialog, "No Data");
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, dialog.getAlerType());
    }

    @Test
    public void navigatingFromTrackNowShowsMarkersRouteAndPanelAndFollowsFixes() throws Exception {
        // The device profile gets the same device menu(1) would open, under the extra name
        // gps_device.
        Intent profile = new Intent().putExtra("gps_device", menu(1).getSerializableExtra("activated_device"));
        DeviceProfileActivity device = Robolectric.buildActivity(DeviceProfileActivity.class, profile).setup().get();
        waitForPanel(device, lastPoint());
        click(device, R.id.track_now_btn);
        // Granted before the navigating screen is set up, so it starts with the permission already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<NavigatingActivity> controller = Robolectric.buildActivity(NavigatingActivity.class,
                shadowOf(device).getNextStartedActivity()).setup();
        NavigatingActivity navigating = controller.get();
        SweetAlertDialog loading = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        GoogleMap map = map(navigating);
        LatLng me = new LatLng(12.9, 77.5);
        fixUntil(map, me, CAR);
        // With the server up, the route runs from me through a corner at my latitude and the
        // device's longitude, here (12.9, 77.6202), to the device at CAR.
        waitForLine(map, me, new LatLng(12.9, CAR.longitude), CAR);
        assertEquals(CAR, map.getCameraPosition().target);
        assertEquals(12, map.getCameraPosition().zoom, 0);
        assertFalse(loading.isShowing());
        waitForPanel(navigating, lastPoint());

        long time = addPoints(13.04);
        me = new LatLng(12.8, 77.4);
        fixUntil(map, me, NEW);
        // After the new point and a new fix, the corner is (12.8, 77.63) and the line ends at NEW.
        waitForLine(map, me, new LatLng(12.8, NEW.longitude), NEW);
        waitForPanel(navigating, panel(NEW, 7, 40, "LBS", time));
        checkMapButtons(navigating, map, NEW);

        controller.pause().stop().restart().start().resume(); // fixes after a restart keep it going
        mServer.stop(); // no route: a straight line joins the device and me
        mServer = null;
        for (double lat : new double[]{12.7, 12.6}) {
            me = new LatLng(lat, 77.3);
            fixUntil(map, me, NEW);
            // Without a route the line has only two points, device first and then me, the reverse
            // of the routed line's order.
            waitForLine(map, NEW, me);
            idleFor(20000); // the no-location watchdog the restart set must not stop it
        }
    }

    @Test
    public void navigatingWithGpsOffGoesOnAfterSettingOrCancelAndFailsWhenLocationIsRefused() throws Exception {
        Intent intent = menu(1);
        // With GPS off the screen is expected to open its enable-GPS dialog at setup; the positive
        // button leads to the location settings.
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Setting: back from the location settings, onStart runs before the result
        ActivityController<NavigatingActivity> settings = Robolectric.buildActivity(NavigatingActivity.class,
                SmsSetupTest.copy(intent)).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        // GPS is turned back on before returning, as if it had been enabled in the settings.
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        settings.pause().stop().restart();
        // Robolectric matches this result to the earlier start by the settings action intent; it
        // arrives as cancelled even though GPS is now on.
        shadowOf(settings.get()).receiveResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Activity.RESULT_CANCELED, null);
        settings.resume();
        idleFor(0);
        // Either way the screen goes on to request location permission with request code 22.
        assertEquals(22, shadowOf(settings.get()).getLastRequestedPermission().requestCode);

        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        NavigatingActivity navigating = Robolectric.buildActivity(NavigatingActivity.class, intent).setup().get();
        AlertDialog gps = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Need enable GPS,Do you want to setting?",
                ((TextView) gps.findViewById(android.R.id.message)).getText().toString());
        // Cancel also goes on to the permission request instead of stopping.
        gps.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertEquals(22, shadowOf(navigating).getLastRequestedPermission().requestCode);
        // The denial is passed straight to the activity, which must then show the error dialog
        // checked below.
        navigating.onRequestPermissionsResult(22, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        SweetAlertDialog error = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(SweetAlertDialog.ERROR_TYPE, error.getAlerType());
        assertEquals("request my location failure", error.getTitleText());
    }
}

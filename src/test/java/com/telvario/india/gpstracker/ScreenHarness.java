/*
 * Base for screen tests. A Robolectric shadow replaces Geocoder so address lookups are answered
 * locally, decided only by latitude. menu() starts the server, logs in and returns the intent a
 * drawer entry started. After a screen is built from that intent, lookUpAddresses runs the
 * FetchAddressIntentService requests it queued, map() fetches its GoogleMap, and waitForTitle
 * polls a SweetAlertDialog.
 */
package com.telvario.india.gpstracker;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.telvario.india.gpstracker.service.FetchAddressIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Opens the screens as MainActivity's menu does and answers their address lookups. */
@Config(shadows = ScreenHarness.GeocoderShadow.class)
public abstract class ScreenHarness extends AppHarness {

    /** A Geocoder that finds "MG Road, Bengaluru" south of latitude 13.03, nothing north of it. */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        @Implementation
        protected static boolean isPresent() {
            // Reports a backend so screens that check isPresent go on to call getFromLocation.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "MG Road, Bengaluru");
            // max is ignored: latitude 12.97 yields one address, and 13.05 yields an empty list.
            return lat < 13.03 ? Arrays.asList(address) : new ArrayList<Address>();
        }
    }

    /** Logs in; the intent of the menu entry at position (0 track, 1 navigating, 2 history). */
    protected Intent menu(int position) throws Exception {
        startServer();
        Activity main = login().get();
        final RecyclerView devices = (RecyclerView) main.findViewById(R.id.rv_devices);
        // Unlike a wait for items, this waits only for the adapter, so the click may come before
        // any device is listed.
        waitFor("the devices", new Callable<Boolean>() {
            public Boolean call() {
                return devices.getAdapter() != null;
            }
        });
        ListView menu = (ListView) main.findViewById(R.id.nav_menu_view);
        menu.performItemClick(null, position, menu.getAdapter().getItemId(position));
        idleFor(250);
        // Null if the click started nothing within the 250 ms idle.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Runs the address lookups the screens started. */
    static void lookUpAddresses() {
        Intent intent;
        // Drains every started service; services other than the address lookup are taken off the
        // queue and dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(FetchAddressIntentService.class.getName())) {
                // handleIntent runs the lookup synchronously on the test thread.
                Robolectric.buildIntentService(FetchAddressIntentService.class, intent).handleIntent();
            }
        }
        // Delivers results the lookups posted to the main looper.
        idleFor(0);
    }

    /** The map of the screen's map fragment (a support one, or a platform one). */
    static GoogleMap map(FragmentActivity activity) {
        // A one-element array, because the anonymous callback cannot assign a local variable.
        final GoogleMap[] map = new GoogleMap[1];
        OnMapReadyCallback callback = new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        };
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.map);
        // The support fragment manager is tried first; a null there means the screen holds a
        // platform MapFragment.
        if (fragment == null) {
            ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(callback);
        } else {
            ((SupportMapFragment) fragment).getMapAsync(callback);
        }
        idleFor(0);
        // Null if the async callback did not run during the idle.
        return map[0];
    }

    static void waitForTitle(final SweetAlertDialog dialog, final String title) throws Exception {
        waitFor(title, new Callable<Boolean>() {
            public Boolean call() {
                return title.equals(dialog.getTitleText());
            }
        });
    }

    static String text(Activity activity, int id) {
        // Throws a ClassCastException if the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

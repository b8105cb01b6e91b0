/*
 * Tests MainActivity after login: fetching, storing and later reconciling the device list, showing
 * and hiding a device's marker, the map buttons, the path from a marker to the profile and
 * navigation, the drawer entries, and a device edited on another screen. Its static helpers (dao,
 * restart, devices, name, tap, show, map, menu, serial, text, await) are also imported by other
 * tests. Most of them wait by polling AppHarness.waitFor or by idling the main looper, because
 * network replies arrive on real threads.
 */
package com.telvario.india.gpstracker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;
import com.telvario.india.gpstracker.adapter.DeviceAdapter;
import com.telvario.india.gpstracker.dao.*;
import com.telvario.india.gpstracker.service.FetchAddressIntentService;
import com.telvario.india.gpstracker.ui.*;
import com.telvario.india.gpstracker.utils.FileUtil;
import com.telvario.india.gpstracker.utils.GMapUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppHarness {

    @Test
    public void deviceListIsFetchedStoredAndReconciledOnALaterStart() throws Exception {
        startServer();
        RecyclerView list = devices(login().get(), 3);
        assertEquals("Car-1 Bike-2 Pet-3", name(list, 0) + " " + name(list, 1) + " " + name(list, 2));
        assertEquals(3, dao().count());
        GPSDevice car = dao().loadAll().get(0);
        // The first stored device is renamed locally to see whether a later fetch overwrites the
        // name.
        car.setDisplayName("Old");
        dao().update(car);
        synchronized (mServer) { // the stand-in answers under its lock: the stored list shows first
            list = restart();
            assertEquals("Old", name(list, 0));
        }
        // After the lock is released the fetched list arrives and the server's name replaces the
        // local one, in the list and in the row.
        devices(list, "Car-1");
        assertEquals("Car-1", dao().load(car.getId()).getDisplayName());
        // With one row deleted, the restarted screen first shows the two stored rows, then the
        // fetch restores the third.
        dao().delete(car);
        synchronized (mServer) {
            list = restart();
            assertEquals(2, list.getAdapter().getItemCount());
        }
        devices(list, 3);
        assertEquals(3, dao().count());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tapShowsTheDeviceAndTapAgainHidesIt() throws Exception {
        startServer();
        MainActivity main = login().get();
        RecyclerView list = devices(main, 3);
        GoogleMap map = map(main);
        // show taps row 0 and waits for its marker; the camera must centre on it at zoom 15.
        Marker marker = show(list, map, 0);
        assertEquals(new LatLng(13.0052, 77.6202), marker.getPosition());
        assertEquals(marker.getPosition(), map.getCameraPosition().target);
        assertEquals(15F, map.getCameraPosition().zoom, 0F);
        // The icon is compared pixel by pixel with GMapUtil's head-portrait bitmap built with 78
        // and no picture; the test runs in native graphics mode so both bitmaps hold drawn pixels.
        assertTrue(marker.getIcon().getBitmap().sameAs(GMapUtil.getHeadPortraitBitmap(main, 78, null)));
        assertTrue(activated(list, 0));
        // A second tap on the activated row removes the marker and deactivates the row.
        tap(list, 0);
        assertTrue(map.getMarkers().isEmpty());
        assertFalse(activated(list, 0));
        // The third device yields the No Data toast and its row is not activated.
        tap(list, 2);
        await(null, 0, "No Data");
        assertFalse(activated(list, 2));
    }

    @Test
    public void mapButtons() throws Exception {
        // With MainActivity only created and no map ready, a zoom click shows the Play services
        // failure toast.
        click(buildActivity(MainActivity.class).create().get(), R.id.iv_zoom_up);
        assertEquals("google play service loading failure", ShadowToast.getTextOfLatestToast());
        startServer();
        MainActivity main = login().get();
        GoogleMap map = map(main);
        int[] buttons = {R.id.iv_map_type_switch, R.id.iv_map_screen_switch, R.id.iv_zoom_up, R.id.iv_zoom_down};
        // Each state is map type, action bar shown, zoom; buttons cycle type switch, screen
        // switch, zoom up, zoom down, so type goes 1 to 2, the bar hides, zoom rises to 3 and
        // falls back, then type returns to 1 and the bar reappears.
        String[] states = {"2 true 2.0", "2 false 2.0", "2 false 3.0", "2 false 2.0", "1 false 2.0", "1 true 2.0"};
        for (int i = 0; i < states.length; i++) {
            click(main, buttons[i % 4]);
            assertEquals(states[i], map.getMapType() + " " + main.getSupportActionBar().isShowing() + " " + map.getCameraPosition().zoom);
        }
    }

    @Test
    public void markerTapOpensTheProfileWhoseTrackNowNavigates() throws Exception {
        startServer();
        MainActivity main = login().get();
        GoogleMap map = map(main);
        map.performMarkerClick(show(devices(main, 3), map, 0));
        // Services started so far are cleared so that the next started service read from the
        // profile is its own address lookup.
        shadowOf(main).clearStartedServices();
        Activity profile = buildActivity(DeviceProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Battery and mode come from the server, so they are awaited rather than read at once.
        await(profile, R.id.tracker_device_battery, "Battery: 78%");
        await(profile, R.id.tracker_device_mode, "Mode: GPS");
        // The address lookup service is run synchronously by hand, and idleFor(0) delivers its
        // result to the profile.
        Robolectric.buildIntentService(FetchAddressIntentService.class, shadowOf(profile).getNextStartedService()).handleIntent();
        idleFor(0);
        String shown = "";
        for (int id : new int[]{R.id.device_display_name, R.id.device_serial_number, R.id.last_location_lat, R.id.last_location_lng,
                R.id.tracker_device_speed, R.id.tracker_device_satellite, R.id.tracker_device_time, R.id.tracker_device_address}) {
            shown += text(profile, id) + "|";
        }
        // The expected fix time is 480 seconds before the server's start, formatted the way the
        // profile shows it.
        String time = new SimpleDateFormat("dd/MM/yyyy h.mma", Locale.getDefault()).format((mServer.getStartTime() - 480) * 1000L);
        assertEquals("Car-1|860270000000001|Latitude: 13.0052|Longitude: 77.6202|Speed: 38.0 km/h|Satellites: 6|"
                + time + "|No address found|", shown);
        ImageView head = (ImageView) profile.findViewById(R.id.head_portrait);
        assertEquals(R.mipmap.ic_empty_head_portrait, shadowOf(head.getDrawable()).getCreatedFromResId());
        click(profile, R.id.track_now_btn);
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(NavigatingActivity.class.getName(), intent.getComponent().getClassName());
        // Track now must start NavigatingActivity carrying the first device.
        assertEquals("860270000000001", serial(intent));
    }

    @Test
    public void drawerEntriesStartTheirScreensWithTheActivatedOrFirstDevice() throws Exception {
        // Before any devices are loaded, a drawer entry starts nothing and shows the have no
        // devices toast.
        assertNull(menu(buildActivity(MainActivity.class).create().get(), 0));
        assertEquals("have no devices", ShadowToast.getTextOfLatestToast());
        startServer();
        MainActivity main = login().get();
        RecyclerView list = devices(main, 3);
        Class<?>[] screens = {TrackerActivity.class, NavigatingActivity.class, LocationHistoryActivity.class,
                OnlineCommandActivity.class, SettingActivity.class, NotificationsActivity.class, ZoneAlertsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            Intent started = menu(main, i);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Every entry except index 4, SettingActivity, carries a device; with none activated
            // it is the first one.
            assertEquals(i == 4 ? null : "860270000000001", serial(started));
        }
        show(list, map(main), 1);
        // After row 1 is activated, entry 0 carries the second device instead.
        assertEquals("860270000000002", serial(menu(main, 0)));
    }

    @Test
    public void aDeviceEditedElsewhereUpdatesItsRowOnResume() throws Exception {
        startServer();
        ActivityController<MainActivity> main = login();
        RecyclerView list = devices(main.get(), 3);
        // MainActivity is paused so that resuming it later reloads the edited row.
        main.pause();
        Activity edit = buildActivity(DeviceProfileEditActivity.class, new Intent()
                .putExtra("gps_device", ((DeviceAdapter) list.getAdapter()).getItem(0))).setup().get();
        // A file at the device's picture path is created to check that a cancelled crop leaves it
        // in place.
        File saved = FileUtil.getImageBySerialNumber(edit, "860270000000001");
        assertTrue(saved.createNewFile());
        click(edit, R.id.change_profile_picture_btn); // a picked picture's crop is cancelled
        // The first started activity is the picker, answered with an empty Uri; the activity
        // started next is the crop, which is cancelled.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.EMPTY));
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(saved.exists()); // the saved picture is kept
        ((EditText) edit.findViewById(R.id.new_device_name)).setText("Family Car 1");
        click(edit, R.id.edit_device_profile_save);
        main.resume();
        idleFor(400);
        // The row shows the new name shortened in the middle by the adapter.
        assertEquals("Fam...r 1", name(list, 0));
    }

    static GPSDeviceDao dao() {
        return AppApplication.getNewSession().getGPSDeviceDao();
    }

    /** A later start: the launcher goes straight on to MainActivity. */
    static RecyclerView restart() {
        // With a logged-in user stored, the launcher starts MainActivity, and that intent builds
        // the new screen.
        Intent main = shadowOf(buildActivity(LoginActivity.class).setup().get()).getNextStartedActivity();
        return devices(buildActivity(MainActivity.class, main).setup().get());
    }

    static RecyclerView devices(Activity main) {
        return (RecyclerView) main.findViewById(R.id.rv_devices);
    }

    static RecyclerView devices(Activity main, int count) throws Exception {
        return devices(devices(main), count);
    }

    /** Waits until the list shows that many rows, or its first row that name. */
    static RecyclerView devices(final RecyclerView list, final Object what) throws Exception {
        waitFor("devices " + what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                idleFor(20);
                // Polled after 20 ms of idle; an Integer is matched against the child count and a
                // String against the first row's name, and neither matches until rows are laid out
                // as children.
                return list.getChildCount() > 0 && (what.equals(list.getChildCount()) || what.equals(name(list, 0)));
            }
        });
        return list;
    }

    static boolean activated(RecyclerView list, int position) {
        return ((DeviceAdapter) list.getAdapter()).isActivated(position);
    }

    static String name(RecyclerView list, int position) {
        // Reads by child index, so only rows laid out on screen can be named.
        return ((TextView) list.getChildAt(position).findViewById(R.id.device_item_display_name)).getText().toString();
    }

    /** Taps the row and waits for the device's marker. */
    static Marker show(RecyclerView list, final GoogleMap map, int position) throws Exception {
        tap(list, position);
        waitFor("the marker", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.getMarkers().size() > 0;
            }
        });
        return map.getMarkers().get(0);
    }

    static void tap(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one timestamp and hit one pixel inside the row, dispatched to the
            // RecyclerView so its own touch handling sees a tap.
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, row.getX() + 1, row.getY() + 1, 0));
        }
        idleFor(400); // the next tap is no double tap
    }

    static GoogleMap map(MainActivity main) {
        // The one-element array carries the callback's map out of the anonymous class; idleFor(0)
        // runs the posted callback, and null is returned if it has not run.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        idleFor(0);
        return map[0];
    }

    /** Taps the drawer entry; returns the screen started then. */
    static Intent menu(MainActivity main, int position) {
        ListView menu = (ListView) main.findViewById(R.id.nav_menu_view);
        // The click goes through the ListView's item listener with no row view.
        menu.performItemClick(null, position, menu.getItemIdAtPosition(position));
        idleFor(300);
        // Null when the entry started no screen, as when there are no devices.
        return shadowOf(main).getNextStartedActivity();
    }

    static String serial(Intent intent) {
        GPSDevice device = (GPSDevice) intent.getSerializableExtra("activated_device");
        // Null when the intent carries no activated_device extra, as for the settings screen.
        return device == null ? null : device.getSerialNumber();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the view (the latest toast for id 0) shows the text. */
    static void await(final Activity activity, final int id, final String text) throws Exception {
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Id 0 selects the latest toast instead of a view, so activity may then be null.
                return text.equals(id == 0 ? ShadowToast.getTextOfLatestToast() : text(activity, id));
            }
        });
    }
}

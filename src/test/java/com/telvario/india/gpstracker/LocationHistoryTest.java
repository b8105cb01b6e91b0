/*
 * Tests LocationHistoryActivity against the local tracker server: a default time zone where it is
 * currently noon makes the server's recent points fall on today, search() drives the time pickers
 * and the search button, and the tests then inspect the result dialog, the drawn polyline and
 * markers, and the information panel. The server's page size and its lock are used to shape how
 * the results arrive. Because TimeZone.setDefault is JVM-wide, the zone captured at construction
 * is put back after each test.
 */
package com.telvario.india.gpstracker;

import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.telvario.india.gpstracker.ui.LocationHistoryActivity;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 6: location history. */
public class LocationHistoryTest extends ScreenHarness {

    /**
     * Read when the test instance is built, before noon() runs, so restoreZone can restore the
     * real default.
     */
    private final TimeZone mZone = TimeZone.getDefault();
    private LocationHistoryActivity mHistory;

    /** A zone where it is noon now, so the data file's points (up to two hours old) are today. */
    @Before
    public void noon() {
        // Offset is noon minus the current UTC time of day, truncated to whole minutes: at 09:30
        // UTC it is 43200000 - 34200000 = 9000000 ms (+2:30), at 15:00 UTC it is -3 hours, so it
        // always lies within twelve hours either way.
        long offset = (12 * 3600000L - System.currentTimeMillis() % 86400000L) / 60000 * 60000;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "noon"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    /** Sets the start (and end) hour with the pickers and searches; the dialog once it has the title. */
    SweetAlertDialog search(String title, int... startAndEndHour) throws Exception {
        // Hours are applied by index: one hour sets only the start picker, two set start and end.
        int[] pickers = {R.id.location_history_start_time_indicator, R.id.location_history_end_time_indicator};
        for (int i = 0; i < startAndEndHour.length; i++) {
            click(mHistory, pickers[i]);
            // The picker fragment is found by tag; setting its radial layout and calling
            // notifyOnDateListener delivers the time as if the user had confirmed it.
            TimePickerDialog picker = (TimePickerDialog) mHistory.getFragmentManager().findFragmentByTag("timePickerDialog");
            ((RadialPickerLayout) picker.getView().findViewById(R.id.time_picker)).setTime(new Timepoint(startAndEndHour[i], 0));
            picker.notifyOnDateListener();
            picker.dismiss();
        }
        // Clearing the dialog record first means a null latest dialog proves this search opened
        // none.
        ShadowDialog.reset();
        click(mHistory, R.id.location_history_search_btn);
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // No dialog appears when the search is refused locally, as in the start-after-end case, so
        // there is no title to wait for.
        if (dialog != null) {
            waitForTitle(dialog, title);
        }
        return dialog;
    }

    @Test
    public void pickersDefaultToTodayAndStartAfterEndIsRefused() throws Exception {
        mHistory = Robolectric.buildActivity(LocationHistoryActivity.class, menu(2)).setup().get();
        Calendar today = Calendar.getInstance();
        assertEquals(String.format("%02d/%02d/%d", today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.YEAR)), text(mHistory, R.id.location_history_day_indicator));
        // The defaults span the whole day, from midnight to 11:59 PM.
        assertEquals("0:00 AM", text(mHistory, R.id.location_history_start_time_indicator));
        assertEquals("11:59 PM", text(mHistory, R.id.location_history_end_time_indicator));
        // A start of 23:00 leaves no points in range, so the result dialog is titled No History
        // Data.
        search("No History Data", 23);
        assertEquals("11:00 PM", text(mHistory, R.id.location_history_start_time_indicator));

        // Start 23 after end 22 is refused with a toast and no dialog, yet the end indicator still
        // shows the picked hour.
        assertEquals(null, search(null, 23, 22));
        assertEquals("10:00 PM", text(mHistory, R.id.location_history_end_time_indicator));
        assertEquals("Starting time can not be above end time", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchPagesThroughTheDayAndPlayShowsTrackMarkersAndTappedPoint() throws Exception {
        mHistory = Robolectric.buildActivity(LocationHistoryActivity.class, menu(2)).setup().get();
        // A page size of 6 makes the day's points arrive over several pages, so the 17 drawn
        // points prove the pages are joined.
        mServer.setPageSize(6);
        search("View History Data").findViewById(R.id.cancel_button).performClick(); // not played: not kept
        search("View History Data").findViewById(R.id.confirm_button).performClick();
        // Gives the playback's posted and delayed steps time to draw the track.
        idleFor(600);
        GoogleMap map = map(mHistory);
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        assertEquals(17, line.size());
        assertEquals(new LatLng(12.9716, 77.5946), line.get(0));
        assertEquals(new LatLng(13.0052, 77.6202), line.get(16));
        List<Marker> markers = map.getMarkers();
        assertEquals(4, markers.size()); // the first point's, then one on each cell-located point
        assertEquals(line.get(0), markers.get(0).getPosition());
        assertEquals(line.get(13), markers.get(3).getPosition());
        assertEquals(View.VISIBLE, mHistory.findViewById(R.id.location_history_information).getVisibility());
        // The first point is 7200 seconds before the server's start time.
        checkInformation(-7200);

        // Tapping the second marker centres the camera on track point 4 and moves the panel to
        // that point's time, 5520 seconds before the start.
        map.performMarkerClick(markers.get(1));
        assertEquals(line.get(4), map.getCameraPosition().target);
        checkInformation(-5520);

        SweetAlertDialog loading;
        synchronized (mServer) { // the stand-in answers under its lock: back comes while loading
            click(mHistory, R.id.location_history_search_btn);
            loading = (SweetAlertDialog) ShadowDialog.getLatestDialog();
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                loading.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
            }
            idleFor(600);
            assertTrue(loading.isShowing()); // back while loading keeps the dialog
        }
        // Once the lock is released the server answers and the same dialog turns into the result.
        waitForTitle(loading, "View History Data");
    }

    /** The information panel shows the point at this time (seconds from the server's start). */
    void checkInformation(long time) {
        lookUpAddresses();
        // Times are seconds relative to the server's start time and are converted to milliseconds
        // for formatting in the noon zone.
        long millis = (mServer.getStartTime() + time) * 1000;
        assertEquals("Today", text(mHistory, R.id.i_location_history_date));
        assertEquals(new SimpleDateFormat("h:mm a").format(millis), text(mHistory, R.id.i_location_history_time));
        assertEquals("MG Road, Bengaluru", text(mHistory, R.id.i_location_history_address));
        // The seek bar's progress must equal the point's hour of day in the default zone.
        assertEquals(new SimpleDateFormat("H").format(millis),
                "" + ((SeekBar) mHistory.findViewById(R.id.i_location_history_time_seek_bar)).getProgress());
    }
}

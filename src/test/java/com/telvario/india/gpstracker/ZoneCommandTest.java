/*
 * Runs the zone list and online command screens against the harness's server after logging in,
 * reaching each through openFromMenu. The zone test waits for the rows and their distances, checks
 * texts, colours and a row's map, then removes a zone in delete mode. The command test checks the
 * empty-command toast and the answer to a typed command. map() gets a row's GoogleMap through
 * getMapAsync.
 */
package com.telvario.india.gpstracker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.telvario.india.gpstracker.ui.OnlineCommandActivity;
import com.telvario.india.gpstracker.ui.ZoneAlertsActivity;
import com.telvario.india.gpstracker.utils.DataUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import static com.telvario.india.gpstracker.PushServiceTest.openFromMenu;
import static com.telvario.india.gpstracker.PushServiceTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class ZoneCommandTest extends AppHarness {

    @Test
    public void zonesShowWithMapAndDistanceAndDeleteModeRemovesAZone() throws Exception {
        startServer();
        Intent menu = openFromMenu(login().get(), 6);
        // A stale token before the screen starts; the later assertNotEquals shows the screen ended
        // up with a new one rather than failing.
        DataUtil.getUser().setToken("stale");
        Activity screen = Robolectric.buildActivity(ZoneAlertsActivity.class, menu).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.zone_list_view);
        waitFor("the zones and distances", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two rows are not enough: the first distance reads "0m" until it has been worked
                // out.
                return list.getChildCount() == 2 && !"0m".equals(texts(list.getChildAt(0), R.id.zone_device_distance));
            }
        });
        assertNotEquals("stale", DataUtil.getUser().getToken());
        int[] row = {R.id.zone_name, R.id.zone_type_name, R.id.zone_device_distance};
        // texts joins the row's view texts with "|"; long names are cut short, as "Market Road
        // Parking ..." shows.
        assertEquals("Home|Safe Zone|4419m", texts(list.getChildAt(0), row));
        assertEquals("Market Road Parking ...|Danger Zone|1995m", texts(list.getChildAt(1), row));
        // Safe zones are expected on green 0xFF3F971C, danger zones on red 0xFFA50E0E.
        assertEquals(0xFF3F971C, ((ColorDrawable) list.getChildAt(0).findViewById(R.id.zone_detail_container).getBackground()).getColor());
        assertEquals(0xFFA50E0E, ((ColorDrawable) list.getChildAt(1).findViewById(R.id.zone_detail_container).getBackground()).getColor());
        GoogleMap map = map(list.getChildAt(1));
        assertEquals(new LatLng(12.9884, 77.6074), map.getCameraPosition().target);
        // rows the list scraps get a blank map
        list.reclaimViews(new ArrayList<View>());
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());

        shadowOf(screen).clickMenuItem(R.id.action_delete_zone);
        // The delete button is looked up after a short idle, once the menu click has taken effect.
        idleFor(100);
        View delete = list.getChildAt(0).findViewById(R.id.btn_real_remove_zone);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        waitFor("the zone's removal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == 1;
            }
        });
        // A fresh view from the adapter is checked, since the list's child views may still show
        // the old rows until the next layout.
        assertEquals("Market Road Parking ...", texts(list.getAdapter().getView(0, null, list), R.id.zone_name));
    }

    @Test
    public void onlineCommandSendsTheTypedCommandAndShowsTheAnswer() throws Exception {
        startServer();
        Activity screen = Robolectric.buildActivity(OnlineCommandActivity.class, openFromMenu(login().get(), 3)).setup().get();
        click(screen, R.id.btn_send_command);
        assertEquals(screen.getString(R.string.command_empty), ShadowToast.getTextOfLatestToast());
        final TextView result = (TextView) screen.findViewById(R.id.command_result);
        ((EditText) screen.findViewById(R.id.edit_command)).setText(" WHERE# ");
        click(screen, R.id.btn_send_command);
        waitFor("the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Command received: WHERE#".equals(result.getText().toString());
            }
        });
    }

    private static GoogleMap map(View row) {
        // A one-element array lets the anonymous callback hand the map out; ret[0] stays null if
        // the callback has not run by the time idleFor(0) returns.
        final GoogleMap[] ret = new GoogleMap[1];
        ((MapView) row.findViewById(R.id.map_view)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                ret[0] = map;
            }
        });
        idleFor(0);
        return ret[0];
    }
}

/*
 * Shows the zones of one device and lets the user delete them. onCreate wires up a
 * ZoneAlertsAdapter that also reports delete clicks back here, then queryZones loads the zones.
 * Only after the zones are in the list does queryDeviceLocation fetch the device's last point and
 * hand it to the adapter for the distances. The toolbar action toggles the adapter's delete mode,
 * and a delete click sends Zone/DeleteZone and removes the row when the server answers OK.
 */
package com.telvario.india.gpstracker.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.adapter.ZoneAlertsAdapter;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.business.GetLastPointBusiness;
import com.telvario.india.gpstracker.business.ICallback;
import com.telvario.india.gpstracker.business.ResultObject;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.model.ZoneItem;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.TokenRequest;
import com.telvario.india.gpstracker.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The zones of the device passed in "activated_device", with their distance from the device's
 * last point. The toolbar's Delete action switches the rows' delete buttons on and off.
 */
public class ZoneAlertsActivity extends BaseActivity implements ZoneAlertsAdapter.OnDeleteBtnClickListener {

    private static final String TAG = "ZoneAlertsActivity";

    /**
     * Base URL shared by the zone calls below; each endpoint is appended to it.
     */
    private static final String HOST = "https://api.tracker.example/WebApi/";

    private GPSDevice mCurrentDevice;
    private ListView mListView;
    private ZoneAlertsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_alerts);
        setupToolbar();
        setTitle(R.string.zones_title);
        mCurrentDevice = (GPSDevice) getIntent().getSerializableExtra("activated_device");
        getSupportActionBar().setSubtitle(mCurrentDevice.getSerialNumber());
        mListView = (ListView) findViewById(R.id.zone_list_view);
        // This activity is passed as the OnDeleteBtnClickListener, so a row's delete button ends
        // up in onDeleteClick.
        mAdapter = new ZoneAlertsAdapter(this, this);
        mListView.setAdapter(mAdapter);
        // The adapter supplies the listener that ListView calls when a row view leaves the screen
        // for reuse.
        mListView.setRecyclerListener(mAdapter.getRecycleListener());
        queryZones();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete action is added in code, not from a menu resource, and is always shown in the
        // toolbar; returning true lets the menu appear.
        menu.add(Menu.NONE, R.id.action_delete_zone, Menu.NONE, R.string.zones_action_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete_zone) {
            // Toggling is left to the adapter; no zone is changed here.
            mAdapter.switchMode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Zone/GetZonesBySn, then the device's last point for the distances.
     */
    private void queryZones() {
        Map<String, Object> params = new HashMap<>();
        params.put("SerialNumber", mCurrentDevice.getSerialNumber());
        new TokenRequest(this, HOST + "Zone/GetZonesBySn", params) {
            @Override
            protected void onResult(JSONArray result) {
                // Each zone object becomes one ZoneItem: missing ints read 0 and missing
                // coordinates read NaN through optInt and optDouble. RadiusLat/RadiusLng form a
                // second point, not a length.
                for (int i = 0; i < result.length(); i++) {
                    JSONObject object = result.optJSONObject(i);
                    ZoneItem item = new ZoneItem();
                    item.setId(object.optInt("Id"));
                    item.setName(object.optString("Name"));
                    item.setType(object.optInt("Type"));
                    item.setEnter(object.optInt("Enter"));
                    item.setLeave(object.optInt("Leave"));
                    item.setPurview(object.optInt("Purview"));
                    item.setCenter(new LatLng(object.optDouble("CenterLat"), object.optDouble("CenterLng")));
                    item.setRadius(new LatLng(object.optDouble("RadiusLat"), object.optDouble("RadiusLng")));
                    mAdapter.add(item);
                }
                // Set only now, so "No zones" doesn't show while loading.
                mListView.setEmptyView(findViewById(R.id.zone_empty_view));
                // Called only once the zones are added, so the distance request waits for the zone
                // list and is never sent if that request fails.
                queryDeviceLocation();
            }
        }.send();
    }

    /**
     * Without a last point the distances stay at the adapter's default.
     */
    private void queryDeviceLocation() {
        new GetLastPointBusiness(mCurrentDevice.getSerialNumber(), new ICallback() {
            @Override
            public void onSuccess(ResultObject resultObject) {
                // Status 1 is read as success; the object is then cast to an array whose first
                // element holds Lat and Lng. Any other status leaves the distances as they are.
                if (resultObject.getStatus() == 1) {
                    JSONObject point = ((JSONArray) resultObject.getObj()).optJSONObject(0);
                    mAdapter.setDeviceLocation(new LatLng(point.optDouble("Lat"), point.optDouble("Lng")));
                }
            }

            @Override
            public void onFailure(ResultObject resultObject) {
                Log.d(TAG, "get last point failure: " + resultObject.getMessage());
            }
        }).execute();
    }

    @Override
    public void onDeleteClick(int position) {
        // The zone at the clicked position is captured now, so the request below deletes that zone
        // even if the list changes before the answer arrives.
        deleteZone(mAdapter.getItem(position));
    }

    /**
     * Zone/DeleteZone; {"Result":"OK"} removes the zone from the list.
     */
    private void deleteZone(final ZoneItem item) {
        Map<String, Object> params = new HashMap<>();
        params.put("SerialNumber", mCurrentDevice.getSerialNumber());
        // ZoneId is the id read from the zone's Id field in queryZones.
        params.put("ZoneId", item.getId());
        new TokenRequest(this, HOST + "Zone/DeleteZone", params) {
            @Override
            protected void onReply(String body) {
                // On OkHttp's thread, any JSON object is handled here, with the list change or
                // toast posted to the main handler. A Result other than OK, including a missing
                // one, counts as failure.
                final JSONObject result = JSONUtil.string2JSONObject(body);
                if (result != null) {
                    Utils.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if ("OK".equals(result.optString("Result"))) {
                                // ZoneItem equality is by id.
                                mAdapter.remove(item);
                            } else {
                                showToastShort(getString(R.string.zones_delete_failure));
                            }
                        }
                    });
                    return;
                }
                // Only a rejected token is answered with an array.
                super.onReply(body);
            }

            @Override
            protected void onResult(JSONArray result) {
                // An array that passes the token check is not a delete answer, so it is treated as
                // failure too.
                showToastShort(getString(R.string.zones_delete_failure));
            }
        }.send();
    }
}

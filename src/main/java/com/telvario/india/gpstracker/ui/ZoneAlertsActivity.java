package com.telvario.india.gpstracker.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.adapter.ZoneAlertsAdapter;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.interfaces.CheckTokenCallback;
import com.telvario.india.gpstracker.interfaces.OnTokenUpdateDone;
import com.telvario.india.gpstracker.model.ZoneItem;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.OkUtil;
import com.telvario.india.gpstracker.utils.Utils;
import com.telvario.india.gpstracker.utils.ViewUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.pedant.SweetAlert.SweetAlertDialog;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The zones of the device passed in "activated_device", with their distance from the device's
 * last point. The toolbar's Delete action switches the rows' delete buttons on and off.
 */
public class ZoneAlertsActivity extends BaseActivity implements ZoneAlertsAdapter.OnDeleteBtnClickListener {

    private static final String TAG = "ZoneAlertsActivity";

    private static final String HOST = "https://api.tracker.example/WebApi/";

    private GPSDevice mCurrentDevice;
    private ListView mListView;
    private ZoneAlertsAdapter mAdapter;
    private SweetAlertDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_alerts);
        setupToolbar();
        mCurrentDevice = (GPSDevice) getIntent().getSerializableExtra("activated_device");
        setTitle(R.string.zones_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(mCurrentDevice.getSerialNumber());
        }

        mListView = (ListView) findViewById(R.id.zone_list_view);
        mAdapter = new ZoneAlertsAdapter(this, this);
        mListView.setAdapter(mAdapter);
        // Blanks the maps of scrapped rows.
        mListView.setRecyclerListener(mAdapter.getRecycleListener());

        mLoadingDialog = ViewUtil.createDialog(this, SweetAlertDialog.PROGRESS_TYPE,
                getString(R.string.screens_loading), true);
        queryZones(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem delete = menu.add(Menu.NONE, R.id.action_delete_zone, Menu.NONE, R.string.zones_action_delete);
        MenuItemCompat.setShowAsAction(delete, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete_zone) {
            mAdapter.switchMode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Zone/GetZonesBySn; on success the device's last point is fetched for the distances. The two
     * run one after the other so a LogOut answer renews the token only once at a time.
     *
     * @param tokenRenewed true when the token was already renewed for this query
     */
    private void queryZones(final boolean tokenRenewed) {
        Map<String, Object> params = DataUtil.getRequestParamsMap();
        params.put("SerialNumber", mCurrentDevice.getSerialNumber());
        OkUtil.postEnqueue(HOST + "Zone/GetZonesBySn", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showFailure(getString(R.string.request_time_out));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                Log.d(TAG, body);
                JSONArray array = JSONUtil.string2JSONArray(body);
                if (array == null) {
                    showFailure(getString(R.string.request_time_out));
                    return;
                }
                DataUtil.checkToken(array, new CheckTokenCallback() {
                    @Override
                    public void onTokenValidation(@NonNull JSONArray result) {
                        dismissLoadingDialog();
                        mAdapter.clear();
                        mAdapter.addAll(parseZones(result));
                        // Set only now, so "No zones" doesn't show while loading.
                        mListView.setEmptyView(findViewById(R.id.zone_empty_view));
                        queryDeviceLocation(false);
                    }

                    @Override
                    public void onTokenInvalidation() {
                        if (tokenRenewed) {
                            showFailure(getString(R.string.validation_token_failure));
                            return;
                        }
                        DataUtil.updateToken(new OnTokenUpdateDone() {
                            @Override
                            public void onUpdateTokenSuccess(String token) {
                                queryZones(true);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The device's last point (GPSData/GetLastTrackPoiDataBySns); without one the distances stay
     * at the adapter's default.
     */
    private void queryDeviceLocation(final boolean tokenRenewed) {
        Map<String, Object> params = DataUtil.getRequestParamsMap();
        params.put("ListSerialNumber", mCurrentDevice.getSerialNumber());
        OkUtil.postEnqueue(HOST + "GPSData/GetLastTrackPoiDataBySns", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "get last point failure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                Log.d(TAG, body);
                JSONArray array = JSONUtil.string2JSONArray(body);
                if (array == null) {
                    return;
                }
                DataUtil.checkToken(array, new CheckTokenCallback() {
                    @Override
                    public void onTokenValidation(@NonNull JSONArray result) {
                        JSONObject point = result.optJSONObject(0);
                        if (point != null) {
                            mAdapter.setDeviceLocation(new LatLng(point.optDouble("Lat"), point.optDouble("Lng")));
                        }
                    }

                    @Override
                    public void onTokenInvalidation() {
                        if (tokenRenewed) {
                            return;
                        }
                        DataUtil.updateToken(new OnTokenUpdateDone() {
                            @Override
                            public void onUpdateTokenSuccess(String token) {
                                queryDeviceLocation(true);
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void onDeleteClick(int position) {
        ZoneItem item = mAdapter.getItem(position);
        mLoadingDialog = ViewUtil.createDialog(this, SweetAlertDialog.PROGRESS_TYPE,
                getString(R.string.zones_deleting), true);
        deleteZone(item, false);
    }

    /**
     * Zone/DeleteZone; {"Result":"OK"} removes the zone from the list.
     */
    private void deleteZone(final ZoneItem item, final boolean tokenRenewed) {
        Map<String, Object> params = DataUtil.getRequestParamsMap();
        params.put("SerialNumber", mCurrentDevice.getSerialNumber());
        params.put("ZoneId", item.getId());
        OkUtil.postEnqueue(HOST + "Zone/DeleteZone", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showFailure(getString(R.string.request_time_out));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                Log.d(TAG, body);
                JSONArray array = JSONUtil.string2JSONArray(body);
                if (array != null) {
                    // Only a rejected token is answered with an array.
                    DataUtil.checkToken(array, new CheckTokenCallback() {
                        @Override
                        public void onTokenValidation(@NonNull JSONArray result) {
                            showFailure(getString(R.string.zones_delete_failure));
                        }

                        @Override
                        public void onTokenInvalidation() {
                            if (tokenRenewed) {
                                showFailure(getString(R.string.validation_token_failure));
                                return;
                            }
                            DataUtil.updateToken(new OnTokenUpdateDone() {
                                @Override
                                public void onUpdateTokenSuccess(String token) {
                                    deleteZone(item, true);
                                }
                            });
                        }
                    });
                    return;
                }
                final JSONObject result = JSONUtil.string2JSONObject(body);
                Utils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        if (result != null && "OK".equals(result.optString("Result"))) {
                            // ZoneItem equality is by id.
                            mAdapter.remove(item);
                        } else {
                            showToastShort(getString(R.string.zones_delete_failure));
                        }
                    }
                });
            }
        });
    }

    private static List<ZoneItem> parseZones(JSONArray array) {
        List<ZoneItem> ret = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            ZoneItem item = new ZoneItem();
            item.setId(object.optInt("Id"));
            item.setName(object.optString("Name"));
            item.setType(object.optInt("Type"));
            item.setEnter(object.optInt("Enter"));
            item.setLeave(object.optInt("Leave"));
            item.setPurview(object.optInt("Purview"));
            item.setCenter(new LatLng(object.optDouble("CenterLat"), object.optDouble("CenterLng")));
            item.setRadius(new LatLng(object.optDouble("RadiusLat"), object.optDouble("RadiusLng")));
            ret.add(item);
        }
        return ret;
    }

    /**
     * Safe from any thread.
     */
    private void showFailure(final String message) {
        Utils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                showToastShort(message);
            }
        });
    }

    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        dismissLoadingDialog();
        super.onDestroy();
    }
}

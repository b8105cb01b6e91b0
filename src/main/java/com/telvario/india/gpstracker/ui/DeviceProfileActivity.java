/*
 * Shows one tracker device passed in the "gps_device" extra. Its name, serial number and avatar
 * appear at once, then its last track point and battery level arrive from two web requests.
 * onCreate builds one parameter map holding the serial number and starts both requests through
 * OkUtil, and each response is checked by DataUtil.checkToken before it is used. The last point
 * fills the location fields and starts FetchAddressIntentService, whose answer comes back through
 * an AddressResultReceiver into the address field. The track-now button opens NavigatingActivity
 * for the same device.
 */
package com.telvario.india.gpstracker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.interfaces.CheckTokenCallback;
import com.telvario.india.gpstracker.model.GPSPoint;
import com.telvario.india.gpstracker.reveiver.AddressResultReceiver;
import com.telvario.india.gpstracker.service.FetchAddressIntentService;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.HImageLoader;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.OkUtil;
import com.telvario.india.gpstracker.utils.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceProfileActivity extends BaseActivity implements View.OnClickListener {


    //<editor-fold desc="Defined">
    private static final String TAG = "DeviceProfile";
    //</editor-fold>

    //<editor-fold desc="Views">
    private TextView mLat;
    private TextView mLng;
    private TextView mDisplayName;
    private TextView mSerialNumber;
    private TextView mDate;
    private TextView mAddress;
    private TextView mSatellite;
    private TextView mSpeed;
    private TextView mUserActivity;
    private TextView mMode;
    private ImageView mHeadPortrait;
    private TextView mBattery;
    //</editor-fold>

    //<editor-fold desc="Variables">
    private GPSDevice mCurrentDevice;
    /**
     * Created on the first fetchAddress call and reused by later calls.
     */
    private AddressResultReceiver mReceiver;
    /**
     * Battery percentage taken from the last PowerValue, kept in a field so the posted Runnable
     * can read it.
     */
    private int mPower;
    //</editor-fold>

    //<editor-fold desc="Overrides">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_profile);
        setupToolbar();
        setupView();
        setupData();

        // setupData must have run before this, because the device's serial number is read here;
        // both requests share this one map.
        Map<String, Object> params = DataUtil.getRequestParamsMap();
        params.put("ListSerialNumber", mCurrentDevice.getSerialNumber());
        getDeviceLastPoint(params);
        getDevicePower(params);
    }

    /**
     * Posts the serial number and shows the first element's PowerValue as a percentage, e.g. 76
     * becomes "76%". A network failure is only logged, and an invalid token or an empty array
     * leaves the battery text unchanged.
     */
    private void getDevicePower(Map<String, Object> params) {
        OkUtil.postEnqueue("https://api.tracker-service.example/WebApi/GPSData/GetLastPowerDataBySns", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "get power failure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An OkHttp response body can be read only once, so the string is kept and parsed
                // from here.
                String body = response.body().string();
                final JSONArray result = JSONUtil.string2JSONArray(body);
                DataUtil.checkToken(result, new CheckTokenCallback() {
                    @Override
                    public void onTokenValidation(@NonNull JSONArray result) {
                        if (result.length() > 0) {
                            JSONObject object = result.optJSONObject(0);
                            // optInt gives 0 when PowerValue is missing or not a number, so the
                            // battery then reads "0%".
                            mPower = object.optInt("PowerValue");
                            // The text view is updated through the main handler rather than from
                            // the network callback.
                            Utils.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    mBattery.setText(getString(R.string.track_info_battery, mPower + "%"));
                                }
                            });
                        }
                    }

                    @Override
                    public void onTokenInvalidation() {

                    }
                });
            }
        });
    }

    /**
     * Starts the address lookup service with the coordinates and the shared receiver. Results
     * arrive on the Handler created here, which is bound to the looper of the thread that first
     * calls this method.
     */
    protected void fetchAddress(double lat, double lng) {
        if (mReceiver == null) {
            mReceiver = new AddressResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // Only the "address" string of the result bundle is shown; resultCode is not
                    // checked.
                    mAddress.setText(resultData.getString("address"));
                }
            };
        }

        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        startService(intent);
    }

    /**
     * Fetches the latest track point and uses only the first element of the returned array. Any
     * IOException is reported to the user as "Request time out", posted to the main thread.
     */
    private void getDeviceLastPoint(Map<String, Object> params) {
        OkUtil.postEnqueue("https://api.tracker-service.example/WebApi/GPSData/GetLastTrackPoiDataBySns", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Utils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showToastShort("Request time out");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                Log.d(TAG, body);
                final JSONArray result = JSONUtil.string2JSONArray(body);
                DataUtil.checkToken(result, new CheckTokenCallback() {
                    @Override
                    public void onTokenValidation(@NonNull JSONArray result) {
                        if (result.length() > 0) {
                            GPSPoint lastPoint = GPSPoint.parseFromJSONObject(result.optJSONObject(0));
                            setDeviceStatus(lastPoint);
                            // The address lookup runs only once a point has been parsed, since it
                            // needs that point's coordinates.
                            fetchAddress(lastPoint.getLat(), lastPoint.getLng());
                        } else {
                            showToastShort("No Data");
                        }
                    }

                    @Override
                    public void onTokenInvalidation() {
                        // On an invalid token the stored token is cleared by passing null, and the
                        // user is told.
                        DataUtil.updateToken(null);
                        showToastShort(getString(R.string.validation_token_failure));
                    }
                });

            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="Initial">

    private void setupData() {
        // The cast assumes the caller stored a GPSDevice under "gps_device".
        mCurrentDevice = (GPSDevice) getIntent().getSerializableExtra("gps_device");
        mDisplayName.setText(mCurrentDevice.getDisplayName());
        mSerialNumber.setText(mCurrentDevice.getSerialNumber());
        // mDate is looked up here rather than in setupView, so setupData must run before
        // setDeviceStatus uses it.
        mDate = (TextView) findViewById(R.id.tracker_device_time);
        // The avatar is looked up by serial number, the same key the edit screen uses when it
        // replaces the bitmap.
        HImageLoader.getInstance().displayImageView(mCurrentDevice.getSerialNumber(), mHeadPortrait);

    }

    private void setDeviceStatus(GPSPoint point) {
        mLat.setText(getString(R.string.track_info_latitude, point.getLat()));
        mLng.setText(getString(R.string.track_info_longitude, point.getLng()));
        mSatellite.setText(getString(R.string.track_info_satellite, point.getSates()));
        mSpeed.setText(getString(R.string.track_info_speed, point.getSpeed()));
        mMode.setText(getString(R.string.track_info_mode, point.getModeString()));
        // "h" is the 1-12 hour and "a" the AM/PM marker. 14:05 shows as "2.05PM" and 12:30 as
        // "12.30PM".
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy h.mma", Locale.getDefault());
        // getTime is treated as seconds since the epoch and scaled to milliseconds. Multiplying by
        // 1000L keeps the product in long, so 1500000000 becomes 1500000000000 without int
        // overflow.
        mDate.setText(format.format(point.getTime() * 1000L));
        // A fixed "not available" text is shown whatever the point holds.
        mUserActivity.setText(getString(R.string.track_info_activity, "not available"));
    }

    private void setupView() {
        findViewById(R.id.track_now_btn).setOnClickListener(this);
        mDisplayName = (TextView) findViewById(R.id.device_display_name);
        mSerialNumber = (TextView) findViewById(R.id.device_serial_number);
        mBattery = (TextView) findViewById(R.id.tracker_device_battery);
        mLat = (TextView) findViewById(R.id.last_location_lat);
        mLng = (TextView) findViewById(R.id.last_location_lng);
        mSpeed = (TextView) findViewById(R.id.tracker_device_speed);
        mUserActivity = (TextView) findViewById(R.id.tracker_device_user_activity);
        mMode = (TextView) findViewById(R.id.tracker_device_mode);
        mSatellite = (TextView) findViewById(R.id.tracker_device_satellite);
        mAddress = (TextView) findViewById(R.id.tracker_device_address);
        mHeadPortrait = (ImageView) findViewById(R.id.head_portrait);

    }
    //</editor-fold>

    //<editor-fold desc="Implements Methods">
    @Override
    public void onClick(View v) {
        // Only the track-now button is handled; it passes the same device under
        // "activated_device".
        switch (v.getId()) {
            case R.id.track_now_btn:
                startActivity(new Intent(this, NavigatingActivity.class)
                        .putExtra("activated_device", mCurrentDevice));
                break;
        }
    }

    //</editor-fold>

}

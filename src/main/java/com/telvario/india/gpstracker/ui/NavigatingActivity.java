/*
 * Shows a tracked device and the phone's own position on a Google map, joined by a driving route,
 * and keeps both up to date. onCreate builds the views, the Google API client and the location
 * request, asks for the map, and puts the device serial number from the intent into the shared
 * request parameters before checking that GPS is on. startNavigating connects the client and
 * starts two 8000 ms HTTP polls, one for the device's last point and one for its battery. Own
 * location updates then draw the markers and ask for a route, whose answer draws the line and
 * dismisses the loading dialog. Any failure turns that dialog into an error and stops all polling
 * and updates, and two panel buttons send the device an SMS location command.
 */
package com.telvario.india.gpstracker.ui;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.base.ReceiverMessageActivity;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.fragment.CheckDevicePhoneNumber;
import com.telvario.india.gpstracker.handler.map.HandlerGoogleMap;
import com.telvario.india.gpstracker.handler.map.util.GMapDirection;
import com.telvario.india.gpstracker.interfaces.CheckTokenCallback;
import com.telvario.india.gpstracker.interfaces.IPermissionCallBack;
import com.telvario.india.gpstracker.interfaces.OnGetDirectionListener;
import com.telvario.india.gpstracker.interfaces.OnSendMessage;
import com.telvario.india.gpstracker.interfaces.OnTokenUpdateDone;
import com.telvario.india.gpstracker.model.GPSPoint;
import com.telvario.india.gpstracker.reveiver.AddressResultReceiver;
import com.telvario.india.gpstracker.service.FetchAddressIntentService;
import com.telvario.india.gpstracker.ui.widget.RequestLocationView;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.GMapUtil;
import com.telvario.india.gpstracker.utils.HImageLoader;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.OkUtil;
import com.telvario.india.gpstracker.utils.PermissionUtil;
import com.telvario.india.gpstracker.utils.SharedPreferencesUtils;
import com.telvario.india.gpstracker.utils.Utils;
import com.telvario.india.gpstracker.utils.ViewUtil;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own map, Play-services, fused-location and route callback, so all of these
 * results come back into the methods below.
 */
public class NavigatingActivity extends ReceiverMessageActivity implements OnMapReadyCallback,
        View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener,OnGetDirectionListener {
    /**
     * Stays null until onMapReady runs, and onClick and initLocation check for that before using
     * it.
     */
    protected HandlerGoogleMap mHandlerGoogleMap;

    public static final String ARGUMENT_DEVICE = "device";
    private static final String TAG = "NavigatingActivity";
    private GPSDevice mCurrentActivatedDevice;
    private Polyline mJoinDeviceAndMyLocationLine;
    private Animation mImageViewClickAnimation;
    private boolean mStartNavigating;
    /**
     * Filled in init and sent with both polls, so a token saved into it after a refusal is used by
     * the next poll of either kind.
     */
    private Map<String, Object> mRequestParams;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Used as the poll period for points and battery, and as the fused-location interval, in
     * milliseconds.
     */
    private static final int INTERVAL = 8000;
    private SlidingUpPanelLayout mSlidingUpPanel;
    private TextView mTime;
    private TextView mBattery;
    private TextView mLat;
    private TextView mLng;
    private TextView mSpeed;
    private TextView mUserActivity;
    private TextView mMode;
    private TextView mSatellite;

    /**
     * Latest device point from the server, and null until the first non-empty answer.
     */
    private GPSPoint mLastPoint;
    /**
     * True until the first route result arrives; until then each own location update redraws the
     * markers from scratch instead of moving them.
     */
    private boolean mNeedInitialize=true;
    private Marker mDeviceMarker;
    /**
     * Battery level from the power poll, and 0 until the first answer.
     */
    private int mPower;
    private LatLng mLastMyLocation;
    private Marker mMyLocationMarker;
    private AddressResultReceiver mReceiver;
    private TextView mAddress;
    private String mRequestLocationType;
    private static final int REQUEST_LOCATION_PERMISSIONS = 22;
    /**
     * Shares its value with the request code that the SEND_SMS branch of
     * onRequestPermissionsResult handles.
     */
    public static final int REQUEST_LOCATION_SETTING = 11;
    /**
     * Set to false only when location permission is denied, which stops onStart from restarting
     * navigation after that.
     */
    private boolean mLocationPermission=true;
    /**
     * Becomes true on the first non-empty point answer and is never reset; until then failed polls
     * count toward the prepare timeout.
     */
    private boolean mPrepare;
    /**
     * Counts failed point polls before the first point, and initLocation reports a timeout when it
     * reaches 5.
     */
    private int mPrepareTimeOut;
    private SweetAlertDialog mPrepareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigating);
        // Views and click listeners are set before the client is built, and init must run before
        // the first poll because the polls read mRequestParams.
        setupViews();
        bindViewClickListener();
        createGoogleApiClient();
        createLocationRequest();
        requestMap();
        init();
        // The prepare dialog is created here before checkGPSEnable, which may show it at once.
        initPrepareDialog();
        checkGPSEnable();
    }

    private boolean mGPSEnable;
    /**
     * True once the user has answered the GPS prompt either way, which lets onStart start
     * navigating even with GPS still off.
     */
    private boolean mCheckedGPSEnable;
    /**
     * With GPS on, only the loading dialog is shown here and onStart then starts navigating; with
     * GPS off, Cancel, dismissing the prompt or returning from settings all go through
     * checkedGPSEnableHandler.
     */
    private void checkGPSEnable() {
        LocationManager manager= (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mGPSEnable = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!mGPSEnable){
            new AlertDialog.Builder(this,R.style.NavigatingThemeDialog)
                    .setMessage("Need enable GPS,Do you want to setting?")
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            checkedGPSEnableHandler();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            checkedGPSEnableHandler();
                        }
                    })
                    .setPositiveButton("Setting", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent callGPSSettingIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(callGPSSettingIntent,REQUEST_LOCATION_SETTING);
                        }
                        })
                    .show();
        }else{
            mPrepareDialog.show();
        }
    }

    /**
     * Starts navigating directly, because the onStart that ran while the prompt was open had
     * nothing to start.
     */
    private void checkedGPSEnableHandler() {
        mPrepareDialog.show();
        mCheckedGPSEnable = true;
        startNavigating();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the settings screen answers the prompt as Cancel does, whether or not
        // GPS was switched on.
        if (requestCode==REQUEST_LOCATION_SETTING){
            checkedGPSEnableHandler();
        }
    }

    private void requestMap() {
        // Assumes the layout holds a SupportMapFragment with this id; onMapReady receives the map
        // later.
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        supportMapFragment.getMapAsync(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Navigation restarts here on every return to the foreground once GPS was on or the prompt
        // was answered, unless location permission was denied.
        if (mLocationPermission &&(mGPSEnable || mCheckedGPSEnable)) {
            startNavigating();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops polls and location updates while the activity is hidden; onStart starts them
        // again.
        if (mStartNavigating) {
            stopNavigating();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mHandlerGoogleMap = new HandlerGoogleMap(googleMap);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an expanded or anchored panel, and only leaves the activity when the
        // panel is already collapsed.
        if (mSlidingUpPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                mSlidingUpPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
            mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSIONS:
                // Only the first result, the fine-location grant, is checked; an empty result
                // array, such as after an interrupted request, counts as a denial.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        requestLocationUpdate();
                        return;
                    }
                }
                // A denial ends preparation with an error and blocks later restarts from onStart.
                mLocationPermission=false;
                changePrepareDialogToErrorWrap("request my location failure");
                break;
            // SEND_SMS permission request
            case 11:
                // A grant goes back through handlerRequestLocation, which checks the permission
                // again and then moves on to the phone-number check and the confirm dialog.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        handlerRequestLocation();
                        return;
                    }
                }
                showToastShort("have no send sms permissions");
                break;
            default:
                break;
        }

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "onConnected");
        // Location updates can only be requested on a connected client, so they start from this
        // callback, which connect() in startNavigating triggers.
        requestLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended i = " + i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed");
        Log.d(TAG, "result = " + connectionResult.getErrorMessage());
        // Without Play services there is no own location, so preparation ends with an error and
        // tracking stops.
        changePrepareDialogToErrorWrap("can't connect to google service");
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastMyLocation=new LatLng(location.getLatitude(),location.getLongitude());
        // Every own fix cancels the no-location watchdog and clears its count, also after a
        // restart, when requestLocationUpdate has started it again.
        Utils.getMainHandler().removeCallbacks(mMyLocationNotUpdate);
        mGetMyLocationTimeOut = 0;
        // The first updates draw the markers and the route; after the first route result, later
        // updates move the existing markers instead.
        if (mNeedInitialize){
            initLocation();
        }else{
            refreshLocation();
        }
        fetchAddress();
        setInformation();
    }


    private void refreshLocation() {
            // A latitude or longitude of exactly 0 is treated as no position, and the map is left
            // unchanged.
            if (mLastPoint != null && mLastPoint.getLat() != 0 && mLastPoint.getLng() != 0) {
                LatLng point = new LatLng(mLastPoint.getLat(), mLastPoint.getLng());
                // The markers exist here because mNeedInitialize only turns false after
                // initLocation has created them.
                mDeviceMarker.setPosition(point);
                BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(getDeviceStatusMarker());
                mDeviceMarker.setIcon(markerIcon);
                mMyLocationMarker.setPosition(mLastMyLocation);
                // The route request is asynchronous, and its result comes back to
                // onGetDirectionSuccess, which redraws the line.
                mBuilder.from(mLastMyLocation).to(point).mode("driving").create().getDirection(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Every button works on the map, so nothing is done before onMapReady.
        if (mHandlerGoogleMap == null) {
            showToastShort("google play service loading failure");
            return;
        }
        // One animation is loaded on first use and shared by all the buttons.
        if (mImageViewClickAnimation == null) {
            mImageViewClickAnimation = AnimationUtils.loadAnimation(this, R.anim.image_view_click);
        }
        v.startAnimation(mImageViewClickAnimation);
        switch (v.getId()) {
            case R.id.iv_current_location:
                if (mLastPoint!=null) {
                    // Centres on the device's last point, not the phone, and keeps the current
                    // zoom level.
                    mHandlerGoogleMap.animateMoveCameraAndSetZoom(DataUtil.parseLatLngFromGPSPoint(mLastPoint), mHandlerGoogleMap.getZoomLevel());
                }
                break;
            case R.id.iv_map_type_switch:
                // The toggle returns the new state, so the first tap gives satellite and the next
                // one gives normal.
                mHandlerGoogleMap.setMapType(setViewActivated(v) ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
                break;
            case R.id.iv_map_screen_switch:
                if (setViewActivated(v)) {
                    // INVISIBLE hides the toolbar but keeps its space in the layout.
                    findViewById(R.id.toolbar).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.iv_zoom_up:
                mHandlerGoogleMap.zoomUp();
                break;
            case R.id.iv_zoom_down:
                mHandlerGoogleMap.zoomDown();
                break;
        }
    }

    private void disconnectGoogleApiClient() {
        // Updates are removed before disconnecting, because the fused API needs a connected
        // client; when the client is already disconnected this does nothing.
        if (mGoogleApiClient.isConnected()) {
            Log.d(TAG, "mGoogleApiClient.disconnect()");
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    private void initLocation() {
        // Runs for each own location update while mNeedInitialize is true, and can only draw once
        // a device point has arrived.
        if (mPrepare){
            // Reaching here with preparation done but no point leaves no device to show, so
            // tracking stops with an error.
            if (mLastPoint==null){
                changePrepareDialogToErrorWrap("No data");
            }else if (mHandlerGoogleMap != null){
                // Before onMapReady nothing is drawn; the next fix comes here again. Each fix here
                // draws both markers anew, so those of the fix before are removed.
                if (mDeviceMarker != null) {
                    mDeviceMarker.remove();
                    mMyLocationMarker.remove();
                }
                mDeviceMarker = mHandlerGoogleMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(getDeviceStatusMarker())).position(DataUtil.parseLatLngFromGPSPoint(mLastPoint)));
                BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.mipmap.ic_device_location);
                mMyLocationMarker = mHandlerGoogleMap.addMarker(new MarkerOptions().position(mLastMyLocation).icon(markerIcon));
                LatLng last = new LatLng(mLastPoint.getLat(), mLastPoint.getLng());

                // The route goes from the phone to the device; its result clears mNeedInitialize.
                mBuilder.from(mLastMyLocation).to(last).mode("driving").create().getDirection(this);
            }
        }else{
            // Before any point arrives, an error is shown only once 5 or more polls have failed,
            // for example 5 failures at 8000 ms each, about 40 s; fewer failures let the next
            // update check again.
            if (mPrepareTimeOut>=5){
                changePrepareDialogToErrorWrap("request time out");
            }
        }
    }

    /**
     * Keeps at most one route line on the map by removing the old one before adding the new one.
     */
    private void joinDeviceAndMyLocation(List<LatLng> points) {
        if (mJoinDeviceAndMyLocationLine==null){
            addJoinLine(points);
        }else{
            mJoinDeviceAndMyLocationLine.remove();
            mJoinDeviceAndMyLocationLine=null;
            addJoinLine(points);
        }
    }

    private void addJoinLine(List<LatLng> points) {
        // Draws the given points in order as a 6-pixel-wide polyline.
        mJoinDeviceAndMyLocationLine = mHandlerGoogleMap.addPolyLine(new PolylineOptions()
                .addAll(points).width(6).color(Color.parseColor("#7F8082")));
    }

    private void changePrepareDialogToErrorWrap(String s) {
        // Every error goes through here with the error dialog style, while the empty-data case in
        // the point poll picks its own style.
        changeDialogToErrorAndStopTrack(s,SweetAlertDialog.ERROR_TYPE);
    }

    /**
     * Turns the open loading dialog into a message and ends tracking; the disconnect afterwards
     * does nothing if stopNavigating has already disconnected.
     */
    private void changeDialogToErrorAndStopTrack(String s,int dialogType) {
        ViewUtil.changeDialogType(mPrepareDialog, dialogType, s,
                ContextCompat.getColor(this, R.color.colorPrimary));
        stopNavigating();
        disconnectGoogleApiClient();

    }

    private void initPrepareDialog() {
        mPrepareDialog = ViewUtil.createDialog(this, SweetAlertDialog.PROGRESS_TYPE, "Loading...", false);
        mPrepareDialog.getProgressHelper().setBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        // Cancelling the loading dialog, for example with Back, stops polls and location updates,
        // and they start again only on the next onStart.
        mPrepareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopNavigating();
                disconnectGoogleApiClient();
            }
        });
        mPrepareDialog.setCanceledOnTouchOutside(false);
    }

    private void createLocationRequest() {
        // Create the LocationRequest object
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Asks for an update every 8000 ms at high accuracy, the same period as the server polls.
        mLocationRequest.setInterval(INTERVAL);
    }

    private void createGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Flips the activated state and returns the new value, which the map-type and fullscreen
     * buttons use as their toggle state.
     */
    private boolean setViewActivated(View v) {
        v.setActivated(!v.isActivated());
        return v.isActivated();
    }

    private void startNavigating() {
        Log.d(TAG, "start track");
        // Connecting leads to onConnected, which requests own location updates and starts the
        // no-location watchdog.
        mGoogleApiClient.connect();
        updatePower();
        // Polls the device's last point every INTERVAL ms
        Utils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The runnable schedules its next run before polling, so the chain keeps going
                // every INTERVAL until stopNavigating clears the main handler.
                Utils.getMainHandler().postDelayed(this, INTERVAL);
                getDeviceLastPoint();
            }
        });

        // Lets onStop and stopNavigating tell whether there is anything to stop.
        mStartNavigating = true;
    }

    private void updatePower() {
        // The first run is posted to the background handler, and every later run is posted to the
        // main handler at INTERVAL.
        Utils.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                Utils.getMainHandler().postDelayed(this, INTERVAL);
                getDevicePower();
            }
        });
    }

    private void getDevicePower() {
        OkUtil.postEnqueue("https://api.tracker.example/WebApi/GPSData/GetLastPowerDataBySns", mRequestParams, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG,"get power failure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                JSONArray jsonArray = JSONUtil.string2JSONArray(json);
                DataUtil.checkToken(jsonArray, new CheckTokenCallback() {
                    @Override
                    public void onTokenValidation(@NonNull JSONArray jsonArray) {
                        // Only the first entry is read; optInt gives 0 when PowerValue is missing,
                        // and an empty array leaves the old level in place.
                        if (jsonArray.length() > 0) {
                            JSONObject jsonObject = jsonArray.optJSONObject(0);
                            mPower = jsonObject.optInt("PowerValue");
                        }
                    }
                    @Override
                    public void onTokenInvalidation() {
                    }
                });
            }
        });
    }

    private void getDeviceLastPoint() {
        OkUtil.postEnqueue("https://api.tracker.example/WebApi/GPSData/GetLastTrackPoiDataBySns", mRequestParams, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures are counted only until the first point arrives, for the timeout check
                // in initLocation.
                if (!mPrepare) {
                    mPrepareTimeOut++;
                }
                Log.d(TAG,"get last point failure");

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                Log.d(TAG, json);
                JSONArray jsonArray = JSONUtil.string2JSONArray(json);
                DataUtil.checkToken(jsonArray, new CheckTokenCallback() {
                    @Override
                    public void onTokenValidation(@NonNull JSONArray jsonArray) {
                        Log.d(TAG,"get last point success");
                        if (jsonArray.length() > 0) {
                            // The first non-empty answer ends preparation, and each later one
                            // replaces the point with the first entry.
                            if (!mPrepare) {
                                mPrepare = true;
                            }
                            mLastPoint = GPSPoint.parseFromJSONObject(jsonArray.optJSONObject(0));
                        } else {
                            // An empty answer before any point ends tracking with "No Data" shown
                            // in the success style; an empty answer after a point keeps the old
                            // point.
                            if (mLastPoint==null) {
                                changeDialogToErrorAndStopTrack("No Data", SweetAlertDialog.SUCCESS_TYPE);
                            }
                        }

                    }
                    @Override
                    public void onTokenInvalidation() {
                        // The new token goes into the shared parameters map, so both polls send it
                        // from their next run.
                        DataUtil.updateToken(new OnTokenUpdateDone() {
                            @Override
                            public void onUpdateTokenSuccess(String token) {
                                mRequestParams.put("TokenPass", token);
                            }

                            @Override
                            public void onUpdateTokenFailure() {
                                // the old token stays and is refused again at the next round
                            }
                        });
                    }
                });
            }
        });
    }

    private void bindViewClickListener() {
        findViewById(R.id.iv_current_location).setOnClickListener(this);
        findViewById(R.id.iv_map_screen_switch).setOnClickListener(this);
        findViewById(R.id.iv_map_type_switch).setOnClickListener(this);
        findViewById(R.id.iv_zoom_down).setOnClickListener(this);
        findViewById(R.id.iv_zoom_up).setOnClickListener(this);
    }

    private Bitmap getDeviceStatusMarker() {
        // Builds the device marker from the image held for the device's serial number plus the
        // current battery level, so each call shows the latest mPower.
        Bitmap b = HImageLoader.getInstance().getBitmap(mCurrentActivatedDevice.getSerialNumber());
        return GMapUtil.getHeadPortraitBitmap(this, mPower, b);
    }

    /**
     * Called only from onLocationChanged, so the panel text updates with each own location update
     * and not with each server poll.
     */
    private void setInformation() {
        if (mLastPoint!=null) {
            // The battery appears as the number followed by a percent sign, for example 57%.
            mBattery.setText(getString(R.string.track_info_battery, mPower + "%"));
            mLat.setText(getString(R.string.track_info_latitude, mLastPoint.getLat()));
            mLng.setText(getString(R.string.track_info_longitude, mLastPoint.getLng()));
            mSatellite.setText(getString(R.string.track_info_satellite, mLastPoint.getSates()));
            mSpeed.setText(getString(R.string.track_info_speed, mLastPoint.getSpeed()));
            mMode.setText(getString(R.string.track_info_mode, mLastPoint.getModeString()));
            mUserActivity.setText(getString(R.string.track_info_activity, "not available"));
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy h.mma", Locale.getDefault());
            // The point time is in seconds; 1500000000 becomes 1500000000000 ms. h gives hours 1
            // to 12, so half past noon prints as 12.30PM.
            mTime.setText(format.format(mLastPoint.getTime() * 1000L));
        }
    }

    private void init() {
        mRequestParams = DataUtil.getRequestParamsMap();
        // The activity depends on the "activated_device" extra; without it, reading the serial
        // number on the next line throws.
        mCurrentActivatedDevice = (GPSDevice) getIntent().getSerializableExtra("activated_device");
        mRequestParams.put("ListSerialNumber", mCurrentActivatedDevice.getSerialNumber());
    }

    private void stopNavigating() {
        // The flag makes repeated calls harmless, and the error paths rely on that when they call
        // this and then disconnect.
        if (mStartNavigating) {
            disconnectGoogleApiClient();
            mStartNavigating = false;
            Log.d(TAG, "stop Navigating");
            // Clears every pending main-handler task, which stops the point poll, the later runs
            // of the battery poll, and the own-location watchdog.
            Utils.getMainHandler().removeCallbacksAndMessages(null);
        }
    }

    protected void setupViews() {
        setupToolbar();
        final View indicator = findViewById(R.id.slide_indicator);
        mSlidingUpPanel = (SlidingUpPanelLayout) findViewById(R.id.slide_layout);
        // Tapping the faded area behind an open panel collapses it.
        mSlidingUpPanel.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        mSlidingUpPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // The indicator is active only when the panel is fully expanded, not when it is
                // anchored.
                indicator.setActivated(newState == SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });
        mTime = (TextView) findViewById(R.id.tracker_device_time);
        mBattery = (TextView) findViewById(R.id.tracker_device_battery);
        mLat = (TextView) findViewById(R.id.last_location_lat);
        mLng = (TextView) findViewById(R.id.last_location_lng);
        mSpeed = (TextView) findViewById(R.id.tracker_device_speed);
        mUserActivity = (TextView) findViewById(R.id.tracker_device_user_activity);
        mMode = (TextView) findViewById(R.id.tracker_device_mode);
        mSatellite = (TextView) findViewById(R.id.tracker_device_satellite);
        mAddress = (TextView) findViewById(R.id.tracker_device_address);
        initRequestLocationView();
    }

    protected void initRequestLocationView() {
        RequestLocationView gpsLocation = (RequestLocationView) findViewById(R.id.request_satellite_location_container);
        gpsLocation.setRequestLocationViewIcon(R.mipmap.ic_request_location_satellite);
        gpsLocation.setDescription(getString(R.string.request_location_satellite));
        RequestLocationView lbsLocation = (RequestLocationView) findViewById(R.id.request_station_location_container);
        lbsLocation.setRequestLocationViewIcon(R.mipmap.ic_request_location_station);
        lbsLocation.setDescription(getString(R.string.request_location_station));
        // These type strings are what the click listener reads back from the view tag, and
        // sendRequestLocationCommand checks for "GPS".
        gpsLocation.setRequestLocationType("GPS");
        lbsLocation.setRequestLocationType("LBS");
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is stored in a field because the SMS may only go out after a permission
                // request or a confirm dialog returns.
                mRequestLocationType = (String) v.getTag();
                handlerRequestLocation();
            }
        };
        gpsLocation.setRequestLocationViewClickListener(onClickListener);
        lbsLocation.setRequestLocationViewClickListener(onClickListener);
    }

    private boolean devicePhoneNumberIsEmpty() {
        boolean isEmpty = false;
        // The phone dialog opens when the country code or the number is empty, as the SMS needs
        // both; returning true makes the caller skip sending until the user has entered them.
        if (TextUtils.isEmpty(mCurrentActivatedDevice.getCountryCode()) || TextUtils.isEmpty(mCurrentActivatedDevice.getPhoneNumber())) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(ARGUMENT_DEVICE, mCurrentActivatedDevice);
            CheckDevicePhoneNumber checkDevicePhoneNumber = CheckDevicePhoneNumber.getInstance(bundle, new CheckDevicePhoneNumber.OnUpdateDevicePhoneNumberDone() {
                @Override
                public void onUpdateDone(GPSDevice device) {
                    // Saving the updated device does not send anything; the user must tap the
                    // request button again, and it will then find the number.
                    mCurrentActivatedDevice = device;
                    String jsonString = JSONUtil.generateJSON(mCurrentActivatedDevice.getId()).toString();
                    SharedPreferencesUtils.getInstance().putString(SharedPreferencesUtils.KEY_EDIT_DEVICE_PROFILE, jsonString);
                }
            });
            checkDevicePhoneNumber.show(getSupportFragmentManager(), "");
            isEmpty = true;
        }
        return isEmpty;
    }

    private void handlerRequestLocation() {
        // Three paths lead here: granted goes to the phone check and the confirm dialog, a
        // rationale dialog comes before the permission request, and otherwise the permission is
        // requested at once.
        PermissionUtil.checkPermission(Manifest.permission.SEND_SMS, this, new IPermissionCallBack() {
            @Override
            public void onPermissionGranted() {
                // With no number, the phone dialog opens instead of the confirm dialog, and
                // sending waits for a later tap.
                if (!devicePhoneNumberIsEmpty()) {
                    alertSendMessageDialog(NavigatingActivity.this, new OnSendMessage() {
                        @Override
                        public void onConfirm() {
                            sendRequestLocationCommand();
                        }

                        @Override
                        public void onCancel() {
                        }
                    }, R.style.NavigatingThemeDialog);
                }
            }

            @Override
            public void onShouldShowRequestPermissionRationale() {
                showSendSMSRequestPermissionDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestSendSMSPermission();
                    }
                }, R.style.NavigatingThemeDialog);
            }

            @Override
            public void onShouldNotShowRequestPermissionRationale() {
                requestSendSMSPermission();
            }
        });
    }

    private void sendRequestLocationCommand() {
            showSendingDialog();
            String cmd;
            // Any type other than "GPS", including "LBS", sends the second command.
            if (mRequestLocationType.equals("GPS")) {
                cmd = "*getpos**GPRS*2";
            } else {
                cmd = "*getposl**GPRS*2";
            }
            // The country code and the number are joined with no separator to form the
            // destination.
            String phoneNumber = mCurrentActivatedDevice.getCountryCode() + mCurrentActivatedDevice.getPhoneNumber();
            SmsManager smsManager = SmsManager.getDefault();
            // The sent intent broadcasts ACTION_RECEIVER_MESSAGE when the SMS send completes; no
            // delivery intent is set.
            smsManager.sendTextMessage(phoneNumber, null, cmd, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_RECEIVER_MESSAGE), 0), null);
    }

    private void fetchAddress() {
        // Looks up the address of the device's last point, not of the phone, and does nothing
        // before the first point arrives.
        if (mLastPoint != null) {
            if (mReceiver == null) {
                // The receiver is created once and reused; its Handler is tied to the thread that
                // creates it, and it writes the result into the address field.
                mReceiver = new AddressResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        mAddress.setText(resultData.getString("address"));
                    }
                };
            }
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("receiver", mReceiver);
            intent.putExtra("lat", mLastPoint.getLat());
            intent.putExtra("lng", mLastPoint.getLng());
            startService(intent);
        }
    }

    private void requestLocationUpdate() {
        // Permission is requested only when both fine and coarse location are denied; the result
        // returns to onRequestPermissionsResult, which calls this method again on a grant.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSIONS);
        } else {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            // Starts the watchdog 2 s after subscribing; onLocationChanged cancels it and resets
            // its count.
            Utils.getMainHandler().postDelayed(mMyLocationNotUpdate,2000);
        }
    }

    /**
     * Counts watchdog checks since the last own location update.
     */
    private int mGetMyLocationTimeOut;
    // Reports a failure if no own location arrives after 10 checks
    private final Runnable mMyLocationNotUpdate=new Runnable() {
        @Override
        public void run() {
            // The next check is scheduled first, so the error path, whose stopNavigating clears
            // the main handler, also removes this new run.
            Utils.getMainHandler().postDelayed(this, 2000);
            mGetMyLocationTimeOut++;
            // With checks every 2 s, the tenth one comes about 20 s after subscribing if no update
            // has arrived.
            if (mGetMyLocationTimeOut>=10){
                changePrepareDialogToErrorWrap("get my location failure");
            }
        }
    };
    /**
     * One builder is reused for every route request, and each request sets its own from, to and
     * mode.
     */
    private GMapDirection.Builder mBuilder=new GMapDirection.Builder();
    @Override
    public void onGetDirectionSuccess(List<LatLng> data) {
        // The first route result centres the map on the device at zoom 12, closes the loading
        // dialog, and switches later updates to refreshLocation.
        if (mNeedInitialize){
            checkPointsAndJoin(data);
            mHandlerGoogleMap.animateMoveCameraAndSetZoom(new LatLng(mLastPoint.getLat(),mLastPoint.getLng()),12);
            mPrepareDialog.dismiss();
            mNeedInitialize=false;
        }else{
            checkPointsAndJoin(data);
        }
    }

    private void checkPointsAndJoin(List<LatLng> data) {
        // An empty route falls back to a straight two-point line from the device to the phone.
        if (data.size()==0){
            ArrayList<LatLng> arrayList = new ArrayList<>();
            arrayList.add(new LatLng(mLastPoint.getLat(),mLastPoint.getLng()));
            arrayList.add(mLastMyLocation);
            joinDeviceAndMyLocation(arrayList);
        }else{
            joinDeviceAndMyLocation(data);
        }
    }
}

/*
 * Tracks one device live on a Google map, using the device passed in the launching intent. While
 * the activity is resumed and online, it fetches the device's last point once to place a marker,
 * then runs two self-reposting main-handler tasks every DELAYED ms: one refreshes the battery
 * value, the other pulls newer points, merges them into the track, redraws the polyline and moves
 * the marker. onPause cancels the polling, onResume restarts it, and mStart guards against double
 * starts. Two request views send an SMS command to the device after permission and phone-number
 * checks.
 */
package com.telvario.india.gpstracker.ui;

import android.Manifest;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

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
import com.telvario.india.gpstracker.business.GetLastPointBusiness;
import com.telvario.india.gpstracker.business.GetLastPowerBusiness;
import com.telvario.india.gpstracker.business.GetPointsBusiness;
import com.telvario.india.gpstracker.business.ICallback;
import com.telvario.india.gpstracker.business.ResultObject;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.fragment.CheckDevicePhoneNumber;
import com.telvario.india.gpstracker.handler.map.HandlerGoogleMap;
import com.telvario.india.gpstracker.interfaces.IPermissionCallBack;
import com.telvario.india.gpstracker.interfaces.OnSendMessage;
import com.telvario.india.gpstracker.model.GPSPoint;
import com.telvario.india.gpstracker.model.GPSPointComparatorAsc;
import com.telvario.india.gpstracker.reveiver.AddressResultReceiver;
import com.telvario.india.gpstracker.service.FetchAddressIntentService;
import com.telvario.india.gpstracker.ui.widget.RequestLocationView;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.GMapUtil;
import com.telvario.india.gpstracker.utils.HImageLoader;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.NetworkUtils;
import com.telvario.india.gpstracker.utils.PermissionUtil;
import com.telvario.india.gpstracker.utils.SharedPreferencesUtils;
import com.telvario.india.gpstracker.utils.Utils;
import com.telvario.india.gpstracker.utils.ViewUtil;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Track activity.
 */
public class TrackerActivity extends ReceiverMessageActivity implements View.OnClickListener, OnMapReadyCallback {

    private static final String TAG = "TrackerActivity";
    /**
     * Latest data delayed
     */
    private static final int DELAYED = 8 * 1000;

    private Animation mImageViewClickAnimation;

    /**
     * Newest known point; its time, in seconds, opens the window of the next points query, and it
     * feeds the info panel, the marker and the address lookup.
     */
    private GPSPoint mLastPoint;
    private int mPower;
    /**
     * Buffer of freshly fetched points, deduplicated against itself, held until it has more than
     * two entries and then moved into mAllPoints.
     */
    private List<GPSPoint> mPoints = new ArrayList<>();
    /**
     * Whole track drawn as the polyline, re-sorted after each merge.
     */
    private List<GPSPoint> mAllPoints = new ArrayList<>();

    /**
     * True while polling is scheduled; keeps startTrack from posting a second pair of loops and
     * lets stopTrack do nothing when none run.
     */
    private boolean mStart;

    /**
     * Null until onMapReady; every map operation checks it first.
     */
    private HandlerGoogleMap mHandlerGoogleMap;

    /**
     * Zero means not read yet; getThemeColor fills it on first use.
     */
    private int mThemeColor;
    private GPSDevice mCurrentActivatedDevice;
    private SweetAlertDialog mLoadingDialog;
    private Polyline mLine;
    private SlidingUpPanelLayout mSlidingUpPanel;
    private TextView mTime;
    private TextView mBattery;
    private TextView mLat;
    private TextView mLng;
    private TextView mSpeed;
    private TextView mUserActivity;
    private TextView mMode;
    private TextView mSatellite;
    private TextView mAddress;
    private Marker mMarker;

    /**
     * Set from the clicked request view's tag just before a send, then compared with "GPS" in
     * sendRequestLocationCommand.
     */
    private String mRequestLocationType;
    /**
     * Bundle key under which the device is handed to CheckDevicePhoneNumber.
     */
    private static final String ARGUMENT_DEVICE = "device";

    /**
     * Created on the first address lookup and reused for every later one.
     */
    private AddressResultReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigating);
        setupToolbar();
        setupViews();
        bindViewClickListener();
        changeTitle();
        // Runs after the views are built; the device it reads is first needed when onResume starts
        // tracking.
        init();
        // The map arrives asynchronously through onMapReady, so mHandlerGoogleMap is still null
        // when the first replies may come in.
        requestMap();
    }

    private void requestMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    private void init() {
        // The launching intent must carry this extra; every server query and the SMS address use
        // this device.
        mCurrentActivatedDevice = (GPSDevice) getIntent().getSerializableExtra("activated_device");
        mLoadingDialog = ViewUtil.createDialog(this, SweetAlertDialog.PROGRESS_TYPE, "Loading", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so polling stopped there, e.g. behind the SMS permission dialog,
        // starts again here.
        startTrack();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTrack();
    }

    private void stopTrack() {
        if (mStart) {
            mStart = false;
            // Clears everything queued on the shared main handler, which ends both self-reposting
            // poll tasks, along with anything else posted there.
            Utils.getMainHandler().removeCallbacksAndMessages(null);
        }
    }

    /**
     * When offline it only shows a toast and leaves mStart false, so the next onResume tries
     * again. The last point is fetched only while mLastPoint is null; later starts reuse it and
     * only resume the two polls.
     */
    private void startTrack() {
        if (!NetworkUtils.isOnline(this)) {
            showToastShort(getString(R.string.validation_network_error));
        } else if (!mStart) {
            mStart = true;
            if (mLastPoint == null) {
                updateLastPoint();
            }
            updatePower();
            updatePoints();
        }
    }

    /**
     * Polls for points between mLastPoint's time and now, both in seconds since end divides
     * milliseconds by 1000.
     */
    private void updatePoints() {
        Utils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Reposting before any work keeps the loop alive while mLastPoint is still null or
                // a request fails.
                Utils.getMainHandler().postDelayed(this, DELAYED);
                if (mLastPoint != null) {
                    long start = mLastPoint.getTime();
                    long end = System.currentTimeMillis() / 1000;
                    Log.d(TAG, "end - start = " + (end - start));
                    new GetPointsBusiness(mCurrentActivatedDevice.getSerialNumber(), start, end, new ICallback() {
                        @Override
                        public void onSuccess(ResultObject result) {
                            // Status 4 means no data; any other status is read as a JSONArray of
                            // points.
                            if (result.getStatus() != 4) {
                                JSONArray array = (JSONArray) result.getObj();
                                addGPSPoint(array);
                                // Points are merged only once more than two are buffered. Example:
                                // a poll returns 2 new points, the buffer holds 2 and nothing is
                                // drawn; the window has not moved, so the next poll returns those
                                // 2 plus 1 newer, contains() drops the repeats, the size becomes 3
                                // and all three move into mAllPoints.
                                if (mPoints.size() > 2) {
                                    mAllPoints.addAll(new ArrayList<>(mPoints));
                                    mPoints.clear();
                                    Collections.sort(mAllPoints, new GPSPointComparatorAsc());
                                    // After sorting, the last element becomes mLastPoint, which
                                    // also moves the start of the next query window forward.
                                    mLastPoint = mAllPoints.get(mAllPoints.size() - 1);
                                    fetchAddress();
                                    setInformation();
                                    // The icon is rebuilt on every merge so it follows the latest
                                    // mPower. There is no marker until addDeviceMarker's power reply
                                    // has made one.
                                    if (mMarker != null) {
                                        mMarker.setIcon(getMarkerBitmapDesc());
                                        mMarker.setPosition(new LatLng(mLastPoint.getLat(), mLastPoint.getLng()));
                                    }
                                    // The first merge after the map is ready creates the line;
                                    // later merges replace its whole point list from mAllPoints.
                                    if (mLine == null) {
                                        newPolyLine();
                                    } else {
                                        mLine.setPoints(getLatLng());
                                    }
                                } else {
                                    Log.d(TAG, "point size = " + mPoints.size());
                                }
                            } else {
                                Log.d(TAG, "No data");
                            }
                        }

                        @Override
                        public void onFailure(ResultObject result) {
                            Log.d(TAG, "onFailure Message: " + result.getMessage());
                        }
                    }).execute();
                }
            }
        });
    }

    /**
     * Keeps mAllPoints' current order, which is the order the polyline connects the points.
     */
    private List<LatLng> getLatLng() {
        List<LatLng> ret = new ArrayList<>(mAllPoints.size());
        for (GPSPoint point : mAllPoints) {
            ret.add(new LatLng(point.getLat(), point.getLng()));
        }
        return ret;
    }

    private void newPolyLine() {
        // Before onMapReady there is no map; mLine stays null and a later merge draws the line.
        if (mHandlerGoogleMap != null) {
            mLine = mHandlerGoogleMap.addPolyLine(new PolylineOptions()
                    .color(Color.RED)
                    .width(8)
                    .addAll(getLatLng()));
        }
    }

    /**
     * add point to mPoints of waiting to remove duplicate.
     *
     * @param array json array.
     */
    private void addGPSPoint(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject is used per element; a point already in mPoints by GPSPoint equality
            // is skipped.
            GPSPoint point = GPSPoint.parseFromJSONObject(array.optJSONObject(i));
            if (!mPoints.contains(point)) {
                mPoints.add(point);
            }
        }
    }

    /**
     * Refreshes mPower every DELAYED ms. Only status 1 changes it and failures are ignored, so the
     * last value stays; the new value reaches the marker icon and the panel at the next merge.
     */
    private void updatePower() {
        Utils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Utils.getMainHandler().postDelayed(this, DELAYED);
                new GetLastPowerBusiness(mCurrentActivatedDevice.getSerialNumber(), new ICallback() {
                    @Override
                    public void onSuccess(ResultObject result) {
                        if (result.getStatus() == 1) {
                            // Reads PowerValue from the first element; optInt gives 0 when the key
                            // is absent.
                            mPower = ((JSONArray) result.getObj()).optJSONObject(0).optInt("PowerValue");
                        }
                    }

                    @Override
                    public void onFailure(ResultObject result) {

                    }
                }).execute();
            }
        });
    }

    private int getThemeColor() {
        if (mThemeColor == 0) {
            mThemeColor = ContextCompat.getColor(this, R.color.colorPrimary);
        }
        return mThemeColor;
    }

    /**
     * Query the last recorded point of the device and show it on the map.
     */
    private void updateLastPoint() {
        new GetLastPointBusiness(mCurrentActivatedDevice.getSerialNumber(), new ICallback() {
            @Override
            public void onSuccess(ResultObject result) {
                // Status 4 switches the loading dialog to its success style with the server
                // message and cancels all queued polls; mStart stays true, so polling resumes only
                // after an onPause and onResume cycle.
                if (result.getStatus() == 4) {
                    changeDialogType(SweetAlertDialog.SUCCESS_TYPE, result.getMessage());
                    Utils.getMainHandler().removeCallbacksAndMessages(null);
                } else {
                    JSONArray array = (JSONArray) result.getObj();
                    // Only the first element of the reply is used.
                    mLastPoint = GPSPoint.parseFromJSONObject(array.optJSONObject(0));
                    fetchAddress();
                    // addDeviceMarker makes its own power query before placing the marker, so the
                    // first icon already shows the battery level.
                    addDeviceMarker();
                }
            }

            @Override
            public void onFailure(ResultObject result) {
                // Status 3 renews the stored token instead of showing the error dialog.
                if (result.getStatus() == 3) {
                    DataUtil.updateToken(null);
                } else {
                    changeDialogType(SweetAlertDialog.ERROR_TYPE, result.getMessage());
                }
            }
        }).execute();
    }

    private void changeDialogType(int type, String content) {
        ViewUtil.changeDialogType(mLoadingDialog, type, content, getThemeColor());
    }

    /**
     * Runs once after the last point arrives. Any successful reply dismisses the loading dialog
     * whatever its status, then the panel is filled and, when the map exists, the marker is added
     * and the camera zooms to level 15 on it.
     */
    private void addDeviceMarker() {
        new GetLastPowerBusiness(mCurrentActivatedDevice.getSerialNumber(), new ICallback() {
            @Override
            public void onSuccess(ResultObject result) {
                mLoadingDialog.dismiss();
                if (result.getStatus() == 1) {
                    mPower = ((JSONArray) result.getObj()).optJSONObject(0).optInt("PowerValue");
                }
                setInformation();
                // The reply can come before onMapReady; without a map no marker is made.
                if (mHandlerGoogleMap != null) {
                    BitmapDescriptor descriptor = getMarkerBitmapDesc();
                    LatLng p = new LatLng(mLastPoint.getLat(), mLastPoint.getLng());
                    mMarker = mHandlerGoogleMap.addMarker(new MarkerOptions().icon(descriptor).position(p));
                    mHandlerGoogleMap.animateMoveCameraAndSetZoom(p, 15);
                }
            }

            @Override
            public void onFailure(ResultObject result) {
                changeDialogType(SweetAlertDialog.ERROR_TYPE, result.getMessage());
            }
        }).execute();
    }

    @NonNull
    private BitmapDescriptor getMarkerBitmapDesc() {
        // The device image is looked up by serial number and combined with mPower into the marker
        // picture by GMapUtil.
        Bitmap b = HImageLoader.getInstance().getBitmap(mCurrentActivatedDevice.getSerialNumber());
        Bitmap bitmap = GMapUtil.getHeadPortraitBitmap(this, mPower, b);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private void changeTitle() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is the toolbar's first child; getChildAt returns null when the toolbar has no
        // children, and then the title is left as it is.
        TextView title = (TextView) toolbar.getChildAt(0);
        if (title != null) {
            title.setText(R.string.activity_title_real_time_tracker);
        }
    }

    protected void setupViews() {
        setupToolbar();
        final View indicator = findViewById(R.id.slide_indicator);
        mSlidingUpPanel = (SlidingUpPanelLayout) findViewById(R.id.slide_layout);
        mSlidingUpPanel.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        mSlidingUpPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // The indicator is activated only while the panel is fully expanded, not while
                // sliding or in any other state.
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
        RequestLocationView satelliteLocationView = (RequestLocationView) findViewById(R.id.request_satellite_location_container);
        satelliteLocationView.setRequestLocationViewIcon(R.mipmap.ic_request_location_satellite);
        satelliteLocationView.setDescription(getString(R.string.request_location_satellite));
        RequestLocationView stationLocationView = (RequestLocationView) findViewById(R.id.request_station_location_container);
        stationLocationView.setRequestLocationViewIcon(R.mipmap.ic_request_location_station);
        stationLocationView.setDescription(getString(R.string.request_location_station));
        // These type strings pair with sendRequestLocationCommand, which picks the satellite
        // command only for "GPS" and the station command otherwise.
        satelliteLocationView.setRequestLocationType("GPS");
        stationLocationView.setRequestLocationType("LBS");
        View.OnClickListener requestLocationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type must be set before handlerRequestLocation, since the send path calls
                // equals on it.
                mRequestLocationType = (String) v.getTag();
                handlerRequestLocation();
            }
        };
        satelliteLocationView.setRequestLocationViewClickListener(requestLocationClickListener);
        stationLocationView.setRequestLocationViewClickListener(requestLocationClickListener);
    }

    private boolean devicePhoneNumberIsEmpty() {
        boolean result = false;
        // This counts as empty when the country code or the number is empty; the SMS needs both.
        // Returning true also shows the edit dialog, so the caller skips sending.
        if (TextUtils.isEmpty(mCurrentActivatedDevice.getCountryCode())
                || TextUtils.isEmpty(mCurrentActivatedDevice.getPhoneNumber())) {
            result = true;
            Bundle bundle = new Bundle();
            bundle.putSerializable(ARGUMENT_DEVICE, mCurrentActivatedDevice);
            CheckDevicePhoneNumber dialog = CheckDevicePhoneNumber.getInstance(bundle, new CheckDevicePhoneNumber.OnUpdateDevicePhoneNumberDone() {
                @Override
                public void onUpdateDone(GPSDevice device) {
                    // The edited device replaces the current one, so the next tap sends to the new
                    // number; its id is also saved as JSON under KEY_EDIT_DEVICE_PROFILE.
                    mCurrentActivatedDevice = device;
                    String value = JSONUtil.generateJSON(mCurrentActivatedDevice.getId()).toString();
                    SharedPreferencesUtils.getInstance().putString(SharedPreferencesUtils.KEY_EDIT_DEVICE_PROFILE, value);
                }
            });
            dialog.show(getSupportFragmentManager(), "");
        }
        return result;
    }

    private void sendRequestLocationCommand() {
        showSendingDialog();
        String command;
        // Any type other than exactly "GPS" gets the station command.
        if (mRequestLocationType.equals("GPS")) {
            command = "*getpos**GPRS*2";
        } else {
            command = "*getposl**GPRS*2";
        }
        // Country code and number are joined with no separator.
        String destinationAddress = mCurrentActivatedDevice.getCountryCode() + mCurrentActivatedDevice.getPhoneNumber();
        SmsManager smsManager = SmsManager.getDefault();
        // Only a sent-status PendingIntent is given, broadcasting ACTION_RECEIVER_MESSAGE; the
        // delivery intent is null, so no delivery report is asked for.
        smsManager.sendTextMessage(destinationAddress,
                null,
                command,
                PendingIntent.getBroadcast(this, 0, new Intent(ACTION_RECEIVER_MESSAGE), 0),
                null);
    }

    /**
     * With the permission granted it checks the phone number, then asks for confirmation before
     * sending; when a rationale should be shown it explains first and then requests; otherwise it
     * requests at once.
     */
    private void handlerRequestLocation() {
        PermissionUtil.checkPermission(Manifest.permission.SEND_SMS, this, new IPermissionCallBack() {

            @Override
            public void onPermissionGranted() {
                if (!devicePhoneNumberIsEmpty()) {
                    alertSendMessageDialog(TrackerActivity.this, new OnSendMessage() {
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
                    public void onClick(DialogInterface dialogInterface, int i) {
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

    private void bindViewClickListener() {
        findViewById(R.id.iv_current_location).setOnClickListener(this);
        findViewById(R.id.iv_map_screen_switch).setOnClickListener(this);
        findViewById(R.id.iv_map_type_switch).setOnClickListener(this);
        findViewById(R.id.iv_zoom_down).setOnClickListener(this);
        findViewById(R.id.iv_zoom_up).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Until onMapReady every button only shows this toast and skips the animation.
        if (mHandlerGoogleMap == null) {
            showToastShort("google play service loading failure");
        } else {
            if (mImageViewClickAnimation == null) {
                mImageViewClickAnimation = AnimationUtils.loadAnimation(this, R.anim.image_view_click);
            }
            v.startAnimation(mImageViewClickAnimation);
            switch (v.getId()) {
                case R.id.iv_current_location:
                    if (mLastPoint != null) {
                        // Recenters on the last point and keeps the current zoom level.
                        mHandlerGoogleMap.animateMoveCameraAndSetZoom(DataUtil.parseLatLngFromGPSPoint(mLastPoint), mHandlerGoogleMap.getZoomLevel());
                    }
                    break;
                case R.id.iv_map_type_switch:
                    // Each tap flips the view's activated state; activated means satellite,
                    // otherwise the normal map.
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
    }

    /**
     * Flips the activated state and returns the new value, so the first tap on a view that starts
     * unactivated returns true.
     */
    private boolean setViewActivated(View v) {
        v.setActivated(!v.isActivated());
        return v.isActivated();
    }

    private void setInformation() {
        // Does nothing until a last point exists; the battery shows mPower, which is 0 before any
        // power reply sets it.
        if (mLastPoint != null) {
            mBattery.setText(getString(R.string.track_info_battery, mPower + "%"));
            mLat.setText(getString(R.string.track_info_latitude, mLastPoint.getLat()));
            mLng.setText(getString(R.string.track_info_longitude, mLastPoint.getLng()));
            mSatellite.setText(getString(R.string.track_info_satellite, mLastPoint.getSates()));
            mSpeed.setText(getString(R.string.track_info_speed, mLastPoint.getSpeed()));
            mMode.setText(getString(R.string.track_info_mode, mLastPoint.getModeString()));
            mUserActivity.setText(getString(R.string.track_info_activity, "not available"));
            // "h" is the hour 1-12, so 12:30 PM shows as "12.30PM".
            SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy h.mma", Locale.getDefault());
            // Point times are in seconds; multiplying by 1000 gives the milliseconds the formatter
            // expects.
            mTime.setText(date.format(mLastPoint.getTime() * 1000));
        }
    }

    private void fetchAddress() {
        if (mLastPoint != null) {
            if (mReceiver == null) {
                // The Handler binds to the looper of the thread that makes the first call, and
                // every result is posted there.
                mReceiver = new AddressResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // Each reply overwrites the address text, so with several lookups in
                        // flight the last reply to arrive is shown.
                        mAddress.setText(resultData.getString("address"));
                    }
                };
            }
            // Each call starts a new lookup for the coordinates mLastPoint has at that moment.
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("receiver", mReceiver);
            intent.putExtra("lat", mLastPoint.getLat());
            intent.putExtra("lng", mLastPoint.getLng());
            startService(intent);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Map work skipped before this point is not replayed; the polyline is drawn at the next
        // merge, and the buttons work from now on.
        mHandlerGoogleMap = new HandlerGoogleMap(googleMap);
    }
}

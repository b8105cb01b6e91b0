/*
 * Lets the user pick a day and a start and end time, pages through one device's history points,
 * and replays them on a Google map. A search turns the picked date and times into epoch seconds in
 * mParams. doSearch then keeps posting requests, moving StartTime forward, and gathers each page
 * in mTempHistoryData until a reply has two or fewer entries. Play copies the buffer into
 * mHistoryData oldest first, draws a head marker, a line and dot markers, and fills the
 * information panel; tapping a marker refills the panel for that point. The map handler exists
 * only after onMapReady, and dismissing the loading dialog resets StartTime for the next search.
 */
package com.telvario.india.gpstracker.ui;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.animation.CrossFadeListener;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.handler.map.HandlerGoogleMap;
import com.telvario.india.gpstracker.interfaces.CheckTokenCallback;
import com.telvario.india.gpstracker.interfaces.OnTokenUpdateDone;
import com.telvario.india.gpstracker.model.GPSPoint;
import com.telvario.india.gpstracker.model.GPSPointComparatorAsc;
import com.telvario.india.gpstracker.model.GPSPointComparatorDesc;
import com.telvario.india.gpstracker.reveiver.AddressResultReceiver;
import com.telvario.india.gpstracker.service.FetchAddressIntentService;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.GMapUtil;
import com.telvario.india.gpstracker.utils.HImageLoader;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.OkUtil;
import com.telvario.india.gpstracker.utils.Utils;
import com.telvario.india.gpstracker.utils.ViewUtil;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;

public class LocationHistoryActivity
        extends BaseActivity
        implements
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,
        View.OnClickListener,
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener {

    private static final String TAG = "LocationHistory";

    private TextView mInfoAddress, mInfoTime, mInfoDate;

    /**
     * mTime is 1 while the start time is being picked and 2 for the end; onTimeSet treats any
     * value but 1 as the end. mPower holds the last battery value read by getDevicePower, 0 until
     * a reply arrives, and is drawn into the first marker.
     */
    private int mTime, mPower;

    /**
     * Month is zero-based as in Calendar and is shifted by one only for display.
     */
    int month, day, year;
    /**
     * Hours are stored in 24-hour form, 0 to 23, whatever the picker displays.
     */
    int startHour, startMinute, endHour, endMinute;
    /**
     * Epoch seconds of the searched range, computed by setParams; a search is refused when mStart
     * exceeds mEnd.
     */
    private long mStart, mEnd;

    private TextView dayIndicator, startTimeIndicator, endTimeIndicator;

    /**
     * Request parameters shared by every history request: setParams writes StartTime and EndTime,
     * doSearch moves StartTime forward page by page, and a token refresh writes TokenPass.
     */
    private Map<String, Object> mParams;

    private View mInformation, mOption;

    private SweetAlertDialog mLoadingDialog;

    /**
     * Buffer filled page by page during a search; it is emptied when a new search starts, when
     * back is pressed while loading, and once Play copies it.
     */
    private List<GPSPoint> mTempHistoryData;

    /**
     * Points being shown, sorted oldest first; fillInformation and onMarkerClick index into it.
     */
    private List<GPSPoint> mHistoryData;

    private String mSerialNumber;

    /**
     * Kept parallel to mHistoryData: entry 0 is the head marker and entry i is the dot marker of
     * point i or null.
     */
    private List<Marker> mMarkers;

    private HandlerGoogleMap mHandlerGoogleMap;

    private AddressResultReceiver mReceiver;

    private AppCompatSeekBar mSeekBar;

    /**
     * Set once the marker click listener is registered, so later plays don't register it again.
     */
    private boolean mSetMarkerClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_history);
        setupToolbar();
        // setupView must run before initDefault, which writes into mInformation and dayIndicator.
        setupView();
        initDefault();
        // The map arrives asynchronously; mHandlerGoogleMap stays null until onMapReady, and play
        // relies on it being set.
        MapFragment fragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        fragment.getMapAsync(this);
    }


    /**
     * Asks FetchAddressIntentService to resolve the coordinates and shows its "address" result in
     * the information panel. The receiver is created once and reused. Its Handler is made on the
     * calling thread, which is the main thread when called from fillInformation, so
     * onReceiveResult can touch the view. Every reply writes the same view, so the last reply to
     * arrive is what stays shown.
     */
    protected void fetchAddress(double lat, double lng) {
        if (mReceiver == null) {
            mReceiver = new AddressResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    mInfoAddress.setText(resultData.getString("address"));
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
     * Reads the device from the "activated_device" extra, which must be present, shows its name,
     * seeds mParams with its serial number and sets the default range to the whole current day,
     * 0:00 to 23:59.
     */
    private void initDefault() {
        GPSDevice device = (GPSDevice) getIntent().getSerializableExtra("activated_device");

        mSerialNumber = device.getSerialNumber();

        TextView deviceName = (TextView) mInformation.findViewById(R.id.i_location_history_device_name);
        deviceName.setText(device.getDisplayName());

        mParams = DataUtil.getRequestParamsMap();
        mParams.put("SerialNumber", mSerialNumber);

        Calendar c = Calendar.getInstance();
        day = c.get(Calendar.DAY_OF_MONTH);
        month = c.get(Calendar.MONTH);
        year = c.get(Calendar.YEAR);

        startHour = 0;
        startMinute = 0;
        endHour = 23;
        endMinute = 59;

        setDayText(year, month, day);
    }

    /**
     * Finds both panels and routes their clicks to onClick; the information panel starts hidden,
     * so the option panel is shown first.
     */
    private void setupView() {
        mInformation = findViewById(R.id.location_history_information);
        mInformation.findViewById(R.id.back_to_option).setOnClickListener(this);
        // seek bar is just responsible for show indicate
        mInformation.findViewById(R.id.i_location_history_time_seek_bar)
                .setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Consuming every touch keeps the user from dragging the bar; only
                        // fillInformation moves it.
                        return true;
                    }
                });

        mInfoAddress = (TextView) mInformation.findViewById(R.id.i_location_history_address);
        mInfoDate = (TextView) mInformation.findViewById(R.id.i_location_history_date);
        mInfoTime = (TextView) mInformation.findViewById(R.id.i_location_history_time);
        mSeekBar = (AppCompatSeekBar) mInformation.findViewById(R.id.i_location_history_time_seek_bar);
        mInformation.setVisibility(View.GONE);

        mOption = findViewById(R.id.location_history_option);
        mOption.findViewById(R.id.go_to_information).setOnClickListener(this);
        dayIndicator = (TextView) findViewById(R.id.location_history_day_indicator);
        startTimeIndicator = (TextView) findViewById(R.id.location_history_start_time_indicator);
        endTimeIndicator = (TextView) findViewById(R.id.location_history_end_time_indicator);

        dayIndicator.setOnClickListener(this);
        startTimeIndicator.setOnClickListener(this);
        endTimeIndicator.setOnClickListener(this);
        findViewById(R.id.location_history_search_btn).setOnClickListener(this);
    }

    /**
     * Stores the picked date for setParams and for the next date picker.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        setDayText(year, monthOfYear, dayOfMonth);
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
    }

    /**
     * Formats the date as day/month/year with a two-digit day and month; for example, day 5 and
     * month index 8 give 05/09 followed by the year.
     */
    private void setDayText(int year, int monthOfYear, int dayOfMonth) {
        dayIndicator.setText(String.format("%s/%s/%s",
                dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth,
                monthOfYear + 1 < 10 ? "0" + (monthOfYear + 1) : monthOfYear + 1,
                year));
    }

    private int getHour(int hourOfDay) {
        // Converts a 24-hour value to a 12-hour one, for example 9 gives 9, 12 gives 12 and 15
        // gives 27 % 24 = 3.
        return hourOfDay <= 12 ? hourOfDay : (hourOfDay + 12) % 24;
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay,
                          int minute, int second) {
        // Only the label uses the 12-hour value; the fields keep hourOfDay, so setParams gets the
        // 24-hour time.
        int hour = getHour(hourOfDay);
        if (mTime == 1) {
            startHour = hourOfDay;
            startMinute = minute;
            startTimeIndicator.setText(String.format("%s:%s %s",
                    hour,
                    minute < 10 ? "0" + minute : minute,
                    view.getTime().isAM() ? "AM" : "PM"));
        } else {
            endHour = hourOfDay;
            endMinute = minute;
            endTimeIndicator.setText(String.format("%s:%s %s",
                    hour,
                    minute < 10 ? "0" + minute : minute,
                    view.getTime().isAM() ? "AM" : "PM"));
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_to_option:
                showOption();
                break;
            case R.id.location_history_day_indicator:
                // The picker opens on the date currently chosen.
                DatePickerDialog dialog = DatePickerDialog.newInstance(this, year, month, day);
                dialog.show(getFragmentManager(), "datePickerDialog");
                break;
            case R.id.location_history_start_time_indicator:
                mTime = 1;
                showTimePicker();
                break;
            case R.id.location_history_end_time_indicator:
                mTime = 2;
                showTimePicker();
                break;
            case R.id.location_history_search_btn:
                // Refreshes mStart and mEnd from the current picks before comparing them. A start
                // and end at the same minute still pass, because the end includes second 59.
                setParams();
                if (mStart > mEnd) {
                    showToastShort("Starting time can not be above end time");
                    return;
                }
                showLoadingDialog();
                // get battery power for device
                getDevicePower();
                // Points of a search that was not played are dropped, so this one starts empty.
                if (mTempHistoryData != null) {
                    mTempHistoryData.clear();
                }
                doSearch();
                break;
            case R.id.go_to_information:
                showInformation();
                break;
            default:
                break;
        }
    }

    /**
     * Requests the device's last power reading. When the token check accepts a non-empty reply, it
     * stores the first entry's PowerValue in mPower; optInt gives 0 when that field is absent. A
     * failure is only logged and leaves mPower unchanged.
     */
    private void getDevicePower() {
        Map<String, Object> params = DataUtil.getRequestParamsMap();
        params.put("ListSerialNumber", mSerialNumber);
        OkUtil.postEnqueue("https://api.gps-tracker.example/WebApi/GPSData/GetLastPowerDataBySns",
                params,
                new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d(TAG, "get power failure");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String json = response.body().string();
                        JSONArray array = JSONUtil.string2JSONArray(json);
                        DataUtil.checkToken(array, new CheckTokenCallback() {
                            @Override
                            public void onTokenValidation(@NonNull JSONArray array) {
                                if (array.length() <= 0) {
                                    return;
                                }
                                mPower = array.optJSONObject(0).optInt("PowerValue");
                            }

                            @Override
                            public void onTokenInvalidation() {
                                // nothing need to do
                            }
                        });
                    }
                });
    }

    /**
     * Fades the option panel out over 500 ms, then swaps which panel is visible once the animation
     * ends.
     */
    private void showInformation() {
        mOption.animate()
                .alpha(0f)
                .setDuration(500)
                .setListener(new CrossFadeListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mInformation.setAlpha(1f);
                        mInformation.setVisibility(View.VISIBLE);
                        mOption.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    /**
     * The reverse fade. It also makes the go_to_information button visible, so the user can return
     * to the last played track.
     */
    private void showOption() {
        mInformation.animate()
                .alpha(0f)
                .setListener(new CrossFadeListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mInformation.setVisibility(View.GONE);
                        mOption.setAlpha(1f);
                        mOption.setVisibility(View.VISIBLE);
                        mOption.findViewById(R.id.go_to_information).setVisibility(View.VISIBLE);
                    }
                })
                .setDuration(500)
                .start();
    }


    /**
     * Builds a new progress dialog for each search.
     */
    private void showLoadingDialog() {
        mLoadingDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        mLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the key, so the dialog stays open. Clearing the buffer
                // discards the points gathered so far. Only while loading: on the result, back
                // closes the dialog and Play keeps its points.
                boolean cancelSearch = (keyCode == KeyEvent.KEYCODE_BACK && mTempHistoryData != null
                        && mLoadingDialog.getAlerType() == SweetAlertDialog.PROGRESS_TYPE);
                // cancel request
                if (cancelSearch) {
                    mTempHistoryData.clear();
                }
                return cancelSearch;
            }
        });
        // Dismissal calls setParams, which puts StartTime back to mStart after doSearch advanced
        // it while paging; without this, the next search would begin after the last page fetched.
        mLoadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setParams();
            }
        });
        mLoadingDialog.setTitleText("Loading...");
        mLoadingDialog.show();
    }

    private void showTimePicker() {
        // Opens at 0:00 in 12-hour mode, given by the false argument, rather than on the stored
        // time.
        TimePickerDialog dialog = TimePickerDialog.newInstance(this, 0, 0, false);
        dialog.show(getFragmentManager(), "timePickerDialog");
    }

    /**
     * Builds the range on the chosen day in the default time zone: the start at second 0 and the
     * end at second 59 of the chosen minute, so 0:00 to 23:59 spans 86399 seconds. set leaves the
     * current millisecond in place, but dividing by 1000 drops it.
     */
    private void setParams() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, startHour, startMinute, 0);
        mStart = calendar.getTimeInMillis() / 1000;
        calendar.set(year, month, day, endHour, endMinute, 59);
        mEnd = calendar.getTimeInMillis() / 1000;
        mParams.put("StartTime", mStart);
        mParams.put("EndTime", mEnd);
    }

    /**
     * Switches the loading dialog to the given type and text, always with the same accent color.
     */
    private void changeDialogType(int type, String content) {
        ViewUtil.changeDialogType(mLoadingDialog, type, content, Color.parseColor("#4E41B3"));
    }

    /**
     * Posts one page request with mParams. A reply with more than two entries is appended to
     * mTempHistoryData, StartTime moves to the newest time in that page, and doSearch calls
     * itself; a reply of two or fewer ends paging. At the end, "No History Data" shows when at
     * most two points were gathered, otherwise the Play prompt does. For example, pages of 500,
     * 500 and 2 entries leave 1000 buffered points and show the prompt.
     */
    private void doSearch() {
        Log.d(TAG, mParams.toString());
        OkUtil.postEnqueue("https://api.gps-tracker.example/WebApi/GPSData/GetHistoryTrackPoiDataByTime", mParams, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp callbacks don't run on the main thread, so dialog changes are posted to
                // the main handler.
                Utils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        changeDialogType(
                                SweetAlertDialog.ERROR_TYPE,
                                getString(R.string.request_time_out)
                        );
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, on the callback thread, before the main handler takes
                // over.
                String json = response.body().string();
                Log.d(TAG, json);
                final JSONArray array = JSONUtil.string2JSONArray(json);
                Utils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        DataUtil.checkToken(array, new CheckTokenCallback() {
                            @Override
                            public void onTokenValidation(@NonNull JSONArray result) {
                                int length = result.length();
                                Log.d(TAG, length + " points length");
                                // With a threshold of two, a page of one or two entries ends
                                // paging, and those entries are not added to the buffer.
                                if (length <= 2) {
                                    if (mTempHistoryData == null || mTempHistoryData.size() <= 2) {
                                        changeDialogType(
                                                SweetAlertDialog.SUCCESS_TYPE,
                                                "No History Data");
                                    } else {
                                        // finish request and setup viewer
                                        viewHistoryData();
                                    }
                                    return;
                                }
                                if (mTempHistoryData == null) {
                                    mTempHistoryData = new ArrayList<>();
                                }
                                List<GPSPoint> temp = GPSPoint.parseFromJSONArray(array);
                                // The buffer gets its own copy, so sorting temp next leaves the
                                // buffer's order untouched.
                                mTempHistoryData.addAll(new ArrayList<>(temp));
                                // Descending order puts the newest point first, and its time
                                // becomes the next page's StartTime; EndTime stays fixed.
                                Collections.sort(temp, new GPSPointComparatorDesc());
                                // update params
                                mParams.put("StartTime", temp.get(0).getTime());
                                doSearch();
                            }

                            @Override
                            public void onTokenInvalidation() {
                                DataUtil.updateToken(new OnTokenUpdateDone() {
                                    @Override
                                    public void onUpdateTokenSuccess(String tokenPass) {
                                        mParams.put("TokenPass", tokenPass);
                                    }

                                    @Override
                                    public void onUpdateTokenFailure() {
                                        // shown below already
                                    }
                                });
                                // Dismissal also runs setParams and resets StartTime; if the
                                // refresh succeeds, the next search sends the new TokenPass.
                                mLoadingDialog.dismiss();
                                showToastShort(getString(R.string.validation_token_failure));
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Needs a buffer holding more than two points and a ready map. clearOldData first removes the
     * previous track and markers, so markers then enter mMarkers in point order: the head marker
     * first, then one entry for each later point.
     */
    private void play() {
        clearOldData();
        copyHistoryData();
        fillInformation(0);
        showInformation();
        addMarkerOfFirstPosition();
        List<LatLng> list = DataUtil.parseLatLngListFromGPSPoints(mHistoryData);
        addPolyLine(list);
        addCellMarker(list);
        if (!mSetMarkerClickListener) {
            mSetMarkerClickListener = true;
            mHandlerGoogleMap.setOnMarkerClickListener(this);
        }
    }

    /**
     * Fills the panel for one point: it starts the address lookup, then converts the point's time
     * from epoch seconds to milliseconds for the date and time labels.
     */
    private void fillInformation(int index) {
        GPSPoint point = mHistoryData.get(index);
        fetchAddress(point.getLat(), point.getLng());
        long timeMills = point.getTime() * 1000;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timeMills));
        SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getDateInstance();

        String date;
        Calendar today = Calendar.getInstance();
        // "Today" depends on the searched date, not on the point's own date.
        if (day == today.get(Calendar.DAY_OF_MONTH)
                && month == today.get(Calendar.MONTH)
                && year == today.get(Calendar.YEAR)) {
            date = "Today";
        } else {
            format.applyPattern("dd/MM/yyyy");
            date = format.format(calendar.getTime());
        }
        mInfoDate.setText(date);

        // h gives hours 1 to 12, so with "a" the time reads as, say, 12:30 PM.
        format.applyPattern("h:mm a");
        mInfoTime.setText(format.format(calendar.getTime()));
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // The seek bar shows the point's hour of day, 0 to 23.
        mSeekBar.setProgress(hour);
    }

    /**
     * Draws the whole track as one grey line, 8 pixels wide, in the order of list.
     */
    private void addPolyLine(List<LatLng> list) {
        mHandlerGoogleMap.addPolyLine(new PolylineOptions()
                .width(8)
                .color(Color.parseColor("#838486"))
                .addAll(list));
    }

    private void addCellMarker(List<LatLng> list) {
        int mode;
        Marker marker;
        // One icon descriptor is shared by all dot markers.
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.mipmap.ic_dot_marker);
        // Starts at 1 because point 0 already has the head-portrait marker. Only points whose mode
        // is not 1 get a dot marker; the others get null in mMarkers, so indices match mHistoryData.
        for (int i = 1; i < mHistoryData.size(); i++) {
            mode = mHistoryData.get(i).getMode();
            marker = null;
            // need add cell marker
            if (mode != GPSPoint.MODE_GPS) {
                marker = mHandlerGoogleMap.addMarker(new MarkerOptions()
                        .position(list.get(i))
                        .icon(descriptor));
            }
            mMarkers.add(marker);
        }
    }

    /**
     * Clears everything drawn on the map and empties mMarkers, keeping the same list object.
     */
    private void clearOldData() {
        mHandlerGoogleMap.clear();
        if (mMarkers == null) {
            mMarkers = new ArrayList<>(1);
        } else {
            mMarkers.clear();
        }
    }

    /**
     * Draws the first point with the device's image combined with mPower and adds it as the first
     * entry of mMarkers, then moves the camera there at zoom 15. mPower is still 0, or an earlier
     * reading, if the power reply hasn't arrived.
     */
    private void addMarkerOfFirstPosition() {
        Bitmap headPortrait = HImageLoader.getInstance().getBitmap(mSerialNumber);
        Bitmap bitmap = GMapUtil.getHeadPortraitBitmap(this, mPower, headPortrait);
        mMarkers.add(
                mHandlerGoogleMap.addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                                .position(DataUtil.parseLatLngFromGPSPoint(mHistoryData.get(0))),
                        mSerialNumber));
        mHandlerGoogleMap.animateMoveCameraAndSetZoom(
                DataUtil.parseLatLngFromGPSPoint(mHistoryData.get(0)), 15f);
    }

    /**
     * mHistoryData is kept apart from the buffer, so the buffer can be emptied for the next search
     * while the track stays on screen. Sorting ascending makes index 0 the earliest point.
     */
    private void copyHistoryData() {
        if (mHistoryData == null) {
            mHistoryData = new ArrayList<>(mTempHistoryData);
        } else {
            mHistoryData.clear();
            mHistoryData.addAll(mTempHistoryData);
        }
        mTempHistoryData.clear();
        Collections.sort(mHistoryData, new GPSPointComparatorAsc());
    }

    /**
     * Turns the dialog into a result with Play and Cancel. Play dismisses the dialog, which resets
     * StartTime through setParams, and then plays the buffer.
     */
    private void viewHistoryData() {
        changeDialogType(SweetAlertDialog.SUCCESS_TYPE, "View History Data");
        // setup ok and cancel option
        mLoadingDialog.setConfirmText("Play")
                .setCancelText("Cancel")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        mLoadingDialog.dismiss();
                        play();
                    }
                });
        // The cancel button is looked up by id in the dialog window and recolored only if found.
        View cancel = mLoadingDialog.getWindow().findViewById(R.id.cancel_button);
        if (cancel != null) {
            cancel.setBackgroundColor(Color.parseColor("#4E41B3"));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Wraps the map; every later map call goes through this handler.
        mHandlerGoogleMap = new HandlerGoogleMap(googleMap);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // mMarkers holds one entry per point, so the marker's index there is its point's index in
        // mHistoryData.
        int index = mMarkers.indexOf(marker);
        // A marker not found in the list falls through to the map's default handling. Returning
        // true consumes the click, so the default info window and camera move don't run.
        if (index != -1) {
            fillInformation(index);
            mHandlerGoogleMap.animateMoveCamera(marker.getPosition());
            return true;
        }
        return false;
    }
}

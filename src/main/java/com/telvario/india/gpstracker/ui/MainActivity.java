/*
 * Main tracking screen: it shows a Google map with a translucent list of the account's devices
 * over it and a navigation drawer that opens the other screens. On each resume it loads devices,
 * first from the local database and then from the server, retrying every two seconds while the
 * server call fails and the network is up. Clicking a device row toggles its map marker: to show
 * it, two chained requests fetch the last track point and then the last power value, and the
 * marker is drawn from both. The in-flight map and the two load flags are shared between the click
 * handlers, network callbacks and main-thread runnables.
 */
package com.telvario.india.gpstracker.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.adapter.DeviceAdapter;
import com.telvario.india.gpstracker.adapter.NavMenuAdapter;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.dao.DaoSession;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.dao.GPSDeviceDao;
import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.handler.map.HandlerGoogleMap;
import com.telvario.india.gpstracker.interfaces.CheckTokenCallback;
import com.telvario.india.gpstracker.listener.RecyclerItemClickListener;
import com.telvario.india.gpstracker.model.MenuBean;
import com.telvario.india.gpstracker.service.PushService;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.GMapUtil;
import com.telvario.india.gpstracker.utils.HImageLoader;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.NetworkUtils;
import com.telvario.india.gpstracker.utils.OkUtil;
import com.telvario.india.gpstracker.utils.SharedPreferencesUtils;
import com.telvario.india.gpstracker.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener, GoogleMap.OnMarkerClickListener {

    private static final String TAG = "MainActivity";

    /**
     * Milliseconds the main handler waits before the logout navigation and before any menu screen
     * is started.
     */
    private static final int DELAY = 250;

    /**
     * Null until onMapReady runs; device clicks and map buttons check it and show a toast instead
     * of acting while it is null.
     */
    private HandlerGoogleMap mHandlerGoogleMap;

    private RecyclerView mRecyclerView;
    private DrawerLayout mDrawerLayout;
    private DeviceAdapter mAdapter;
    private Animation mImageViewClickAnimation;


    /**
     * Maps a serial number to true while its last-point request is in flight, so repeated clicks
     * on that row start no second request; created lazily on the first click.
     */
    private HashMap<String, Boolean> mProcessQueue;

    /**
     * True from the start of queryDevices until its request fails or answers; together with
     * mDevicesUpdated it stops checkDeviceIsLoaded from starting a parallel query.
     */
    private boolean mStartingQueryDevices;
    /**
     * Set once the server returns a parseable device array and never cleared, so later resumes do
     * not query the server again.
     */
    private boolean mDevicesUpdated;

    /**
     * Links the drawer to the toolbar through a toggle; syncState makes the toolbar icon match the
     * drawer's current open or closed state.
     */
    private void setupDrawerLayout() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.setDrawerListener(toggle);
        toggle.syncState();
    }


    /**
     * Logout stops the push service, stores the user as logged out, clears all shared preferences
     * and only then, after DELAY, moves to the login screen.
     */
    private void logout() {
        //停止推送服务
        stopService(new Intent(this, PushService.class));

        //更新登录状态
        User user = DataUtil.getUser();
        // The flag is changed on the cached user object and written through a fresh session so the
        // stored row is updated.
        user.setLoginState(false);
        AppApplication.getNewSession().update(user);

        //清空数据
        SharedPreferencesUtils.getInstance().clear();

        //延迟跳转到登录页
        Utils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // finish removes this screen so Back from the login screen does not return to the
                // map.
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
            }
        }, DELAY);
    }

    /**
     * Falls back to the first row when nothing is activated; handlerMenuClick returns early on an
     * empty list, so getItem(0) is only reached with at least one device.
     */
    private GPSDevice getCurrentActivatedDevice() {
        GPSDevice ret = mAdapter.getActivatedDevice();
        if (ret == null) {
            ret = mAdapter.getItem(0);
        }
        return ret;
    }

    /**
     * Posts the launch to the main handler so it happens DELAY ms after the drawer starts closing.
     */
    private void delayedStartActivity(final Intent intent) {
        Utils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
            }
        }, DELAY);
    }

    @Override
    public void onBackPressed() {
        // A first Back press only closes an open drawer; the screen is left only when the drawer
        // is already closed.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and views must exist before the map fragment is looked up by id in it.
        setContentView(R.layout.activity_main);
        setupViews();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives asynchronously in onMapReady, so the views can be used before the map
        // exists.
        mapFragment.getMapAsync(this);

        // The push service started here is the one stopped again in logout.
        startService(new Intent(this, PushService.class));
    }

    protected void setupViews() {
        // setupToolbar runs first so getSupportActionBar below can return the toolbar's action
        // bar.
        setupToolbar();

        findViewById(R.id.iv_map_screen_switch).setOnClickListener(this);
        findViewById(R.id.iv_map_type_switch).setOnClickListener(this);
        findViewById(R.id.iv_zoom_down).setOnClickListener(this);
        findViewById(R.id.iv_zoom_up).setOnClickListener(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        ViewGroup parent = (ViewGroup) findViewById(R.id.map_menu_container);
        parent.getChildAt(0).setVisibility(View.GONE);//隐藏距离测量工具
        parent.getChildAt(1).setVisibility(View.GONE);//隐藏定位当前位置

        // The drawer is set up after the toolbar because the toggle is bound to that toolbar.
        setupDrawerLayout();
        setupMenuView();
    }

    private void setupMenuView() {
        ListView menu = (ListView) findViewById(R.id.nav_menu_view);
        NavMenuAdapter adapter = new NavMenuAdapter(this);
        adapter.addAll(getMenus());
        menu.setAdapter(adapter);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is cast to int and compared with the R.id values used in getMenus;
                // logout is handled here and every other id goes to handlerMenuClick.
                int which = (int) id;
                if (which == R.id.menu_logout) {
                    mDrawerLayout.closeDrawers();
                    logout();
                } else {
                    handlerMenuClick(which);
                }

            }
        });
    }

    /**
     * Closes the drawer, then refuses every entry, settings included, with a toast while there is
     * no device list or it is empty; ids with no case do nothing.
     */
    private void handlerMenuClick(int id) {
        mDrawerLayout.closeDrawers();
        if (mAdapter == null || mAdapter.getItemCount() == 0) {
            showToastShort("have no devices");
            return;
        }

        switch (id) {
            case R.id.menu_real_time_track:
                delayedStartActivity(getMenuIntent(TrackerActivity.class));
                break;
            case R.id.menu_navigating:
                delayedStartActivity(getMenuIntent(NavigatingActivity.class));
                break;
            case R.id.menu_location_history:
                delayedStartActivity(getMenuIntent(LocationHistoryActivity.class));
                break;
            case R.id.menu_command:
                delayedStartActivity(getMenuIntent(OnlineCommandActivity.class));
                break;
            case R.id.menu_settings:
                // Settings is the only screen started without the activated device extra.
                delayedStartActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.menu_notifications:
                delayedStartActivity(getMenuIntent(NotificationsActivity.class));
                break;
            case R.id.menu_alerts:
                delayedStartActivity(getMenuIntent(ZoneAlertsActivity.class));
                break;
        }
    }

    /**
     * Builds an intent for the given screen carrying the activated device, or the first device,
     * under the key "activated_device".
     */
    private Intent getMenuIntent(Class clazz) {
        Intent intent = new Intent(this, clazz);
        intent.putExtra("activated_device", getCurrentActivatedDevice());
        return intent;
    }

    /**
     * The order of this list is the order of the drawer rows, with logout last.
     */
    private List<MenuBean> getMenus() {
        List<MenuBean> ret = new ArrayList<>(1);
        ret.add(new MenuBean(R.id.menu_real_time_track, "Real time Track", R.mipmap.ic_menu_tracker));
        ret.add(new MenuBean(R.id.menu_navigating, "Navigating", R.mipmap.ic_menu_navigating));
        ret.add(new MenuBean(R.id.menu_location_history, "Location History", R.mipmap.ic_menu_history));
        ret.add(new MenuBean(R.id.menu_command, "Online Command", R.mipmap.ic_menu_online_command));
        ret.add(new MenuBean(R.id.menu_settings, "Settings", R.mipmap.ic_menu_settings));
        ret.add(new MenuBean(R.id.menu_notifications, "Notifications", R.mipmap.ic_menu_notifications));
        ret.add(new MenuBean(R.id.menu_alerts, "Zone Alerts", R.mipmap.ic_menu_alerts));
        ret.add(new MenuBean(R.id.menu_logout, "Logout", R.mipmap.ic_menu_logout));
        return ret;
    }

    /**
     * 初始化 RecyclerView 和 Adapter
     *
     * @param devices
     */
    private void setupRecyclerView(List<GPSDevice> devices) {
        // Called by loadDeviceFromDataBase and insertFirst; each call builds a new adapter over
        // the given list and replaces the old one.
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_devices);
        mRecyclerView.setVisibility(View.VISIBLE);
        // An alpha of 128 out of 255 makes the list background about half transparent over the
        // map.
        mRecyclerView.getBackground().setAlpha(128);

        mAdapter = new DeviceAdapter(devices);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // A row click before the map is ready only shows a toast, so no request is made
                // without a map to draw on.
                if (mHandlerGoogleMap == null) {
                    showToastShort("google play service loading failure");
                    return;
                }
                GPSDevice item = mAdapter.getItem(position);
                handlerDeviceClick(position, item.getSerialNumber());
            }
        }));
    }

    /**
     * 点击每一项 设备 IMEI
     * <p/>
     * 点击一个设备后，请求此设备的最后一个经纬度数据
     * 1. 有数据:进行 marker 操作
     * 2. 无数据
     *
     * @param position     位置
     * @param serialNumber IMEI
     */
    private void handlerDeviceClick(final int position, final String serialNumber) {

        // Created on the first click, not in onCreate.
        if (mProcessQueue == null) {
            mProcessQueue = new HashMap<>(1);
        }

        // A serial whose request is still running ignores further clicks until the first request's
        // callback stores false.
        if (mProcessQueue.containsKey(serialNumber) && mProcessQueue.get(serialNumber)) {
            return;
        }

        // Clicking an activated row hides its marker and resets the row without any request;
        // clicking an inactive row marks it requesting and starts the two-request chain.
        if (mAdapter.isActivated(position)) {
            mAdapter.setState(position, false, false);
            mHandlerGoogleMap.hideMarker(serialNumber);//移除地图上对应的 marker
            return;
        } else {
            mProcessQueue.put(serialNumber, true);
            mAdapter.setRequesting(position, true);//改变UI
            mAdapter.notifyItemChanged(position);
        }


        // From here the result arrives only through the callbacks in addMarkerToMap and
        // queryDevicePowerInfo.
        addMarkerToMap(position, serialNumber);
    }

    /**
     * First step of the chain: posts the common request parameters plus this one serial number to
     * get the device's last track point.
     */
    private void addMarkerToMap(final int position, final String serialNumber) {
        final Map<String, Object> map = DataUtil.getRequestParamsMap();
        //只需要 put 一个参数
        map.put("ListSerialNumber", serialNumber);

        String url = "https://api.tracker.example/WebApi/GPSData/GetLastTrackPoiDataBySns";
        OkUtil.postEnqueue(url, map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The in-flight flag is cleared in both callbacks, failure and response, so the
                // row can be clicked again after this first request ends.
                mProcessQueue.put(serialNumber, false);
                // The row reset and toast are posted to the main handler because they touch views.
                Utils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setState(position, false, false);
                        showToastShort(getString(R.string.request_time_out));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mProcessQueue.put(serialNumber, false);
                String ret = response.body().string();
                Log.d(TAG, ret);
                // The body is turned into a JSON array and checkToken decides which of the two
                // callbacks below runs.
                JSONArray jsonArray = JSONUtil.string2JSONArray(ret);
                DataUtil.checkToken(jsonArray, new CheckTokenCallback() {
                    @Override
                    public void onTokenValidation(@NonNull JSONArray array) {
                        // An empty array means the server has no point for this device, so the row
                        // is reset and no marker is drawn.
                        if (array.length() == 0) {
                            mAdapter.setState(position, false, false);
                            showToastShort("No Data");
                        } else {
                            JSONObject object = array.optJSONObject(0);
                            // Only the first element is used; its Lat and Lng are read later in
                            // queryDevicePowerInfo.
                            queryDevicePowerInfo(object, serialNumber, position);
                        }
                    }

                    @Override
                    public void onTokenInvalidation() {
                        // On a rejected token the stored token is cleared and the row is reset.
                        DataUtil.updateToken(null);
                        showToastShort(getString(R.string.validation_token_failure));
                        mAdapter.setState(position, false, false);
                    }
                });
            }
        });

    }

    /**
     * 查询电量信息
     *
     * @param object
     * @param serialNumber
     * @param position
     */
    private void queryDevicePowerInfo(final JSONObject object, final String serialNumber, final int position) {
        final Map<String, Object> map = DataUtil.getRequestParamsMap();
        //只需要 put 一个参数
        map.put("ListSerialNumber", serialNumber);

        String url = "https://api.tracker.example/WebApi/GPSData/GetLastPowerDataBySns";
        OkUtil.postEnqueue(url, map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Utils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setState(position, false, false);
                        showToastShort("request time out");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // optDouble returns NaN when Lat or Lng is missing from the first response.
                final double lat = object.optDouble("Lat");
                final double lng = object.optDouble("Lng");

                String ret = response.body().string();
                JSONArray jsonArray = JSONUtil.string2JSONArray(ret);
                DataUtil.checkToken(jsonArray, new CheckTokenCallback() {
                    @Override
                    public void onTokenValidation(@NonNull JSONArray array) {
                        // The row is set into its final state before the marker is drawn.
                        mAdapter.setState(position, false, true);
                        if (array.length() > 0) {
                            JSONObject object = array.optJSONObject(0);
                            // optInt gives 0 when PowerValue is missing, the same value used below
                            // when the power array is empty.
                            final int value = object.optInt("PowerValue");
                            generateMarker(value, lat, lng, serialNumber);
                        } else {
                            generateMarker(0, lat, lng, serialNumber);
                        }
                    }

                    @Override
                    public void onTokenInvalidation() {
                        mAdapter.setState(position, false, false);
                        DataUtil.updateToken(null);
                        showToastShort(getString(R.string.validation_token_failure));
                    }
                });
            }
        });

    }

    /**
     * Builds the marker icon from the device's portrait bitmap, looked up by serial number, and
     * its power value, registers the marker under the serial number so hideMarker and
     * getSerialNumberByMarker can find it, and moves the camera there at zoom 15.
     */
    private void generateMarker(int power, double lat, double lng, String serialNumber) {
        Bitmap headPortrait = HImageLoader.getInstance().getBitmap(serialNumber);
        Bitmap markerView = GMapUtil.getHeadPortraitBitmap(this, power, headPortrait);
        final LatLng location = new LatLng(lat, lng);
        mHandlerGoogleMap.addMarker(new MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromBitmap(markerView)), serialNumber);
        mHandlerGoogleMap.animateMoveCameraAndSetZoom(location, 15.0F);
    }


    /**
     * 查询设备
     * <p/>
     * 第一次请求设备列表需要从服务器拉取数据
     * <p/>
     * 更新信息的话，一次性拿到数据后，根据信息ID更新
     */
    private void queryDevices() {
        // Set before any work so a resume during the request does not start a second one.
        mStartingQueryDevices = true;

        // Cached devices are shown before the network answers; if the database has none,
        // mRecyclerView stays null and queryDevicesSuccess takes the insertFirst path.
        loadDeviceFromDataBase();

        String url = "https://api.tracker.example/WebApi/Device/GetDevicesByAccount";
        OkUtil.postEnqueue(url, DataUtil.getRequestParamsMap(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mStartingQueryDevices = false;
                queryDevicesRetry();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mStartingQueryDevices = false;
                String ret = response.body().string();
                JSONArray jsonArray = JSONUtil.string2JSONArray(ret);
                if (jsonArray == null) {
                    // A body that does not parse as a JSON array is retried like a network failure
                    // and leaves mDevicesUpdated false.
                    queryDevicesRetry();
                } else {
                    mDevicesUpdated = true;
                    queryDevicesSuccess(jsonArray);
                }
            }
        });
    }

    /**
     * 查询设备列表成功
     *
     * @param array {"DisplayName":"Car-1","SerialNumber":"86027"}
     */
    private void queryDevicesSuccess(final JSONArray array) {

        // Parsed devices belong to the logged-in user, whose id is also used to reload them from
        // the database.
        final long key = DataUtil.getUser().getId();

        final List<GPSDevice> devices = parseListByJSONArray(array, key);

        // A null recycler view means no cached devices were shown, so the server list is stored as
        // the first batch.
        if (mRecyclerView == null) {
            insertFirst(devices);
        } else {
            // The adapter's data is replaced on the main thread, where the list reads it.
            Utils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    updateIfDeviceModify(key, devices);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * @param key     User ID
     * @param devices 解析得到的设备列表
     */
    private void updateIfDeviceModify(long key, List<GPSDevice> devices) {
        final DaoSession session = AppApplication.getSession();
        final GPSDeviceDao gpsDeviceDao = session.getGPSDeviceDao();

        if (devices.size() != mAdapter.getItemCount()) {//判断是否有新增设备

            //多作了一步移除逻辑，可以先判断是否重复;接口返回结果也可能是错误的
            gpsDeviceDao.deleteInTx(mAdapter.getObjects());
            gpsDeviceDao.insertInTx(devices);

            User user = session.getUserDao().load(key);
            mAdapter.setObjects(user.getGPSDeviceList());
        } else {//更新显示内容

            // Every server device is matched against every adapter row by serial number; a server
            // device whose serial matches no row is ignored.
            for (int i = 0; i < devices.size(); i++) {
                GPSDevice source = devices.get(i);
                for (GPSDevice ds : mAdapter.getObjects()) {
                    if (source.getSerialNumber().equals(ds.getSerialNumber())) {
                        ds.setDisplayName(source.getDisplayName());
                        break;
                    }
                }
            }

            // All adapter rows are written back in one transaction, whether or not their names
            // changed.
            gpsDeviceDao.updateInTx(mAdapter.getObjects());
        }
    }

    /**
     * 插入第一批数据
     *
     * @param devices
     */
    private void insertFirst(final List<GPSDevice> devices) {
        final DaoSession session = AppApplication.getNewSession();
        final GPSDeviceDao gpsDeviceDao = session.getGPSDeviceDao();
        gpsDeviceDao.insertInTx(devices);

        Utils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                User user = session.getUserDao().load(DataUtil.getUser().getId());
                setupRecyclerView(user.getGPSDeviceList());
            }
        });
    }


    /**
     * 将本地数据库的设备数据读取出来
     */
    private void loadDeviceFromDataBase() {
        // The relation list is copied into a new ArrayList before it is handed to the adapter; an
        // empty list builds no view.
        List<GPSDevice> list = DataUtil.getUser().getGPSDeviceList();
        if (!list.isEmpty()) {
            setupRecyclerView(new ArrayList<GPSDevice>(list));
        }
    }

    /**
     * Builds unsaved device entities owned by userId; optString yields an empty string for a
     * missing DisplayName or SerialNumber.
     */
    public static List<GPSDevice> parseListByJSONArray(JSONArray array, long userId) {
        List<GPSDevice> ret = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            GPSDevice device = new GPSDevice();
            device.setDisplayName(item.optString("DisplayName"));
            device.setSerialNumber(item.optString("SerialNumber"));
            device.setUserId(userId);
            ret.add(device);
        }
        return ret;
    }


    /**
     * Waits 2000 ms on the main handler, then queries again only if the screen is not destroyed
     * and the network is up; when offline it shows a toast and stops retrying until
     * checkDeviceIsLoaded runs on a later resume.
     */
    private void queryDevicesRetry() {
        Utils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // a destroyed screen queries no more
                if (getSupportFragmentManager().isDestroyed()) {
                    return;
                }
                if (NetworkUtils.isOnline(MainActivity.this)) {
                    queryDevices();
                } else {
                    Toast.makeText(MainActivity.this, "Please check network", Toast.LENGTH_SHORT).show();
                }
            }
        }, 2000);
    }

    /**
     * 更新Device Profile页面的信息
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The load check runs before the profile check, which reads from mAdapter.
        checkDeviceIsLoaded();
        checkDeviceProfileUpdate();
    }

    /**
     * 检查 Device Phone Number 是否有被修改
     * <p/>
     * 获取本地存储的 Key-Value，查找修改的数据
     * <p/>
     * 若发现有被修改过的数据,从本地数据库读取并更新至列表;否则什么都不做
     */
    private void checkDeviceProfileUpdate() {
        // Another screen leaves a JSON object with the edited device's id under this key; an empty
        // string means there is nothing to apply.
        SharedPreferencesUtils util = SharedPreferencesUtils.getInstance();
        String json = util.getString(SharedPreferencesUtils.KEY_EDIT_DEVICE_PROFILE);
        if (!TextUtils.isEmpty(json)) {
            JSONObject object = JSONUtil.string2JSONObject(json);
            if (object != null) {
                long key = object.optLong("id");
                // An id of 0, also returned by optLong when id is missing, is treated as no edit.
                if (key != 0L) {
                    DaoSession session = AppApplication.getNewSession();
                    GPSDevice device = session.getGPSDeviceDao().load(key);

                    mAdapter.updateItem(device);

                    //标记为已更新
                    util.putString(SharedPreferencesUtils.KEY_EDIT_DEVICE_PROFILE, "");
                }
            }
        }
    }

    /**
     * 倘若没有初始化设备，重新拉取数据
     */
    private void checkDeviceIsLoaded() {
        // Does nothing once the server list has arrived or while a query is running; otherwise
        // queries if online or shows a toast.
        if (mDevicesUpdated || mStartingQueryDevices) return;

        if (NetworkUtils.isOnline(this)) {
            queryDevices();
        } else {
            showToastShort("Please check network,query devices failure");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the image cache from which generateMarker reads portraits.
        HImageLoader.getInstance().evictAll();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Wraps the map and routes marker clicks to onMarkerClick; until this runs
        // mHandlerGoogleMap stays null.
        mHandlerGoogleMap = new HandlerGoogleMap(googleMap);
        mHandlerGoogleMap.setOnMarkerClickListener(this);
    }


    @Override
    public void onClick(View v) {

        if (mHandlerGoogleMap == null) {
            showToastShort("google play service loading failure");
            return;
        }

        // The click animation is loaded once and reused on every map button.
        if (mImageViewClickAnimation == null) {
            mImageViewClickAnimation = AnimationUtils.loadAnimation(this, R.anim.image_view_click);
        }
        v.startAnimation(mImageViewClickAnimation);

        switch (v.getId()) {
            case R.id.iv_map_type_switch:

                //1. 普通地图
                //2. MapView 卫星地图
                boolean isSelected = setViewActivated(v);
                mHandlerGoogleMap.setMapType(isSelected ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);

                break;

            case R.id.iv_map_screen_switch:

                //1. 沉浸模式
                //2. 非沉浸模式
                ActionBar actionBar = getSupportActionBar();
                // Activated hides the action bar for a full-screen map; the next click shows it
                // again.
                if (setViewActivated(v)) {
                    if (actionBar != null) {
                        actionBar.hide();
                    }
                } else {
                    if (actionBar != null) {
                        actionBar.show();
                    }
                }
                break;

            case R.id.iv_zoom_up://放大
                mHandlerGoogleMap.zoomUp();
                break;

            case R.id.iv_zoom_down://缩小
                mHandlerGoogleMap.zoomDown();
                break;
        }
    }

    /**
     * 修改按钮点击后的状态
     *
     * @param view
     * @return 是否被点击
     */
    private boolean setViewActivated(View view) {
        // Flips the view's activated flag and returns the new value, so callers act on the state
        // after the click.
        view.setActivated(!view.isActivated());
        return view.isActivated();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Finds the device behind the marker by serial number; an empty serial opens nothing.
        String serialNumber = mHandlerGoogleMap.getSerialNumberByMarker(marker);
        if (!serialNumber.isEmpty()) {
            startActivity(new Intent(this, DeviceProfileActivity.class)
                    .putExtra("gps_device", mAdapter.getItemBySerialNumber(serialNumber)));
        }
        // Returning true consumes the click, so the map does not run its default marker click
        // behaviour.
        return true;
    }

}

/*
 * Keeps the signed-in user in a static field, builds the credential map for API requests, and
 * renews the user's token by logging in again. It also sorts API responses into token-valid and
 * token-invalid cases, always on the main thread, and converts GPS points to map coordinates.
 * getUser is the shared entry point: getRequestParamsMap and updateToken both start from its
 * result. updateToken saves the new token both on that User object and in the database, so later
 * requests built from getRequestParamsMap carry it.
 */
package com.telvario.india.gpstracker.utils;

import com.google.android.gms.maps.model.LatLng;
import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.interfaces.CheckTokenCallback;
import com.telvario.india.gpstracker.interfaces.OnTokenUpdateDone;
import com.telvario.india.gpstracker.model.GPSPoint;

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

/**
 * 数据相关辅助方法
 *
 */

public class DataUtil {

    private static final String TAG = DataUtil.class.getSimpleName();

    /**
     * Process-wide cache of the current user; it is filled by setUser or lazily by getUser.
     */
    private static User USER;

    /**
     * 缓存用户
     * @param user 当前用户
     */
    public static void setUser(User user) {
        USER = user;
    }

    /**
     * 获取当前用户
     * @return 当前用户
     */
    public static User getUser() {
        if (USER == null) {
            // Loads the row whose id is stored in preferences; that id is -1 when no user is
            // recorded. If the load yields null, USER stays null and the next call queries again.
            USER = AppApplication.getNewSession().getUserDao().load(SharedPreferencesUtils.getInstance().getUserRowId());
        }
        return USER;
    }

    /**
     * 构建请求参数
     * @return 参数Map
     */
    public static Map<String, Object> getRequestParamsMap() {
        User user = getUser();
        Map<String, Object> params = new HashMap<>(1);
        params.put("Id", user.getUserId());
        params.put("ClientType", user.getClientType());
        params.put("TokenPass", user.getToken());
        return params;
    }

    /**
     * 更新当前用户token
     * @param onTokenUpdateDone token更新完成回调
     */
    public static void updateToken(final OnTokenUpdateDone onTokenUpdateDone) {
        // The object captured here is the one that gets the new token, so when it is the cached
        // USER, the cache is updated as well.
        final User user = DataUtil.getUser();
        Map<String, Object> requestParams = new HashMap<>(2);
        requestParams.put("User", user.getUserName());
        requestParams.put("Password", user.getPassword());
        requestParams.put("AccountType", "1");

        // The request runs asynchronously, and its callback methods below run on OkHttp's thread,
        // not on the UI thread.
        OkUtil.postEnqueue("http://tracker-api.example/WebApi/Account/Logon", requestParams, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 2秒后重试
                Utils.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A network failure reschedules the whole login every 2000 ms. There is no
                        // retry limit, and the callback gets no word until a response arrives.
                        updateToken(onTokenUpdateDone);
                    }
                }, 2000);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string2JSONObject returning null is treated like a network failure and leads to
                // the same 2-second retry.
                JSONObject result = JSONUtil.string2JSONObject(response.body().string());
                if (result == null) {
                    // 2秒后重试
                    Utils.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateToken(onTokenUpdateDone);
                        }
                    }, 2000);
                } else if (!result.has("TokenPass")) {
                    // e.g. {"ErrorCode":"PasswordError"}: the stored password was refused
                    if (onTokenUpdateDone != null) {
                        // A reply that parses but has no TokenPass is final; the callback gets a
                        // failure and no retry is made.
                        onTokenUpdateDone.onUpdateTokenFailure();
                    }
                } else {
                    String token = result.optString("TokenPass");
                    user.setToken(token);
                    // The new token is written to the database through a fresh session, so it
                    // survives a restart.
                    AppApplication.getNewSession().getUserDao().update(user);
                    if (onTokenUpdateDone != null) {
                        onTokenUpdateDone.onUpdateTokenSuccess(token);
                    }
                }
            }
        });
    }

    /**
     * 检查Token是否有效
     * @param object 响应json
     * @param callback 检查完成回调
     */
    public static void checkToken(final JSONObject object, final CheckTokenCallback callback) {
        // The check is posted to the main handler, so the callback may touch views even when this
        // method is called from a network thread.
        Utils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // A missing body or any ErrorCode key counts as an invalid token. Otherwise the
                // callback gets an empty array instead of the response object.
                if (object == null || object.has("ErrorCode")) {
                    // Token无效
                    callback.onTokenInvalidation();
                } else {
                    // Token有效
                    callback.onTokenValidation(new JSONArray());
                }
            }
        });

    }

    /**
     * 检查Token是否有效
     * @param array 响应json
     * @param callback 检查完成回调
     */
    public static void checkToken(final JSONArray array, final CheckTokenCallback callback) {
        Utils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // A null array is not read as a logout; the callback still takes the valid path,
                // with an empty array.
                if (array == null) {
                    // 其他异常
                    callback.onTokenValidation(new JSONArray());
                } else if (array.length() > 0) {
                    // Only the first element is inspected. For example, [{"ErrorCode":"LogOut"}]
                    // leads to onTokenInvalidation, while [{"ErrorCode":"Other"}] or an element
                    // without ErrorCode (optString gives "") passes the whole array to
                    // onTokenValidation.
                    if (array.optJSONObject(0).optString("ErrorCode").equals("LogOut")) {
                        // Token无效
                        callback.onTokenInvalidation();
                    } else {
                        // Token有效
                        callback.onTokenValidation(array);
                    }
                } else {
                    // Token有效
                    callback.onTokenValidation(array);
                }
            }
        });

    }

    /**
     * 把 GPSPoint集合 转换为 LatLng集合
     * @param gpsPoints GPSPoint集合
     * @return LatLng集合
     */
    public static List<LatLng> parseLatLngListFromGPSPoints(List<GPSPoint> gpsPoints) {
        // The list is pre-sized to the input and keeps the input order, one LatLng for each point.
        List<LatLng> ret = new ArrayList<>(gpsPoints.size());
        for (GPSPoint gpsPoint :
                gpsPoints) {
            ret.add(parseLatLngFromGPSPoint(gpsPoint));
        }
        return ret;
    }

    /**
     * 把 GPSPoint 转换为 LatLng
     * @param gpsPoint gpsPoint
     * @return LatLng
     */
    public static LatLng parseLatLngFromGPSPoint(GPSPoint gpsPoint) {
        return new LatLng(gpsPoint.getLat(), gpsPoint.getLng());
    }
}

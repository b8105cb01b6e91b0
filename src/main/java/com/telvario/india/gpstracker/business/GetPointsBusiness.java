/*
 * Fetches the stored track points of one device between a start and an end time. The request body
 * joins the logged-in user's id, client type and token with the serial number and time range. The
 * reply is read as a JSON array and sorted into three outcomes: invalid token (status 3), no data
 * (status 4), or the whole array attached as the result object.
 */
package com.telvario.india.gpstracker.business;

import android.util.Log;

import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.utils.Constant;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.JSONUtil;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPointsBusiness extends Business {

    private static final String TAG = "GetPointsBusiness";

    private String mSerialNumber;
    private long mStartTime;
    private long mEndTime;

    public GetPointsBusiness(String serialNumber, long startTime, long endTime,
                             ICallback callback) {
        super();
        mSerialNumber = serialNumber;
        mStartTime = startTime;
        mEndTime = endTime;
        mCallback = callback;
    }

    @Override
    protected String getUrl() {
        return "https://api.example/WebApi/GPSData/GetHistoryTrackPoiDataByTime";
    }

    @Override
    protected RequestBody getRequestBody() {
        User user = DataUtil.getUser();
        // Keys and values are paired by position, so both arrays must keep the same order. The
        // times are sent as given, in whatever unit the caller used.
        return RequestBody.create(
                Constant.JSON,
                JSONUtil.generateJSONString(
                        new String[]{"Id", "ClientType", "TokenPass", "SerialNumber", "StartTime", "EndTime"},
                        new Object[]{user.getUserId(), user.getClientType(), user.getToken(),
                                mSerialNumber, mStartTime, mEndTime}));
    }

    @Override
    protected void success(ResultObject resultObject) {
        Log.d(TAG, resultObject.getBody());
        JSONArray jsonArray = JSONUtil.string2JSONArray(resultObject.getBody());
        // A null parse result is reported as an invalid token, not as a network failure.
        if (jsonArray == null) {
            responseOnTokenInvalidation(resultObject);
        } else if (jsonArray.length() > 0) {
            JSONObject object = jsonArray.optJSONObject(0);

            // Only the first element is checked. For example, `[{"ErrorCode":…}]` gives status 3,
            // while an array whose first element has no `ErrorCode` is passed on whole, even if
            // later elements are odd.
            if (object == null || object.has("ErrorCode")) {
                responseOnTokenInvalidation(resultObject);
            } else {
                responseOnSuccess(resultObject, jsonArray);
            }
        } else {
            responseNoData(resultObject);
        }

    }

    private void responseOnSuccess(ResultObject resultObject, JSONArray jsonArray) {
        // Same effect as `responseSuccess`: status 1 and the body remain, and the `JSONArray`
        // becomes `obj`.
        resultObject.setObj(jsonArray);
        mCallback.onSuccess(resultObject);
    }
}

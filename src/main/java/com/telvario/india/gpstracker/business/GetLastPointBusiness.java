package com.telvario.india.gpstracker.business;

import android.util.Log;

import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.utils.Constant;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.JSONUtil;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the last track point of one device. On success getObj() is the reply's JSONArray (status 1);
 * an empty reply gives status 4, a rejected one status 3.
 */
public class GetLastPointBusiness extends Business {

    private static final String TAG = "GetLastPointBusiness";

    private String mSerialNumber;

    public GetLastPointBusiness(String serialNumber, ICallback callback) {
        super();
        mSerialNumber = serialNumber;
        mCallback = callback;
    }

    @Override
    protected String getUrl() {
        return "https://api.tracker.example/WebApi/GPSData/GetLastTrackPoiDataBySns";
    }

    @Override
    protected RequestBody getRequestBody() {
        User user = DataUtil.getUser();
        return RequestBody.create(
                Constant.JSON,
                JSONUtil.generateJSONString(
                        new String[]{"Id", "ClientType", "TokenPass", "ListSerialNumber"},
                        new Object[]{user.getUserId(), user.getClientType(), user.getToken(),
                                mSerialNumber}));
    }

    @Override
    protected void success(ResultObject resultObject) {
        Log.d(TAG, resultObject.getBody());
        JSONArray jsonArray = JSONUtil.string2JSONArray(resultObject.getBody());
        if (jsonArray == null) {
            responseOnTokenInvalidation(resultObject);
        } else if (jsonArray.length() > 0) {
            // An error reply is an array whose first element carries ErrorCode.
            JSONObject object = jsonArray.optJSONObject(0);
            if (object == null || object.has("ErrorCode")) {
                responseOnTokenInvalidation(resultObject);
            } else {
                responseSuccess(jsonArray, resultObject);
            }
        } else {
            responseNoData(resultObject);
        }
    }
}

package com.telvario.india.gpstracker.business;

import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.utils.Constant;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.JSONUtil;

import okhttp3.RequestBody;

/**
 * Fetches the last track point of one device. The reply is read as GetPointsBusiness reads its
 * own: on success getObj() is the reply's JSONArray (status 1); an empty reply gives status 4, a
 * rejected one status 3.
 */
public class GetLastPointBusiness extends GetPointsBusiness {

    private String mSerialNumber;

    public GetLastPointBusiness(String serialNumber, ICallback callback) {
        super(serialNumber, 0, 0, callback);
        mSerialNumber = serialNumber;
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
}

package com.telvario.india.gpstracker.business;

/**
 * Fetches the last battery level of one device; the request and reply are as GetLastPointBusiness's.
 */
public class GetLastPowerBusiness extends GetLastPointBusiness {

    public GetLastPowerBusiness(String serialNumber, ICallback callback) {
        super(serialNumber, callback);
    }

    @Override
    protected String getUrl() {
        return "https://api.tracker.example/WebApi/GPSData/GetLastPowerDataBySns";
    }
}

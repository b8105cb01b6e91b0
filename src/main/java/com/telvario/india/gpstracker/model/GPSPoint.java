package com.telvario.india.gpstracker.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One track point of a device, as the web API sends it:
 * {"SerialNumber","Lat","Lng","Time" (epoch seconds),"Speed" (km/h),"Sates","Mode" (1 = GPS fix)}.
 */
public class GPSPoint {
    /** Mode of a point located by satellites; any other mode is a cell-station (LBS) location. */
    public static final int MODE_GPS = 1;

    private String mSerialNumber;
    private double mLat;
    private double mLng;
    private long mTime;
    private double mSpeed;
    private int mSates;
    private int mMode;

    /**
     * @return the point, or null when object is null
     */
    public static GPSPoint parseFromJSONObject(JSONObject object) {
        if (object == null) {
            return null;
        }
        GPSPoint point = new GPSPoint();
        point.mSerialNumber = object.optString("SerialNumber");
        point.mLat = object.optDouble("Lat", 0);
        point.mLng = object.optDouble("Lng", 0);
        point.mTime = object.optLong("Time");
        point.mSpeed = object.optDouble("Speed", 0);
        point.mSates = object.optInt("Sates");
        point.mMode = object.optInt("Mode");
        return point;
    }

    /**
     * @return the points in array order; entries that are not objects are skipped. Empty for null.
     */
    public static List<GPSPoint> parseFromJSONArray(JSONArray array) {
        List<GPSPoint> ret = new ArrayList<>();
        if (array == null) {
            return ret;
        }
        for (int i = 0; i < array.length(); i++) {
            GPSPoint point = parseFromJSONObject(array.optJSONObject(i));
            if (point != null) {
                ret.add(point);
            }
        }
        return ret;
    }

    public double getLat() {
        return mLat;
    }

    public double getLng() {
        return mLng;
    }

    /**
     * @return epoch seconds
     */
    public long getTime() {
        return mTime;
    }

    public int getSates() {
        return mSates;
    }

    /**
     * @return km/h
     */
    public double getSpeed() {
        return mSpeed;
    }

    public int getMode() {
        return mMode;
    }

    /**
     * @return "GPS" for a satellite fix, "LBS" for a cell-station location
     */
    public String getModeString() {
        return mMode == MODE_GPS ? "GPS" : "LBS";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GPSPoint other = (GPSPoint) o;
        return mTime == other.mTime
                && Double.compare(mLat, other.mLat) == 0
                && Double.compare(mLng, other.mLng) == 0
                && Double.compare(mSpeed, other.mSpeed) == 0
                && mSates == other.mSates
                && mMode == other.mMode
                && (mSerialNumber == null ? other.mSerialNumber == null : mSerialNumber.equals(other.mSerialNumber));
    }

    @Override
    public int hashCode() {
        int result = mSerialNumber != null ? mSerialNumber.hashCode() : 0;
        long bits = Double.doubleToLongBits(mLat);
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(mLng);
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        result = 31 * result + (int) (mTime ^ (mTime >>> 32));
        bits = Double.doubleToLongBits(mSpeed);
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        result = 31 * result + mSates;
        result = 31 * result + mMode;
        return result;
    }
}

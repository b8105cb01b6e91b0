/*
 * Models a geofence zone as a parcelable record: an id, a name, enter and leave alert flags, a
 * type code, a purview value, and geometry held as two map points, mCenter and mRadius. The parcel
 * constructor and writeToParcel must keep the same field order. getDistance turns the geometry
 * into a distance in metres from a device to the zone's edge.
 */
package com.telvario.india.gpstracker.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.telvario.india.gpstracker.utils.GMapUtil;

public class ZoneItem implements Parcelable {
    /**
     * Type codes read by getZoneTypeName. Any other value, including the 0 of a ZoneItem built
     * with the no-argument constructor, is shown as a danger zone.
     */
    public static final int TYPE_SAFE = 1;
    public static final int ONE_TIME = 2;
    public static final int TYPE_DANGER = 3;
    public static final Creator<ZoneItem> CREATOR = new Creator<ZoneItem>() {
        @Override
        public ZoneItem createFromParcel(Parcel in) {
            return new ZoneItem(in);
        }

        @Override
        public ZoneItem[] newArray(int size) {
            return new ZoneItem[size];
        }
    };
    private LatLng mCenter;
    /**
     * A second map point, not a length; getDistance passes it with mCenter to
     * GMapUtil.toRadiusMeters to get metres.
     */
    private LatLng mRadius;
    private int id;
    private String name;
    /**
     * Stored as ints but read as booleans: any value above zero counts as on, and zero or a
     * negative value counts as off.
     */
    private int enter;
    private int leave;
    private int type;
    private int purview;

    /**
     * Reads fields in the exact order writeToParcel writes them: id, name, leave, enter, type,
     * purview, center, radius. Changing one side without the other shifts every later field.
     */
    public ZoneItem(Parcel in) {
        id = in.readInt();
        name = in.readString();
        leave = in.readInt();
        enter = in.readInt();
        type = in.readInt();
        purview = in.readInt();
        mCenter = in.readParcelable(LatLng.class.getClassLoader());
        mRadius = in.readParcelable(LatLng.class.getClassLoader());
    }

    /**
     * Straight-line metres from the device to the center, minus the radius, floored at zero, so a
     * device inside the zone reads 0m. For example, 1250.7 m truncates to 1250, and a radius of
     * 300 gives "950m". A null location also gives 0m. mCenter and mRadius must be set before
     * calling.
     */
    public String getDistance(LatLng deviceLocation) {
        if (deviceLocation == null) {
            return "0m";
        }
        float[] returns = new float[1];
        Location.distanceBetween(deviceLocation.latitude, deviceLocation.longitude, mCenter.latitude, mCenter.longitude, returns);
        int distance = (int) returns[0];
        int radius = (int) GMapUtil.toRadiusMeters(mCenter, mRadius);
        int value = distance - radius;
        return "" + (value < 0 ? 0 : value) + "m";
    }

    public ZoneItem() {
    }

    public boolean getLeave() {
        return leave > 0;
    }

    public void setLeave(int leave) {
        this.leave = leave;
    }

    public boolean getEnter() {
        return enter > 0;
    }

    public void setEnter(int enter) {
        this.enter = enter;
    }

    public String getZoneTypeName() {
        String typeName;
        switch (type) {
            case TYPE_SAFE:
                typeName = "Safe Zone";
                break;
            case ONE_TIME:
                typeName = "One Time";
                break;
            default:
                typeName = "Danger Zone";
        }
        return typeName;
    }

    public LatLng getRadius() {
        return mRadius;
    }

    public void setRadius(LatLng radius) {
        mRadius = radius;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public void setCenter(LatLng center) {
        this.mCenter = center;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPurview() {
        return purview;
    }

    public void setPurview(int purview) {
        this.purview = purview;
    }

    @Override
    public String toString() {
        return String.format("Name = %s,Id = %s", name, id);
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on id alone, so items with the same id but a different name or geometry
        // compare equal.
        return o instanceof ZoneItem && ((ZoneItem) o).getId() == this.getId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(leave);
        dest.writeInt(enter);
        dest.writeInt(type);
        dest.writeInt(purview);
        dest.writeParcelable(mCenter, flags);
        dest.writeParcelable(mRadius, flags);
    }
}

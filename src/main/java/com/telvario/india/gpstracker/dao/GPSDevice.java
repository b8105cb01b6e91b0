/*
 * Record of one tracked device: its id, serial number, display name, custom-portrait flag, country
 * code, phone number and owning user id. It is `Serializable` so it can travel in a `Bundle`;
 * `CheckDevicePhoneNumber` reads it from its arguments, edits the phone fields and writes it back
 * through the device DAO. Apart from the constructors and `toString`, it has only getters and
 * setters.
 */
package com.telvario.india.gpstracker.dao;

import java.io.Serializable;

public class GPSDevice implements Serializable {
    /**
     * Boxed, so it can be null, as after the no-argument constructor.
     */
    private Long id;
    private String SerialNumber;
    private String DisplayName;
    private Boolean CustomPortrait;
    private String CountryCode;
    private String PhoneNumber;
    /**
     * Primitive, so it is 0 rather than null when never set.
     */
    private long UserId;

    public GPSDevice() {
    }

    /**
     * Sets only the id, leaving the other object fields null and `UserId` 0.
     */
    public GPSDevice(Long id) {
        this.id = id;
    }

    /**
     * Arguments are positional and several share the `String` type, so swapping serial, name,
     * country code or phone number compiles silently.
     */
    public GPSDevice(Long id, String SerialNumber, String DisplayName, Boolean CustomPortrait, String CountryCode, String PhoneNumber, long UserId) {
        this.id = id;
        this.SerialNumber = SerialNumber;
        this.DisplayName = DisplayName;
        this.CustomPortrait = CustomPortrait;
        this.CountryCode = CountryCode;
        this.PhoneNumber = PhoneNumber;
        this.UserId = UserId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSerialNumber() {
        return SerialNumber;
    }

    public void setSerialNumber(String SerialNumber) {
        this.SerialNumber = SerialNumber;
    }

    public String getDisplayName() {
        return DisplayName;
    }

    public void setDisplayName(String DisplayName) {
        this.DisplayName = DisplayName;
    }

    public Boolean getCustomPortrait() {
        return CustomPortrait;
    }

    public void setCustomPortrait(Boolean CustomPortrait) {
        this.CustomPortrait = CustomPortrait;
    }

    public String getCountryCode() {
        return CountryCode;
    }

    public void setCountryCode(String CountryCode) {
        this.CountryCode = CountryCode;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String PhoneNumber) {
        this.PhoneNumber = PhoneNumber;
    }

    public long getUserId() {
        return UserId;
    }

    public void setUserId(long UserId) {
        this.UserId = UserId;
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("{")
                .append("SerialNumber")
                .append(" = ")
                .append(SerialNumber)
                .append(",")
                .append("DisplayName")
                .append(" = ")
                .append(DisplayName)
                .append(",")
                .append("UserId")
                .append(" = ")
                .append(UserId)
                .append("}");
        return stringBuffer.toString();
    }
}

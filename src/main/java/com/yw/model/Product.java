/*
 * Holds one device's last position as plain fields with a getter and setter each. Nothing is
 * checked or converted, so each getter returns exactly what was last set, or the Java default when
 * nothing was.
 */
package com.yw.model;

/**
 * The last known position of a device, as in the Locations table. address (the address text) and
 * addressLookedUp (a local address lookup was tried) are not stored.
 */
public class Product {

    private int deviceId;
    private String deviceName;
    /**
     * The time is kept as the string it was set with; nothing here parses it or handles time
     * zones.
     */
    private String deviceUtcDate;
    /**
     * Coordinates default to 0.0 until set, so an unset position cannot be told apart from a point
     * at latitude 0, longitude 0.
     */
    private double latitude;
    private double longitude;
    /**
     * oLatitude and oLongitude are a second coordinate pair, set and read separately from latitude
     * and longitude; nothing here keeps the two pairs in step.
     */
    private double oLatitude;
    private double oLongitude;
    /**
     * Course, speed and the status fields are strings, so callers must parse them before doing any
     * arithmetic.
     */
    private String course;
    private String speed;
    private String carNowStatus;
    private String status;
    private String carStopTime;
    private String address;
    /**
     * Starts false, so a new object reads as not yet looked up until setAddressLookedUp(true) is
     * called.
     */
    private boolean addressLookedUp;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceUtcDate() {
        return deviceUtcDate;
    }

    public void setDeviceUtcDate(String deviceUtcDate) {
        this.deviceUtcDate = deviceUtcDate;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getOLatitude() {
        return oLatitude;
    }

    public void setOLatitude(double oLatitude) {
        this.oLatitude = oLatitude;
    }

    public double getOLongitude() {
        return oLongitude;
    }

    public void setOLongitude(double oLongitude) {
        this.oLongitude = oLongitude;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getCarNowStatus() {
        return carNowStatus;
    }

    public void setCarNowStatus(String carNowStatus) {
        this.carNowStatus = carNowStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCarStopTime() {
        return carStopTime;
    }

    public void setCarStopTime(String carStopTime) {
        this.carStopTime = carStopTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isAddressLookedUp() {
        return addressLookedUp;
    }

    public void setAddressLookedUp(boolean addressLookedUp) {
        this.addressLookedUp = addressLookedUp;
    }
}

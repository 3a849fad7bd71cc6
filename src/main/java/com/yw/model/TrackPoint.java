/*
 * A value holder for one history track point in which each setter stores its argument unchanged.
 * locationId and stopTimeMinute can be set but have no getter here.
 */
package com.yw.model;

/**
 * One point of a history track, as the service lists it. distance is not from the service: it holds
 * the track distance in metres from the first point.
 */
public class TrackPoint {

    private int locationId;
    private String deviceUtcDate;
    /**
     * The coordinates are doubles while speed and course stay strings, so only the coordinates can
     * be used in arithmetic without parsing.
     */
    private double latitude;
    private double longitude;
    private String speed;
    private String course;
    private String carNowStatus;
    private String stopTimeMinute;
    /**
     * dataType is kept as an opaque string, and nothing here checks its value.
     */
    private String dataType;
    /**
     * Defaults to 0.0 and is only meaningful once setDistance is called, so code that reads it
     * must run after the distances are filled in.
     */
    private double distance;

    public void setLocationId(int locationId) {
        this.locationId = locationId;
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

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public String getCarNowStatus() {
        return carNowStatus;
    }

    public void setCarNowStatus(String carNowStatus) {
        this.carNowStatus = carNowStatus;
    }

    public void setStopTimeMinute(String stopTimeMinute) {
        this.stopTimeMinute = stopTimeMinute;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}

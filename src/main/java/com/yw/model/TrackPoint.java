package com.yw.model;

/**
 * One point of a history track: kind is LocationID, label DeviceUtcDate, address Speed, zone Course,
 * region CarNowStatus, remark StopTimeMinute and tag DataType. speed is not from the service: it holds
 * the track distance in metres from the first point.
 */
public class TrackPoint {

    private int kind;
    private String label;
    private double latitude;
    private double longitude;
    private String address;
    private String zone;
    private String region;
    private String remark;
    private String tag;
    private double speed;

    public void setKind(int kind) {
        this.kind = kind;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }
}

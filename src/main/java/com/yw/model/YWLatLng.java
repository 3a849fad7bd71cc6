/*
 * Carries a latitude, a longitude and a label between Android components by writing them to a
 * Parcel and reading them back in the same order.
 */
package com.yw.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A map coordinate in degrees, with an optional label such as a found address.
 */
public class YWLatLng implements Parcelable {

    public double latitude;
    public double longitude;
    public String label;

    public static final Creator<YWLatLng> CREATOR = new Creator<YWLatLng>() {
        @Override
        public YWLatLng createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first double read becomes latitude
            // and the second longitude, matching writeToParcel; swapping the order on either side
            // would swap the coordinates.
            YWLatLng latLng = new YWLatLng(in.readDouble(), in.readDouble());
            latLng.label = in.readString();
            return latLng;
        }

        @Override
        public YWLatLng[] newArray(int size) {
            return new YWLatLng[size];
        }
    };

    public YWLatLng() {
    }

    public YWLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(label);
    }
}

/*
 * Stores one position per device in the Locations table of the shared database and hands it back
 * as a Product. saveLocation writes a whole row keyed by DeviceID, replacing whatever was stored
 * for that device, and getLocation reads the row back column by column. Both fetch a database from
 * DatabaseHelper on each call and skip their work when it is not open.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.yw.model.Product;
import com.yw.yuntrack.App;

/**
 * Reads and writes the single stored position of each device in the Locations table, mapped onto
 * Product, whose getters and setters are named after the columns they carry.
 */
public class LocationDao {

    private DatabaseHelper dbHelper = DatabaseHelper.getInstance(App.getInstance().getAppContext());

    /**
     * Returns null both when the database is not open and when no row has this DeviceID, unlike
     * DeviceDao.getDevice, which returns a blank object. Callers must check for null before using
     * the result.
     */
    public Product getLocation(int deviceId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Product product = null;
        if (!db.isOpen()) {
            return product;
        }
        Cursor cursor = db.rawQuery("select * from Locations where DeviceID = ?", new String[]{String.valueOf(deviceId)});
        if (cursor != null && cursor.moveToFirst()) {
            product = new Product();
            // Each column is read by name into a local, then copied onto the new Product through
            // the setter named after it. The four coordinate columns use getDouble, the rest
            // getString.
            int id = cursor.getInt(cursor.getColumnIndex("DeviceID"));
            String deviceName = cursor.getString(cursor.getColumnIndex("DeviceName"));
            String deviceUtcDate = cursor.getString(cursor.getColumnIndex("DeviceUtcDate"));
            double latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
            double longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
            double oLatitude = cursor.getDouble(cursor.getColumnIndex("OLatitude"));
            double oLongitude = cursor.getDouble(cursor.getColumnIndex("OLongitude"));
            String course = cursor.getString(cursor.getColumnIndex("Course"));
            String speed = cursor.getString(cursor.getColumnIndex("Speed"));
            String carNowStatus = cursor.getString(cursor.getColumnIndex("CarNowStatus"));
            String status = cursor.getString(cursor.getColumnIndex("Status"));
            String carStopTime = cursor.getString(cursor.getColumnIndex("CarStopTime"));
            product.setDeviceId(id);
            product.setDeviceName(deviceName);
            product.setDeviceUtcDate(deviceUtcDate);
            product.setLatitude(latitude);
            product.setLongitude(longitude);
            product.setOLatitude(oLatitude);
            product.setOLongitude(oLongitude);
            product.setCourse(course);
            product.setSpeed(speed);
            product.setCarNowStatus(carNowStatus);
            product.setStatus(status);
            product.setCarStopTime(carStopTime);
        }
        cursor.close();
        return product;
    }

    /**
     * replace() on the DeviceID primary key swaps out the device's previous row. Text fields left
     * null here therefore end up NULL in the stored row rather than keeping earlier values.
     */
    public void saveLocation(Product product) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("DeviceID", product.getDeviceId());
        if (product.getDeviceName() != null) {
            values.put("DeviceName", product.getDeviceName());
        }
        if (product.getDeviceUtcDate() != null) {
            values.put("DeviceUtcDate", product.getDeviceUtcDate());
        }
        // The four coordinate columns are written unconditionally; only the text columns are
        // skipped when their getter returns null.
        values.put("Latitude", product.getLatitude());
        values.put("Longitude", product.getLongitude());
        values.put("OLatitude", product.getOLatitude());
        values.put("OLongitude", product.getOLongitude());
        if (product.getCourse() != null) {
            values.put("Course", product.getCourse());
        }
        if (product.getSpeed() != null) {
            values.put("Speed", product.getSpeed());
        }
        if (product.getCarNowStatus() != null) {
            values.put("CarNowStatus", product.getCarNowStatus());
        }
        if (product.getStatus() != null) {
            values.put("Status", product.getStatus());
        }
        if (product.getCarStopTime() != null) {
            values.put("CarStopTime", product.getCarStopTime());
        }
        // The values are built before the open check, so a closed database only skips the write.
        if (!db.isOpen()) {
            return;
        }
        db.replace("Locations", null, values);
    }

}

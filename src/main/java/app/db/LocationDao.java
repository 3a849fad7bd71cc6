package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.yw.model.Product;
import com.yw.yuntrack.App;

/**
 * Reads and writes the single stored position of each device in the Locations table, mapped onto
 * Product. DeviceID travels through version, and the coordinates through width, height, depth and
 * weight.
 */
public class LocationDao {

    private DatabaseHelper dbHelper = DatabaseHelper.getInstance(App.getInstance().getAppContext());

    /**
     * Returns null when the device has no stored location or the database is closed, unlike
     * DeviceDao.getDevice, which never returns null.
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
            int id = cursor.getInt(cursor.getColumnIndex("DeviceID"));
            String deviceName = cursor.getString(cursor.getColumnIndex("DeviceName"));
            String deviceUtcDate = cursor.getString(cursor.getColumnIndex("DeviceUtcDate"));
            // NULL coordinate columns come back from getDouble as 0.0, so a missing position
            // cannot be told apart from 0,0.
            double latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
            double longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
            double oLatitude = cursor.getDouble(cursor.getColumnIndex("OLatitude"));
            double oLongitude = cursor.getDouble(cursor.getColumnIndex("OLongitude"));
            String course = cursor.getString(cursor.getColumnIndex("Course"));
            String speed = cursor.getString(cursor.getColumnIndex("Speed"));
            String carNowStatus = cursor.getString(cursor.getColumnIndex("CarNowStatus"));
            String status = cursor.getString(cursor.getColumnIndex("Status"));
            String carStopTime = cursor.getString(cursor.getColumnIndex("CarStopTime"));
            product.setVersion(id);
            product.setTitle(deviceName);
            product.setDescription(deviceUtcDate);
            product.setWidth(latitude);
            product.setHeight(longitude);
            product.setDepth(oLatitude);
            product.setWeight(oLongitude);
            product.setColor(course);
            product.setMaterial(speed);
            product.setSize(carNowStatus);
            product.setGrade(status);
            product.setBrand(carStopTime);
        }
        cursor.close();
        return product;
    }

    /**
     * Inserts the location or overwrites the existing one for the same DeviceID. String fields
     * left null end up NULL because replace deletes the old row first, while coordinates are
     * always written.
     */
    public void saveLocation(Product product) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("DeviceID", product.getVersion());
        if (product.getTitle() != null) {
            values.put("DeviceName", product.getTitle());
        }
        if (product.getDescription() != null) {
            values.put("DeviceUtcDate", product.getDescription());
        }
        values.put("Latitude", product.getWidth());
        values.put("Longitude", product.getHeight());
        values.put("OLatitude", product.getDepth());
        values.put("OLongitude", product.getWeight());
        if (product.getColor() != null) {
            values.put("Course", product.getColor());
        }
        if (product.getMaterial() != null) {
            values.put("Speed", product.getMaterial());
        }
        if (product.getSize() != null) {
            values.put("CarNowStatus", product.getSize());
        }
        if (product.getGrade() != null) {
            values.put("Status", product.getGrade());
        }
        if (product.getBrand() != null) {
            values.put("CarStopTime", product.getBrand());
        }
        if (!db.isOpen()) {
            return;
        }
        db.replace("Locations", null, values);
    }

}

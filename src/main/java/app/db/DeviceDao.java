/*
 * Gives row-level access to the Devices table through the shared DatabaseHelper: lookup by
 * DeviceID, listing the rows under one ParentId as tree nodes, whole-row saves, partial updates
 * and deletes. Each method fetches a readable or writable database from the helper on every call.
 * If that database is not open, the method does nothing or returns an empty or default result.
 * Reads copy every column into a new VehicleInfo, and saveDevice goes the other way, writing the
 * object's fields back as one row keyed by DeviceID.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.yw.model.StatusHolder;
import com.yw.model.VehicleInfo;
import com.yw.yuntrack.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes rows of the Devices table and maps each one onto VehicleInfo, whose getters and
 * setters are named after the columns they carry.
 */
public class DeviceDao {

    /**
     * Resolved through the process-wide singleton when the DAO is constructed, so
     * App.getInstance() must already return a ready instance by then. All DAO instances share this
     * one helper and so one open database.
     */
    private DatabaseHelper dbHelper = DatabaseHelper.getInstance(App.getInstance().getAppContext());

    public void clearDevices() {
        // getWritableDatabase may create or upgrade the file on first use, which runs
        // DatabaseHelper's onCreate or onUpgrade before the delete.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (!db.isOpen()) {
            return;
        }
        // A null where clause deletes every row in the table.
        db.delete("Devices", null, null);
    }

    public boolean existsDevice(int id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (!db.isOpen()) {
            return false;
        }
        // The query reads whole rows only to test whether one exists. moveToFirst is true as soon
        // as one row matches, and since DeviceID is the primary key at most one can.
        Cursor cursor = db.rawQuery("select * from Devices where DeviceID = ?", new String[]{String.valueOf(id)});
        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Deleting an id that has no row removes nothing and raises no error.
     */
    public void deleteDevice(int id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (!db.isOpen()) {
            return;
        }
        db.delete("Devices", "DeviceID = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Removes only rows whose ParentId text equals String.valueOf(id). Rows whose parent is one of
     * those children stay in the table.
     */
    public void deleteDevicesByParent(int id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (!db.isOpen()) {
            return;
        }
        db.delete("Devices", "ParentId = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns a new VehicleInfo that stays at its defaults when the database is closed or no row
     * has this id. The result alone therefore cannot tell a missing device from a blank one;
     * existsDevice answers that question.
     */
    public VehicleInfo getDevice(int id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        VehicleInfo vehicle = new VehicleInfo();
        if (!db.isOpen()) {
            return vehicle;
        }
        Cursor cursor = db.rawQuery("select * from Devices where DeviceID = ?", new String[]{String.valueOf(id)});
        if (cursor != null && cursor.moveToFirst()) {
            // Columns are found by name, so the mapping does not depend on column order in the
            // table. ShowDW is present because both onCreate and the version 1 upgrade create it.
            int deviceId = cursor.getInt(cursor.getColumnIndex("DeviceID"));
            String cellPhone = cursor.getString(cursor.getColumnIndex("CellPhone"));
            String deviceName = cursor.getString(cursor.getColumnIndex("DeviceName"));
            String serialNumber = cursor.getString(cursor.getColumnIndex("SerialNumber"));
            String carNum = cursor.getString(cursor.getColumnIndex("CarNum"));
            String carNowStatus = cursor.getString(cursor.getColumnIndex("CarNowStatus"));
            String hireExpireDate = cursor.getString(cursor.getColumnIndex("HireExpireDate"));
            String modelName = cursor.getString(cursor.getColumnIndex("ModelName"));
            int model = cursor.getInt(cursor.getColumnIndex("Model"));
            int showDW = cursor.getInt(cursor.getColumnIndex("ShowDW"));
            String phoneNum = cursor.getString(cursor.getColumnIndex("PhoneNum"));
            String carUserName = cursor.getString(cursor.getColumnIndex("CarUserName"));
            String autoSOS = cursor.getString(cursor.getColumnIndex("IsSOS"));
            String autoVibrate = cursor.getString(cursor.getColumnIndex("IsVibrate"));
            String autoOffline = cursor.getString(cursor.getColumnIndex("IsOffLine"));
            String autoLowbat = cursor.getString(cursor.getColumnIndex("IsLowbat"));
            String autoPowerOff = cursor.getString(cursor.getColumnIndex("IsPowerOff"));
            String autoEnter = cursor.getString(cursor.getColumnIndex("IsEnter"));
            String autoExit = cursor.getString(cursor.getColumnIndex("IsExit"));
            String autoExpired = cursor.getString(cursor.getColumnIndex("IsExpired"));
            String autoOpen = cursor.getString(cursor.getColumnIndex("IsOpen"));
            String autoSound = cursor.getString(cursor.getColumnIndex("IsSound"));
            String autoShake = cursor.getString(cursor.getColumnIndex("IsShake"));
            String autoShift = cursor.getString(cursor.getColumnIndex("IsShift"));
            String parentId = cursor.getString(cursor.getColumnIndex("ParentId"));
            String selected = cursor.getString(cursor.getColumnIndex("IsSelected"));
            int level = cursor.getInt(cursor.getColumnIndex("Level"));
            vehicle.setDeviceId(deviceId);
            vehicle.setCellPhone(cellPhone);
            vehicle.setDeviceName(deviceName);
            vehicle.setSerialNumber(serialNumber);
            vehicle.setCarNum(carNum);
            vehicle.setCarNowStatus(carNowStatus);
            vehicle.setHireExpireDate(hireExpireDate);
            vehicle.setModelName(modelName);
            vehicle.setModel(model);
            vehicle.setShowDw(showDW);
            vehicle.setPhoneNum(phoneNum);
            vehicle.setCarUserName(carUserName);
            vehicle.setIsSOS(autoSOS);
            vehicle.setIsVibrate(autoVibrate);
            vehicle.setIsOffLine(autoOffline);
            vehicle.setIsLowbat(autoLowbat);
            vehicle.setIsPowerOff(autoPowerOff);
            vehicle.setIsEnter(autoEnter);
            vehicle.setIsExit(autoExit);
            vehicle.setIsExpired(autoExpired);
            vehicle.setIsOpen(autoOpen);
            vehicle.setIsSound(autoSound);
            vehicle.setIsShake(autoShake);
            vehicle.setIsShift(autoShift);
            vehicle.setParentId(parentId);
            vehicle.setIsSelected(selected);
            vehicle.setLevel(level);
        }
        cursor.close();
        return vehicle;
    }

    /**
     * Lists the children of one parent, sorted by DeviceName, each wrapped in a StatusHolder with
     * nodeType 1.
     */
    public List<StatusHolder> getDevicesByParent(int id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<StatusHolder> list = new ArrayList<>();
        if (!db.isOpen()) {
            return list;
        }
        // Rows match when their ParentId text equals String.valueOf(id), so for id 7 only rows
        // holding "7" come back. Their own children further down the tree are not included.
        Cursor cursor = db.rawQuery("select * from Devices where ParentId = ? order by DeviceName", new String[]{String.valueOf(id)});
        // A fresh cursor sits before the first row, so moveToNext visits each row once. For a
        // parent with no children the loop does not run and the empty list is returned.
        while (cursor.moveToNext()) {
            int deviceId = cursor.getInt(cursor.getColumnIndex("DeviceID"));
            String cellPhone = cursor.getString(cursor.getColumnIndex("CellPhone"));
            String deviceName = cursor.getString(cursor.getColumnIndex("DeviceName"));
            String serialNumber = cursor.getString(cursor.getColumnIndex("SerialNumber"));
            String carNum = cursor.getString(cursor.getColumnIndex("CarNum"));
            String carNowStatus = cursor.getString(cursor.getColumnIndex("CarNowStatus"));
            String hireExpireDate = cursor.getString(cursor.getColumnIndex("HireExpireDate"));
            String modelName = cursor.getString(cursor.getColumnIndex("ModelName"));
            int model = cursor.getInt(cursor.getColumnIndex("Model"));
            int showDW = cursor.getInt(cursor.getColumnIndex("ShowDW"));
            String phoneNum = cursor.getString(cursor.getColumnIndex("PhoneNum"));
            String carUserName = cursor.getString(cursor.getColumnIndex("CarUserName"));
            String autoSOS = cursor.getString(cursor.getColumnIndex("IsSOS"));
            String autoVibrate = cursor.getString(cursor.getColumnIndex("IsVibrate"));
            String autoOffline = cursor.getString(cursor.getColumnIndex("IsOffLine"));
            String autoLowbat = cursor.getString(cursor.getColumnIndex("IsLowbat"));
            String autoPowerOff = cursor.getString(cursor.getColumnIndex("IsPowerOff"));
            String autoEnter = cursor.getString(cursor.getColumnIndex("IsEnter"));
            String autoExit = cursor.getString(cursor.getColumnIndex("IsExit"));
            String autoExpired = cursor.getString(cursor.getColumnIndex("IsExpired"));
            String autoOpen = cursor.getString(cursor.getColumnIndex("IsOpen"));
            String autoSound = cursor.getString(cursor.getColumnIndex("IsSound"));
            String autoShake = cursor.getString(cursor.getColumnIndex("IsShake"));
            String autoShift = cursor.getString(cursor.getColumnIndex("IsShift"));
            String parentId = cursor.getString(cursor.getColumnIndex("ParentId"));
            String selected = cursor.getString(cursor.getColumnIndex("IsSelected"));
            int level = cursor.getInt(cursor.getColumnIndex("Level"));
            VehicleInfo vehicle = new VehicleInfo();
            vehicle.setDeviceId(deviceId);
            vehicle.setCellPhone(cellPhone);
            vehicle.setDeviceName(deviceName);
            vehicle.setSerialNumber(serialNumber);
            vehicle.setCarNum(carNum);
            vehicle.setCarNowStatus(carNowStatus);
            vehicle.setHireExpireDate(hireExpireDate);
            vehicle.setModelName(modelName);
            vehicle.setModel(model);
            vehicle.setShowDw(showDW);
            vehicle.setPhoneNum(phoneNum);
            vehicle.setCarUserName(carUserName);
            vehicle.setIsSOS(autoSOS);
            vehicle.setIsVibrate(autoVibrate);
            vehicle.setIsOffLine(autoOffline);
            vehicle.setIsLowbat(autoLowbat);
            vehicle.setIsPowerOff(autoPowerOff);
            vehicle.setIsEnter(autoEnter);
            vehicle.setIsExit(autoExit);
            vehicle.setIsExpired(autoExpired);
            vehicle.setIsOpen(autoOpen);
            vehicle.setIsSound(autoSound);
            vehicle.setIsShake(autoShake);
            vehicle.setIsShift(autoShift);
            vehicle.setParentId(parentId);
            vehicle.setIsSelected(selected);
            vehicle.setLevel(level);
            StatusHolder holder = new StatusHolder();
            // nodeType 1 marks these list entries as device nodes. depth is taken from the stored
            // Level column.
            holder.nodeType = 1;
            holder.vehicle = vehicle;
            holder.depth = vehicle.getLevel();
            // ParentId is stored as text and parsed back to an int here. The query only matched
            // text equal to String.valueOf(id), so the parsed value is id itself; for example, "7"
            // becomes 7.
            holder.parentId = Integer.valueOf(vehicle.getParentId());
            // Only the exact text "1" in IsSelected counts as active; a NULL value counts as not.
            holder.selected = "1".equals(vehicle.getIsSelected());
            list.add(holder);
        }
        cursor.close();
        return list;
    }

    /**
     * Writes the object as one whole row with replace(). With DeviceID as primary key, any
     * existing row with that id is deleted and the new one inserted. Columns whose getter returned
     * null are left out of the values, so in the replaced row they end up NULL rather than keeping
     * their old contents.
     */
    public void saveDevice(VehicleInfo info) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // DeviceID, Model, ShowDW and Level are put unconditionally; every other column is put
        // only when its getter returns non-null.
        values.put("DeviceID", info.getDeviceId());
        if (info.getCellPhone() != null) {
            values.put("CellPhone", info.getCellPhone());
        }
        if (info.getDeviceName() != null) {
            values.put("DeviceName", info.getDeviceName());
        }
        if (info.getSerialNumber() != null) {
            values.put("SerialNumber", info.getSerialNumber());
        }
        if (info.getCarNum() != null) {
            values.put("CarNum", info.getCarNum());
        }
        if (info.getCarNowStatus() != null) {
            values.put("CarNowStatus", info.getCarNowStatus());
        }
        if (info.getHireExpireDate() != null) {
            values.put("HireExpireDate", info.getHireExpireDate());
        }
        if (info.getModelName() != null) {
            values.put("ModelName", info.getModelName());
        }
        values.put("Model", info.getModel());
        values.put("ShowDW", info.getShowDw());
        if (info.getPhoneNum() != null) {
            values.put("PhoneNum", info.getPhoneNum());
        }
        if (info.getCarUserName() != null) {
            values.put("CarUserName", info.getCarUserName());
        }
        if (info.getIsSOS() != null) {
            values.put("IsSOS", info.getIsSOS());
        }
        if (info.getIsVibrate() != null) {
            values.put("IsVibrate", info.getIsVibrate());
        }
        if (info.getIsOffLine() != null) {
            values.put("IsOffLine", info.getIsOffLine());
        }
        if (info.getIsLowbat() != null) {
            values.put("IsLowbat", info.getIsLowbat());
        }
        if (info.getIsPowerOff() != null) {
            values.put("IsPowerOff", info.getIsPowerOff());
        }
        if (info.getIsEnter() != null) {
            values.put("IsEnter", info.getIsEnter());
        }
        if (info.getIsExit() != null) {
            values.put("IsExit", info.getIsExit());
        }
        if (info.getIsExpired() != null) {
            values.put("IsExpired", info.getIsExpired());
        }
        if (info.getIsOpen() != null) {
            values.put("IsOpen", info.getIsOpen());
        }
        if (info.getIsSound() != null) {
            values.put("IsSound", info.getIsSound());
        }
        if (info.getIsShake() != null) {
            values.put("IsShake", info.getIsShake());
        }
        if (info.getIsShift() != null) {
            values.put("IsShift", info.getIsShift());
        }
        if (info.getParentId() != null) {
            values.put("ParentId", info.getParentId());
        }
        if (info.getIsSelected() != null) {
            values.put("IsSelected", info.getIsSelected());
        }
        values.put("Level", info.getLevel());
        // The open check comes after the values are built, so a closed database only skips the
        // write itself.
        if (!db.isOpen()) {
            return;
        }
        db.replace("Devices", null, values);
    }

    /**
     * Unlike saveDevice, update changes only the columns present in values and leaves the rest of
     * the row as it was. If no row has this DeviceID, nothing changes.
     */
    public void updateDevice(int id, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (!db.isOpen()) {
            return;
        }
        db.update("Devices", values, "DeviceID = ?", new String[]{String.valueOf(id)});
    }

}

/*
 * Opens one SQLite database that the data-access classes share, and defines its three tables:
 * Devices, Users and Locations, each keyed by an integer primary key. getInstance builds the
 * helper on its first call and hands the same object back on later calls. SQLiteOpenHelper then
 * runs onCreate when the file is first opened, and onUpgrade when the schema version stored in the
 * file is below 2.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Shared helper, built on the first getInstance call; later calls return it unchanged,
     * whatever context they pass.
     */
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        // Schema version 2: a new database gets ShowDW straight from onCreate, while a file still
        // at version 1 gets it through onUpgrade instead.
        super(context, defaultDatabaseName(), null, 2);
    }

    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The helper stores the application context rather than the caller's, so this
            // long-lived shared object does not keep an Activity or other short-lived context
            // alive.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // DeviceID INTEGER PRIMARY KEY makes the id the table's rowid. A replace() with an
        // existing DeviceID therefore overwrites that row instead of adding a second one.
        db.execSQL("CREATE TABLE Devices "
                + "(CellPhone TEXT, "
                + "DeviceName TEXT, "
                + "SerialNumber TEXT, "
                + "CarNum TEXT, "
                + "CarNowStatus TEXT, "
                + "HireExpireDate TEXT, "
                + "ModelName TEXT, "
                + "Model INTEGER, "
                + "ShowDW INTEGER, "
                + "PhoneNum TEXT, "
                + "CarUserName TEXT, "
                + "IsSOS TEXT, "
                + "IsVibrate TEXT, "
                + "IsOffLine TEXT, "
                + "IsLowbat TEXT, "
                + "IsPowerOff TEXT, "
                + "IsEnter TEXT, "
                + "IsExit TEXT, "
                + "IsExpired TEXT, "
                + "IsOpen TEXT, "
                + "IsSound TEXT, "
                + "IsShake TEXT, "
                + "IsShift TEXT, "
                + "ParentId TEXT, "
                + "IsSelected TEXT, "
                + "Level INTEGER, "
                + "DeviceID INTEGER PRIMARY KEY);");
        db.execSQL("CREATE TABLE Users "
                + "(UserName TEXT, "
                + "LoginName TEXT, "
                + "HeadImg TEXT, "
                + "FirstName TEXT, "
                + "CellPhone TEXT, "
                + "PrimaryEmail TEXT, "
                + "Address TEXT, "
                + "IsSOS TEXT, "
                + "IsVibrate TEXT, "
                + "IsOffLine TEXT, "
                + "IsLowbat TEXT, "
                + "IsPowerOff TEXT, "
                + "IsEnter TEXT, "
                + "IsExit TEXT, "
                + "IsExpired TEXT, "
                + "IsOpen TEXT, "
                + "IsSound TEXT, "
                + "IsShake TEXT, "
                + "IsShift TEXT, "
                + "ParentID TEXT, "
                + "IsSelected TEXT, "
                + "Level INTEGER, "
                + "UserID INTEGER PRIMARY KEY);");
        db.execSQL("CREATE TABLE Locations "
                + "(DeviceName TEXT, "
                + "DeviceUtcDate TEXT, "
                + "Latitude DOUBLE, "
                + "Longitude DOUBLE, "
                + "OLatitude DOUBLE, "
                + "OLongitude DOUBLE, "
                + "Course TEXT, "
                + "Speed TEXT, "
                + "CarNowStatus TEXT, "
                + "Status TEXT, "
                + "CarStopTime TEXT, "
                + "DeviceID INTEGER PRIMARY KEY);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 databases lack the ShowDW column
        if (oldVersion == 1) {
            // Only the step from version 1 is handled. The file gains ShowDW and keeps all its
            // other columns and rows, and existing rows read NULL in the new column.
            db.execSQL("alter table Devices add column ShowDW integer");
        }
    }

    /**
     * Returns the default name of the database.
     * Always returns the same name.
     *
     * @return name of the database
     */
    private static String defaultDatabaseName() {
        return "acsh_demo.db";
    }

}

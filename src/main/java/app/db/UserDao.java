/*
 * Reads and writes rows of a Users SQLite table through a DatabaseHelper taken from the app
 * context, copying each row's columns onto UserProfile setters by column name. Lookups by UserID
 * return either a bare profile or a StatusHolder tree node, and getUsersByParentId returns the
 * nodes whose ParentID matches, ordered by UserName. A node gets depth from Level, parentId parsed
 * from the ParentID text, and selected from IsSelected. Writes go through replace in insertUser, a
 * caller-built column update in updateUserValues, or a profile-driven update in updateUser. Every
 * method first checks db.isOpen() and skips its query or write when it is false, returning the
 * empty or default result it started with.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.yw.model.StatusHolder;
import com.yw.model.UserProfile;
import com.yw.yuntrack.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no row state of its own; each method asks the helper for a database handle on each call
 * and works only on the Users table.
 */
public class UserDao {

    /**
     * Shared helper resolved once in the constructor and used by every method to open readable or
     * writable handles.
     */
    private DatabaseHelper dbHelper;

    public UserDao() {
        // App.getInstance() is dereferenced here, so the App instance and its context must already
        // exist when a UserDao is constructed.
        dbHelper = DatabaseHelper.getInstance(App.getInstance().getAppContext());
    }

    /**
     * Passing a null where clause to delete removes every row in Users; when the handle is not
     * open, nothing is deleted.
     */
    public void clearUsers() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.delete("Users", null, null);
        }
    }

    /**
     * Returns true when the query yields at least one row. For an empty result moveToFirst returns
     * false, so the method falls through and returns false.
     */
    public boolean hasUser(int uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            // The id is bound as a selection argument rather than concatenated into the SQL, so
            // uid 42 is sent as the string "42" and compared with UserID.
            String sql = "select * from Users where UserID = ?";
            Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(uid)});
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Returns a StatusHolder even when no row matches or the database is closed. In that case the
     * holder stays as constructed, and the UserProfile built here is never attached to it.
     */
    public StatusHolder getUserNode(int uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        UserProfile u = new UserProfile();
        StatusHolder holder = new StatusHolder();
        if (db.isOpen()) {
            String sql = "select * from Users where UserID = ?";
            Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(uid)});
            // Only the first matching row is read, so if several rows shared a UserID the rest
            // would be ignored.
            if (cursor != null && cursor.moveToFirst()) {
                // Columns are looked up by name through getColumnIndex, so the mapping does not
                // depend on the column order that select * returns.
                int userId = cursor.getInt(cursor.getColumnIndex("UserID"));
                String userName = cursor.getString(cursor.getColumnIndex("UserName"));
                String loginName = cursor.getString(cursor.getColumnIndex("LoginName"));
                String userAvatar = cursor.getString(cursor.getColumnIndex("HeadImg"));
                String firstName = cursor.getString(cursor.getColumnIndex("FirstName"));
                String phoneNumber = cursor.getString(cursor.getColumnIndex("CellPhone"));
                String primaryEmail = cursor.getString(cursor.getColumnIndex("PrimaryEmail"));
                String address = cursor.getString(cursor.getColumnIndex("Address"));
                // The Is* flag columns are read as strings and passed to the profile unchanged; no
                // conversion happens on this path.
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
                String parentId = cursor.getString(cursor.getColumnIndex("ParentID"));
                String selected = cursor.getString(cursor.getColumnIndex("IsSelected"));
                // Level is the only column besides UserID read as an int; holder.depth is later
                // taken from it.
                int level = cursor.getInt(cursor.getColumnIndex("Level"));
                u.setUserId(userId);
                u.setUserName(userName);
                u.setLoginName(loginName);
                u.setHeadImg(userAvatar);
                u.setFirstName(firstName);
                u.setCellPhone(phoneNumber);
                u.setPrimaryEmail(primaryEmail);
                u.setAddress(address);
                u.setIsSOS(autoSOS);
                u.setIsVibrate(autoVibrate);
                u.setIsOffLine(autoOffline);
                u.setIsLowbat(autoLowbat);
                u.setIsPowerOff(autoPowerOff);
                u.setIsEnter(autoEnter);
                u.setIsExit(autoExit);
                u.setIsExpired(autoExpired);
                u.setIsOpen(autoOpen);
                u.setIsSound(autoSound);
                u.setIsShake(autoShake);
                u.setIsShift(autoShift);
                u.setParentId(parentId);
                u.setIsSelected(selected);
                u.setLevel(level);
                // Every holder built from a Users row gets nodeType 0, both here and in
                // getUsersByParentId.
                holder.nodeType = 0;
                holder.user = u;
                // depth mirrors the Level column, read back via getLevel().
                holder.depth = u.getLevel();
                // ParentID is stored as text; parentId is set only when it is non-empty and otherwise
                // keeps the holder's default. A non-numeric value makes Integer.valueOf throw
                // NumberFormatException.
                if (!TextUtils.isEmpty(u.getParentId())) {
                    holder.parentId = Integer.valueOf(u.getParentId());
                }
                // IsSelected is stored as "1" for a selected user
                holder.selected = "1".equals(u.getIsSelected());
            }
            // The cursor is closed whether or not a row was found, releasing it before the holder
            // is returned.
            cursor.close();
        }
        return holder;
    }

    /**
     * Returns an empty list when no row has this ParentID or the database is not open. The pid is
     * bound as text, so pid 7 matches rows whose ParentID is "7". Each row gets its own
     * UserProfile and StatusHolder, so list entries share no objects.
     */
    public List<StatusHolder> getUsersByParentId(int pid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<StatusHolder> users = new ArrayList<>();
        if (db.isOpen()) {
            String sql = "select * from Users where ParentID = ? order by UserName";
            Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(pid)});
            // moveToNext starts before the first row, so the loop visits each row once, and an
            // empty result skips the loop entirely.
            while (cursor.moveToNext()) {
                int userId = cursor.getInt(cursor.getColumnIndex("UserID"));
                String userName = cursor.getString(cursor.getColumnIndex("UserName"));
                String loginName = cursor.getString(cursor.getColumnIndex("LoginName"));
                String userAvatar = cursor.getString(cursor.getColumnIndex("HeadImg"));
                String firstName = cursor.getString(cursor.getColumnIndex("FirstName"));
                String phoneNumber = cursor.getString(cursor.getColumnIndex("CellPhone"));
                String primaryEmail = cursor.getString(cursor.getColumnIndex("PrimaryEmail"));
                String address = cursor.getString(cursor.getColumnIndex("Address"));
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
                String parentId = cursor.getString(cursor.getColumnIndex("ParentID"));
                String selected = cursor.getString(cursor.getColumnIndex("IsSelected"));
                int level = cursor.getInt(cursor.getColumnIndex("Level"));
                // A fresh profile per iteration; reusing one instance would make every holder in
                // the list point at the last row's data.
                UserProfile u = new UserProfile();
                u.setUserId(userId);
                u.setUserName(userName);
                u.setLoginName(loginName);
                u.setHeadImg(userAvatar);
                u.setFirstName(firstName);
                u.setCellPhone(phoneNumber);
                u.setPrimaryEmail(primaryEmail);
                u.setAddress(address);
                u.setIsSOS(autoSOS);
                u.setIsVibrate(autoVibrate);
                u.setIsOffLine(autoOffline);
                u.setIsLowbat(autoLowbat);
                u.setIsPowerOff(autoPowerOff);
                u.setIsEnter(autoEnter);
                u.setIsExit(autoExit);
                u.setIsExpired(autoExpired);
                u.setIsOpen(autoOpen);
                u.setIsSound(autoSound);
                u.setIsShake(autoShake);
                u.setIsShift(autoShift);
                u.setParentId(parentId);
                u.setIsSelected(selected);
                u.setLevel(level);
                // The holder is filled exactly as getUserNode fills it, so callers get identical
                // nodes from either lookup.
                StatusHolder holder = new StatusHolder();
                holder.nodeType = 0;
                holder.user = u;
                holder.depth = u.getLevel();
                // With the query above, a row's ParentID text such as "7" parses back to 7, equal
                // to the pid argument. An empty ParentID leaves the holder's default.
                if (!TextUtils.isEmpty(u.getParentId())) {
                    holder.parentId = Integer.valueOf(u.getParentId());
                }
                holder.selected = "1".equals(u.getIsSelected());
                // Holders are appended in cursor order, so the list keeps the ORDER BY UserName
                // sequence.
                users.add(holder);
            }
            cursor.close();
        }

        return users;
    }

    /**
     * Returns a UserProfile on every path. When no row matches or the database is closed, it is a
     * new instance with none of the setters below called, so a missing user is not signalled by
     * null; hasUser tells the two cases apart.
     */
    public UserProfile getUser(int uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        UserProfile u = new UserProfile();
        if (db.isOpen()) {
            String sql = "select * from Users where UserID = ?";
            Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(uid)});
            // As in getUserNode, only the first matching row is copied.
            if (cursor != null && cursor.moveToFirst()) {
                int userId = cursor.getInt(cursor.getColumnIndex("UserID"));
                String userName = cursor.getString(cursor.getColumnIndex("UserName"));
                String loginName = cursor.getString(cursor.getColumnIndex("LoginName"));
                String userAvatar = cursor.getString(cursor.getColumnIndex("HeadImg"));
                String firstName = cursor.getString(cursor.getColumnIndex("FirstName"));
                String phoneNumber = cursor.getString(cursor.getColumnIndex("CellPhone"));
                String primaryEmail = cursor.getString(cursor.getColumnIndex("PrimaryEmail"));
                String address = cursor.getString(cursor.getColumnIndex("Address"));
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
                String parentId = cursor.getString(cursor.getColumnIndex("ParentID"));
                String selected = cursor.getString(cursor.getColumnIndex("IsSelected"));
                int level = cursor.getInt(cursor.getColumnIndex("Level"));
                u.setUserId(userId);
                u.setUserName(userName);
                u.setLoginName(loginName);
                u.setHeadImg(userAvatar);
                u.setFirstName(firstName);
                u.setCellPhone(phoneNumber);
                u.setPrimaryEmail(primaryEmail);
                u.setAddress(address);
                u.setIsSOS(autoSOS);
                u.setIsVibrate(autoVibrate);
                u.setIsOffLine(autoOffline);
                u.setIsLowbat(autoLowbat);
                u.setIsPowerOff(autoPowerOff);
                u.setIsEnter(autoEnter);
                u.setIsExit(autoExit);
                u.setIsExpired(autoExpired);
                u.setIsOpen(autoOpen);
                u.setIsSound(autoSound);
                u.setIsShake(autoShake);
                u.setIsShift(autoShift);
                u.setParentId(parentId);
                u.setIsSelected(selected);
                u.setLevel(level);
            }
            // Closed after the optional read so the cursor is released before returning.
            cursor.close();
        }
        return u;
    }

    /**
     * Stores a profile using replace, so a row that conflicts on a unique column is deleted and a
     * new one inserted. Null fields are omitted and take the column defaults, not the previous
     * row's values. Level is always written from getLevel(), and LoginName comes from getLoginName().
     */
    public void insertUser(UserProfile u) {
        // The writable handle is obtained before the values are built. The isOpen check further
        // down decides whether the replace runs.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues value = new ContentValues();
        // UserID is put unconditionally, so the replace always targets the profile's own id.
        value.put("UserID", u.getUserId());
        if (u.getUserName() != null)
            value.put("UserName", u.getUserName());
        if (u.getLoginName() != null)
            value.put("LoginName", u.getLoginName());
        if (u.getHeadImg() != null)
            value.put("HeadImg", u.getHeadImg());
        if (u.getFirstName() != null)
            value.put("FirstName", u.getFirstName());
        if (u.getCellPhone() != null)
            value.put("CellPhone", u.getCellPhone());
        if (u.getPrimaryEmail() != null)
            value.put("PrimaryEmail", u.getPrimaryEmail());
        if (u.getAddress() != null)
            value.put("Address", u.getAddress());
        if (u.getIsSOS() != null)
            value.put("IsSOS", u.getIsSOS());
        if (u.getIsVibrate() != null)
            value.put("IsVibrate", u.getIsVibrate());
        if (u.getIsOffLine() != null)
            value.put("IsOffLine", u.getIsOffLine());
        if (u.getIsLowbat() != null)
            value.put("IsLowbat", u.getIsLowbat());
        if (u.getIsPowerOff() != null)
            value.put("IsPowerOff", u.getIsPowerOff());
        if (u.getIsEnter() != null)
            value.put("IsEnter", u.getIsEnter());
        if (u.getIsExit() != null)
            value.put("IsExit", u.getIsExit());
        if (u.getIsExpired() != null)
            value.put("IsExpired", u.getIsExpired());
        if (u.getIsOpen() != null)
            value.put("IsOpen", u.getIsOpen());
        if (u.getIsSound() != null)
            value.put("IsSound", u.getIsSound());
        if (u.getIsShake() != null)
            value.put("IsShake", u.getIsShake());
        if (u.getIsShift() != null)
            value.put("IsShift", u.getIsShift());
        // ParentID is stored as the profile's text. getUserNode and getUsersByParentId later parse
        // it with Integer.valueOf into holder.parentId.
        if (u.getParentId() != null)
            value.put("ParentID", u.getParentId());
        if (u.getIsSelected() != null)
            value.put("IsSelected", u.getIsSelected());
        value.put("Level", u.getLevel());
        // When the handle is not open, the prepared values are discarded and nothing is written.
        if (db.isOpen()) {
            db.replace("Users", null, value);
        }
    }

    /**
     * Writes only the columns present in values, for the row whose UserID equals uid; keys must be
     * Users column names. Affects no row if uid is absent, and does nothing if the database is not
     * open.
     */
    public void updateUserValues(int uid, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            // Android's update throws IllegalArgumentException for an empty ContentValues, so
            // callers must pass at least one column. The uid is bound as text, for example 42 as
            // "42".
            db.update("Users", values, "UserID = ?", new String[] {String.valueOf(uid)});
        }
    }

    /**
     * Null fields are left out of the update, so those columns keep their stored values instead of
     * being cleared. UserID is always written from getUserId(), so a profile whose userId differs
     * from uid moves the row to a new UserID.
     */
    public void updateUser(int uid, UserProfile u) {
        // The row to change is chosen by the uid argument, not by the profile's own id.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues value = new ContentValues();
        // Put unconditionally, which is what lets this update rewrite the matched row's UserID to
        // the profile's value.
        value.put("UserID", u.getUserId());
        if (u.getUserName() != null)
            value.put("UserName", u.getUserName());
        if (u.getLoginName() != null)
            value.put("LoginName", u.getLoginName());
        if (u.getHeadImg() != null)
            value.put("HeadImg", u.getHeadImg());
        if (u.getFirstName() != null)
            value.put("FirstName", u.getFirstName());
        if (u.getCellPhone() != null)
            value.put("CellPhone", u.getCellPhone());
        if (u.getPrimaryEmail() != null)
            value.put("PrimaryEmail", u.getPrimaryEmail());
        if (u.getAddress() != null)
            value.put("Address", u.getAddress());
        if (u.getIsSOS() != null)
            value.put("IsSOS", u.getIsSOS());
        if (u.getIsVibrate() != null)
            value.put("IsVibrate", u.getIsVibrate());
        if (u.getIsOffLine() != null)
            value.put("IsOffLine", u.getIsOffLine());
        if (u.getIsLowbat() != null)
            value.put("IsLowbat", u.getIsLowbat());
        if (u.getIsPowerOff() != null)
            value.put("IsPowerOff", u.getIsPowerOff());
        if (u.getIsEnter() != null)
            value.put("IsEnter", u.getIsEnter());
        if (u.getIsExit() != null)
            value.put("IsExit", u.getIsExit());
        if (u.getIsExpired() != null)
            value.put("IsExpired", u.getIsExpired());
        if (u.getIsOpen() != null)
            value.put("IsOpen", u.getIsOpen());
        if (u.getIsSound() != null)
            value.put("IsSound", u.getIsSound());
        if (u.getIsShake() != null)
            value.put("IsShake", u.getIsShake());
        if (u.getIsShift() != null)
            value.put("IsShift", u.getIsShift());
        if (u.getParentId() != null)
            value.put("ParentID", u.getParentId());
        if (u.getIsSelected() != null)
            value.put("IsSelected", u.getIsSelected());
        // Level is written unconditionally, unlike the string fields above, so every update
        // overwrites the stored Level with the profile's value.
        value.put("Level", u.getLevel());
        if (db.isOpen()) {
            // The where clause binds uid, so a profile carrying a different userId still updates
            // the row found under uid. No row changes when uid is absent.
            db.update("Users", value, "UserID = ?", new String[] {String.valueOf(uid)});
        }
    }
}

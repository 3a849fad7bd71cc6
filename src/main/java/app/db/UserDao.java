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

public class UserDao {

    private DatabaseHelper dbHelper;

    /**
     * Uses the shared DatabaseHelper built on the application context, so all DAO instances work
     * on the same database.
     */
    public UserDao() {
        dbHelper = DatabaseHelper.getInstance(App.getInstance().getAppContext());
    }

    /**
     * Removes every row from Users; nothing happens if the database is not open.
     */
    public void clearUsers() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.delete("Users", null, null);
        }
    }

    /**
     * True only when the database is open and at least one row has this UserID.
     */
    public boolean hasUser(int uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            String sql = "select * from Users where UserID = ?";
            Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(uid)});
            // The cursor is closed on both paths so a lookup never leaves it open.
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Builds a StatusHolder for one user. If the database is not open or no row matches uid, an
     * empty holder is returned with an empty profile and no fields set here, so callers cannot
     * tell a missing user from a blank one by null.
     */
    public StatusHolder getUserNode(int uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        UserProfile u = new UserProfile();
        StatusHolder holder = new StatusHolder();
        if (db.isOpen()) {
            String sql = "select * from Users where UserID = ?";
            Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(uid)});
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
                // Profile setters are filled from columns in a fixed pairing that insertUser and
                // updateUser read back the same way; change both sides together or round trips
                // will scramble columns. For example, UserID goes into level and Level goes into
                // age.
                u.setLevel(userId);
                u.setOwnerName(userName);
                u.setLoginName(loginName);
                u.setBirthplace(userAvatar);
                u.setGender(firstName);
                u.setNickname(phoneNumber);
                u.setAvatar(primaryEmail);
                u.setEmail(address);
                u.setMobile(autoSOS);
                u.setProvince(autoVibrate);
                u.setCity(autoOffline);
                u.setDistrict(autoLowbat);
                u.setStreet(autoPowerOff);
                u.setPostcode(autoEnter);
                u.setCountry(autoExit);
                u.setLanguage(autoExpired);
                u.setTimezone(autoOpen);
                u.setSignature(autoSound);
                u.setIntro(autoShake);
                u.setHobby(autoShift);
                u.setJob(parentId);
                u.setSchool(selected);
                u.setAge(level);
                holder.priority = 0;
                holder.trip = u;
                // count mirrors the Level column, read back via getAge().
                holder.count = u.getAge();
                // ParentID is stored as text; index is set only when it is non-empty and otherwise
                // keeps the holder's default. A non-numeric value makes Integer.valueOf throw
                // NumberFormatException.
                if (!TextUtils.isEmpty(u.getJob())) {
                    holder.index = Integer.valueOf(u.getJob());
                }
                // IsSelected is stored as "1" for a selected user
                holder.active = "1".equals(u.getSchool());
            }
            cursor.close();
        }
        return holder;
    }

    /**
     * Returns the children of pid sorted by UserName, each wrapped like getUserNode does. An
     * unknown pid or a closed database gives an empty list, never null.
     */
    public List<StatusHolder> getUsersByParentId(int pid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<StatusHolder> users = new ArrayList<>();
        if (db.isOpen()) {
            // The pid is passed as a bound argument and compared against ParentID as text.
            String sql = "select * from Users where ParentID = ? order by UserName";
            Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(pid)});
            // moveToNext starts before the first row, so every matching row is visited, including
            // the first.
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
                UserProfile u = new UserProfile();
                u.setLevel(userId);
                u.setOwnerName(userName);
                u.setLoginName(loginName);
                u.setBirthplace(userAvatar);
                u.setGender(firstName);
                u.setNickname(phoneNumber);
                u.setAvatar(primaryEmail);
                u.setEmail(address);
                u.setMobile(autoSOS);
                u.setProvince(autoVibrate);
                u.setCity(autoOffline);
                u.setDistrict(autoLowbat);
                u.setStreet(autoPowerOff);
                u.setPostcode(autoEnter);
                u.setCountry(autoExit);
                u.setLanguage(autoExpired);
                u.setTimezone(autoOpen);
                u.setSignature(autoSound);
                u.setIntro(autoShake);
                u.setHobby(autoShift);
                u.setJob(parentId);
                u.setSchool(selected);
                u.setAge(level);
                StatusHolder holder = new StatusHolder();
                holder.priority = 0;
                holder.trip = u;
                holder.count = u.getAge();
                if (!TextUtils.isEmpty(u.getJob())) {
                    holder.index = Integer.valueOf(u.getJob());
                }
                // Same rule as in getUserNode: only the exact string "1" marks the user as
                // selected.
                holder.active = "1".equals(u.getSchool());
                users.add(holder);
            }
            cursor.close();
        }

        return users;
    }

    /**
     * Reads the first row matching uid into a profile. With no match or a closed database an empty
     * UserProfile is returned rather than null.
     */
    public UserProfile getUser(int uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        UserProfile u = new UserProfile();
        if (db.isOpen()) {
            String sql = "select * from Users where UserID = ?";
            Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(uid)});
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
                u.setLevel(userId);
                u.setOwnerName(userName);
                u.setLoginName(loginName);
                u.setBirthplace(userAvatar);
                u.setGender(firstName);
                u.setNickname(phoneNumber);
                u.setAvatar(primaryEmail);
                u.setEmail(address);
                u.setMobile(autoSOS);
                u.setProvince(autoVibrate);
                u.setCity(autoOffline);
                u.setDistrict(autoLowbat);
                u.setStreet(autoPowerOff);
                u.setPostcode(autoEnter);
                u.setCountry(autoExit);
                u.setLanguage(autoExpired);
                u.setTimezone(autoOpen);
                u.setSignature(autoSound);
                u.setIntro(autoShake);
                u.setHobby(autoShift);
                u.setJob(parentId);
                u.setSchool(selected);
                u.setAge(level);
            }
            cursor.close();
        }
        return u;
    }

    /**
     * Stores a profile using replace, so a row that conflicts on a unique column is deleted and a
     * new one inserted. Null fields are omitted and take the column defaults, not the previous
     * row's values. Level is always written from getAge(), and LoginName comes from getLoginName().
     */
    public void insertUser(UserProfile u) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put("UserID", u.getLevel());
        if (u.getOwnerName() != null)
            value.put("UserName", u.getOwnerName());
        if (u.getLoginName() != null)
            value.put("LoginName", u.getLoginName());
        if (u.getBirthplace() != null)
            value.put("HeadImg", u.getBirthplace());
        if (u.getGender() != null)
            value.put("FirstName", u.getGender());
        if (u.getNickname() != null)
            value.put("CellPhone", u.getNickname());
        if (u.getAvatar() != null)
            value.put("PrimaryEmail", u.getAvatar());
        if (u.getEmail() != null)
            value.put("Address", u.getEmail());
        if (u.getMobile() != null)
            value.put("IsSOS", u.getMobile());
        if (u.getProvince() != null)
            value.put("IsVibrate", u.getProvince());
        if (u.getCity() != null)
            value.put("IsOffLine", u.getCity());
        if (u.getDistrict() != null)
            value.put("IsLowbat", u.getDistrict());
        if (u.getStreet() != null)
            value.put("IsPowerOff", u.getStreet());
        if (u.getPostcode() != null)
            value.put("IsEnter", u.getPostcode());
        if (u.getCountry() != null)
            value.put("IsExit", u.getCountry());
        if (u.getLanguage() != null)
            value.put("IsExpired", u.getLanguage());
        if (u.getTimezone() != null)
            value.put("IsOpen", u.getTimezone());
        if (u.getSignature() != null)
            value.put("IsSound", u.getSignature());
        if (u.getIntro() != null)
            value.put("IsShake", u.getIntro());
        if (u.getHobby() != null)
            value.put("IsShift", u.getHobby());
        if (u.getJob() != null)
            value.put("ParentID", u.getJob());
        if (u.getSchool() != null)
            value.put("IsSelected", u.getSchool());
        value.put("Level", u.getAge());
        if (db.isOpen()) {
            // The values are built before the open check, but nothing is written when the database
            // is not open.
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
            db.update("Users", values, "UserID = ?", new String[] {String.valueOf(uid)});
        }
    }

    /**
     * Null fields are left out of the update, so those columns keep their stored values instead of
     * being cleared. UserID is always written from getLevel(), so a profile whose level differs
     * from uid moves the row to a new UserID.
     */
    public void updateUser(int uid, UserProfile u) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put("UserID", u.getLevel());
        if (u.getOwnerName() != null)
            value.put("UserName", u.getOwnerName());
        if (u.getLoginName() != null)
            value.put("LoginName", u.getLoginName());
        if (u.getBirthplace() != null)
            value.put("HeadImg", u.getBirthplace());
        if (u.getGender() != null)
            value.put("FirstName", u.getGender());
        if (u.getNickname() != null)
            value.put("CellPhone", u.getNickname());
        if (u.getAvatar() != null)
            value.put("PrimaryEmail", u.getAvatar());
        if (u.getEmail() != null)
            value.put("Address", u.getEmail());
        if (u.getMobile() != null)
            value.put("IsSOS", u.getMobile());
        if (u.getProvince() != null)
            value.put("IsVibrate", u.getProvince());
        if (u.getCity() != null)
            value.put("IsOffLine", u.getCity());
        if (u.getDistrict() != null)
            value.put("IsLowbat", u.getDistrict());
        if (u.getStreet() != null)
            value.put("IsPowerOff", u.getStreet());
        if (u.getPostcode() != null)
            value.put("IsEnter", u.getPostcode());
        if (u.getCountry() != null)
            value.put("IsExit", u.getCountry());
        if (u.getLanguage() != null)
            value.put("IsExpired", u.getLanguage());
        if (u.getTimezone() != null)
            value.put("IsOpen", u.getTimezone());
        if (u.getSignature() != null)
            value.put("IsSound", u.getSignature());
        if (u.getIntro() != null)
            value.put("IsShake", u.getIntro());
        if (u.getHobby() != null)
            value.put("IsShift", u.getHobby());
        if (u.getJob() != null)
            value.put("ParentID", u.getJob());
        if (u.getSchool() != null)
            value.put("IsSelected", u.getSchool());
        value.put("Level", u.getAge());
        if (db.isOpen()) {
            // uid picks the row to change; the UserID value inside the ContentValues is what the
            // row ends up with.
            db.update("Users", value, "UserID = ?", new String[] {String.valueOf(uid)});
        }
    }
}

/*
 * Wraps the private "config" shared preferences, opened through the application context, behind
 * one lazily created shared instance. Typed getters return an empty string, 0 or false for missing
 * keys. Some methods build the key: the ById methods append "ID" plus the id, the WithSuffix
 * methods append the suffix, and the ForLoginMode methods also insert the stored "LoginMode" int,
 * so those values are kept separately per login mode. Every write commits synchronously.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.yw.yuntrack.App;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PrefsHelper {
    private static PrefsHelper instance;
    /**
     * Guards the lazy creation in getInstance, so concurrent first calls build only one instance.
     */
    private static Lock lock = new ReentrantLock();

    public static String wechatAppId = "WECHAT_APP_ID";

    private Context context;
    private SharedPreferences prefs;

    /**
     * Stays null if the package lookup below throws.
     */
    public String packageName;

    public PrefsHelper() {
        // Needs the application object to exist already, since the context comes from it.
        context = App.getInstance().getApplicationContext();
        prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        try {
            packageName = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static PrefsHelper getInstance() {
        lock.lock();
        if (instance == null) {
            instance = new PrefsHelper();
        }
        lock.unlock();
        return instance;
    }

    public String getString(String key){
        return prefs.getString(key,"");
    }

    public int getInt(String key) {
        return prefs.getInt(key,0);
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }


    public int getIntForLoginMode(String key, int id) {
        // Example: key "Alarm", a stored LoginMode of 2 and id 5 read the key
        // "AlarmLoginMode2ID5", which is 0 if it was never written.
        return prefs.getInt(key+"LoginMode"+getInt("LoginMode")+"ID"+id,0);
    }

    public String getPushId(){
    	return prefs.getString("PushId", "");
    }

    public String getStringWithSuffix(String key, String suffix) {
        return prefs.getString(key+suffix, "");
    }
    
    public String getStringById(String key, int id){
    	return prefs.getString(key+"ID"+id, "");
    }
    
    public void putBoolean(String key,boolean value) {
    	// commit() writes to disk before it returns, so it blocks the calling thread, unlike
    	// apply().
    	prefs.edit().putBoolean(key, value).commit();
    }
    
    public void putString(String key,String value) {
    	prefs.edit().putString(key, value).commit();
    }
    
    public void putInt(String key,int value) {
    	prefs.edit().putInt(key,value).commit();
    }
    
    public void putIntForLoginMode(String key, int id, int value) {
    	// LoginMode is read at write time. After LoginMode changes, reads use a different key and
    	// do not see this value until the mode is switched back.
    	prefs.edit().putInt(key+"LoginMode"+getInt("LoginMode")+"ID"+id, value).commit();
    }
    
    public void putStringById(String key, int id, String value){
    	prefs.edit().putString(key+"ID"+id, value).commit();
    }

    public void putStringWithSuffix(String key, String suffix, String value) {
        prefs.edit().putString(key+suffix, value).commit();
    }

    public boolean isXgEnabled(){
        return prefs.getBoolean("XG", false);
    }

    public void setXgEnabled(boolean enabled){
        prefs.edit().putBoolean("XG", enabled).commit();
    }
}

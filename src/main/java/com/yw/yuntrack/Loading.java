/*
 * Decides where the app goes after launch. With automatic login off, it waits briefly and opens
 * LoginMode. With it on, it sends GetDeviceInfo (login modes other than 2) or GetUserInfo (mode
 * 2), together with GetDeviceSetFormat, and starts a countdown that shows a toast if no reply
 * cancels it first. Each WebRequest reports back to onResponse, which uses the request id to parse
 * the JSON, write PrefsHelper keys and the UserDao and DeviceDao tables, and open MainDevice,
 * MainUser or LoginMode. A successful GetUserInfo chains into GetDeviceList, and onNetworkChanged
 * reissues the requests when a connection returns and automatic login is on.
 */
package com.yw.yuntrack;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import app.db.DeviceDao;
import app.db.UserDao;
import app.utils.FinishTimer;
import app.utils.NetworkUtils;
import app.utils.NotificationHelper;
import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.yw.model.UserProfile;
import com.yw.model.VehicleInfo;
import com.yw.views.ToastUtil;
import com.yw.yuntrack.broadcastreceiver.NetBroadcastReceiver;
import com.yw.yuntrack.service.MService;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Loading extends BaseActivity implements WebRequest.ResponseListener,
        NetBroadcastReceiver.NetChangeListener {

    /**
     * Request ids handed to WebRequest and given back to onResponse as its id argument, which
     * compares them to pick the parser; they must stay distinct within this activity.
     */
    private final int requestTypeDeviceInfo = 1;
    private final int requestTypeUserInfo = 2;
    private final int requestTypeDeviceList = 3;
    private final int requestTypeDeviceSetFormat = 4;

    /**
     * Built in initCountdown, started when the automatic-login requests go out, and cancelled by
     * the replies that end the flow; if it runs out first, its listener shows a toast.
     */
    private FinishTimer countdownTimer;
    /**
     * Same object as this, assigned in onCreate; the request methods pass it to WebRequest as
     * context and listener, so they must only run after onCreate has set it.
     */
    private Loading activity;
    private UserDao userStore;
    private DeviceDao deviceStore;

    /**
     * Any message finishes this screen and opens LoginMode with the push-up animation; the
     * message's what value is never read.
     */
    public Handler redirectHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Intent login = new Intent();
            login.setClass(Loading.this, LoginMode.class);
            Loading.this.finish();
            Loading.this.startActivity(login);
            Loading.this.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
        }
    };
    /**
     * Posted with a 1500 delay from onCreate when automatic login is off, and only forwards a
     * message to redirectHandler; onDestroy removes it so a pending redirect does not fire after
     * the activity is gone.
     */
    Runnable redirectRunnable = new Runnable() {
        @Override
        public void run() {
            Message message = Message.obtain();
            message.what = 0;
            Loading.this.redirectHandler.sendMessage(message);
        }
    };

    /**
     * The reply arrives in onResponse under requestTypeDeviceInfo. In mode 2 deviceId is sent as
     * the integer 1, otherwise as the string "0"; within this activity it is only called for modes
     * other than 2, so "0" is what goes out.
     */
    private void requestDeviceInfo() {
        WebRequest webRequest = new WebRequest(activity, requestTypeDeviceInfo,
                false, "GetDeviceInfo");
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
        parameters.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
        if (PrefsHelper.getInstance().getInt("LoginMode") == 2) {
            parameters.put("deviceId", 1);
        } else {
            parameters.put("deviceId", "0");
        }
        parameters.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
        webRequest.setResponseListener(activity);
        webRequest.execute(parameters);
    }

    /**
     * Asks for the selected user's devices and sub-users, sending the SelectDevices list stored
     * for SelectUserID; after execute is called, SelectDeviceID is brought in line with that same
     * list.
     */
    private void requestDeviceList() {
        WebRequest webRequest = new WebRequest(activity, requestTypeDeviceList, false, "GetDeviceList");
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
        parameters.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
        parameters.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
        parameters.put("userId", PrefsHelper.getInstance().getInt("SelectUserID"));
        parameters.put("devices", PrefsHelper.getInstance().getStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID")));
        webRequest.setResponseListener(activity);
        webRequest.execute(parameters);
        // Ensure selected device is valid
        String selectedDevicesList = PrefsHelper.getInstance().getStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID"));
        // SelectDevices is a comma-separated id list. If the current id matches none of ",id,",
        // ",id" or "id,", the last entry is chosen; for "3,7,9" with id 5, SelectDeviceID becomes
        // The checks match whole entries, so id 1 with list "11,2" is not present.
        if (!TextUtils.isEmpty(selectedDevicesList)) {
            if (selectedDevicesList.contains(",")) {
                if (!selectedDevicesList.contains("," + PrefsHelper.getInstance().getInt("SelectDeviceID") + ",")
                        && !selectedDevicesList.endsWith("," + PrefsHelper.getInstance().getInt("SelectDeviceID"))
                        && !selectedDevicesList.startsWith(PrefsHelper.getInstance().getInt("SelectDeviceID") + ",")) {
                    String[] devicesArray = selectedDevicesList.split(",");
                    PrefsHelper.getInstance().putInt("SelectDeviceID", Integer.valueOf(devicesArray[devicesArray.length - 1]));
                }
            } else {
                // A single-entry list becomes the selection directly: "7" gives SelectDeviceID 7;
                // a non-numeric entry makes Integer.valueOf throw NumberFormatException.
                PrefsHelper.getInstance().putInt("SelectDeviceID",Integer.valueOf(selectedDevicesList));
            }
        } else {
            // TextUtils.isEmpty is true for null as well as "", so both reset the selection to 0.
            PrefsHelper.getInstance().putInt("SelectDeviceID",0);
        }
    }

    /**
     * Sends the current locale string, for example "en_US", and uses the same locale in the keys
     * under which onResponse stores the reply; this reply never cancels the countdown or
     * navigates.
     */
    private void requestDeviceSetFormat() {
        WebRequest webRequest = new WebRequest(activity, requestTypeDeviceSetFormat,
                false, "GetDeviceSetFormat");
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
        parameters.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
        parameters.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
        parameters.put("language", Locale.getDefault().toString());
        webRequest.setResponseListener(this);
        webRequest.execute(parameters);
    }

    /**
     * Used for login mode 2; on success onResponse saves the profile and calls requestDeviceList,
     * so this path takes two round trips before it leaves this screen.
     */
    private void requestUserInfo() {
        WebRequest webRequest = new WebRequest(activity, requestTypeUserInfo, false, "GetUserInfo");
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
        parameters.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
        parameters.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
        webRequest.setResponseListener(activity);
        webRequest.execute(parameters);
    }

    // Countdown that shows a timeout or no-network toast when it finishes
    private void initCountdown() {
        // Must exist before onCreate or onNetworkChanged call start or cancel on it; onCreate
        // calls initCountdown before either can happen.
        countdownTimer = new FinishTimer(5000, 1000);
        countdownTimer.setOnFinishListener(new FinishTimer.FinishListener() {
            @Override
            public void onFinished() {
                Toast toast;
                // Any network type other than 3 counts as connected, so the toast reports a
                // timeout and is given a 5000 duration; type 3 gets network_unavailable with its
                // default duration.
                if (NetworkUtils.getNetworkType(activity) != 3) {
                    toast = ToastUtil.showResText(R.string.request_timeout);
                    toast.setDuration(5000);
                    toast.show();
                } else {
                    toast = ToastUtil.showResText(R.string.network_unavailable);
                    toast.show();
                }
            }
        });
    }

    // Apply theme on activity
    private void applyTheme() {
        // findViewById only finds the view after setContentView, which onCreate calls before
        // applyTheme.
        View view = findViewById(R.id.bg_splash);
        view.setBackgroundResource(App.getInstance().getStyleConfig().getLevelColorRes());
    }

    @Override
    public void onNetworkChanged() {
        // Called through NetBroadcastReceiver.listeners while this activity is registered. With a
        // connection and automatic login on, it repeats the requests from onCreate and restarts
        // the countdown. Without one, it cancels the countdown so no timeout toast follows the
        // no-network toast. With automatic login off and a connection, nothing happens.
        if (NetworkUtils.getNetworkType(this) != 3) {
            if (PrefsHelper.getInstance().getBoolean("LoginAuto")) {
                if (PrefsHelper.getInstance().getInt("LoginMode") != 2) {
                    requestDeviceInfo();
                } else {
                    requestUserInfo();
                }
                requestDeviceSetFormat();
                countdownTimer.start();
            }
        } else {
            ToastUtil.showResText(R.string.network_unavailable).show();
            countdownTimer.cancel();
        }
    }

    @Override
    public void onResponse(String url, int id, String response) {
        // One callback serves all four ids, and each branch needs an integer Code where 1 is
        // success. A JSONException, from malformed text or a missing required key, is only
        // printed: nothing navigates and, except where cancel already ran, the countdown runs on
        // to its toast.
        try {
            JSONObject result = new JSONObject(response);
            if (id == requestTypeDeviceInfo) {
                if (result.getInt("Code") == 1) { // Request OK
                    // SelectDeviceID takes the server's DeviceId, so More opens this device when
                    // it is started without a DeviceID extra.
                    PrefsHelper.getInstance().putInt("SelectDeviceID", result.getInt("DeviceId"));
                    // Save vehicle information
                    VehicleInfo vehicleInfo = new VehicleInfo();
                    vehicleInfo.setDeviceId(result.getInt("DeviceId"));
                    vehicleInfo.setCellPhone(result.getString("CellPhone"));
                    vehicleInfo.setDeviceName(result.getString("DeviceName"));
                    vehicleInfo.setSerialNumber(result.getString("SerialNumber"));
                    vehicleInfo.setCarNum(result.getString("CarNum"));
                    vehicleInfo.setHireExpireDate(result.getString("HireExpireDate"));
                    vehicleInfo.setModelName(result.getString("ModelName"));
                    vehicleInfo.setModel(result.getInt("Model"));
                    // Optional field
                    if (result.has("ShowDW")) {
                        vehicleInfo.setShowDw(result.getInt("ShowDW"));
                    }
                    vehicleInfo.setPhoneNum(result.getString("PhoneNum"));
                    vehicleInfo.setCarUserName(result.getString("CarUserName"));
                    vehicleInfo.setIsSOS(result.getString("IsSOS"));
                    vehicleInfo.setIsVibrate(result.getString("IsVibrate"));
                    vehicleInfo.setIsOffLine(result.getString("IsOffLine"));
                    vehicleInfo.setIsLowbat(result.getString("IsLowbat"));
                    vehicleInfo.setIsPowerOff(result.getString("IsPowerOff"));
                    vehicleInfo.setIsEnter(result.getString("IsEnter"));
                    vehicleInfo.setIsExit(result.getString("IsExit"));
                    vehicleInfo.setIsExpired(result.getString("IsExpired"));
                    vehicleInfo.setIsOpen(result.getString("IsOpen"));
                    vehicleInfo.setIsSound(result.getString("IsSound"));
                    vehicleInfo.setIsShake(result.getString("IsShake"));
                    // Save notification setting
                    PrefsHelper.getInstance().putBoolean("IsNoti", vehicleInfo.getIsOpen().equals("1"));
                    PrefsHelper.getInstance().putBoolean("IsNotiSound", vehicleInfo.getIsSound().equals("1"));
                    PrefsHelper.getInstance().putBoolean("IsNotiVibrate", vehicleInfo.getIsShake().equals("1"));

                    // Save to database
                    deviceStore.saveDevice(vehicleInfo);
                    App.getInstance().onLoggedIn();
                    Intent mainDevice = new Intent(activity, MainDevice.class);
                    // NEW_TASK lets the start happen from a context outside the current task.
                    mainDevice.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainDevice);
                    overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                    // finish after startActivity removes this splash from the back stack, so Back
                    // from MainDevice does not return here.
                    finish();
                } else { // No such device
                    // A Code other than 1 turns automatic login off so the next launch goes to
                    // LoginMode, and stops MService unless isXgEnabled is true.
                    ToastUtil.showResText(R.string.device_not_exist).show();
                    PrefsHelper.getInstance().putBoolean("LoginAuto", false);
                    if (!PrefsHelper.getInstance().isXgEnabled())
                        stopService(new Intent(activity, MService.class));
                    Intent loginIntent = new Intent(activity, LoginMode.class);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(loginIntent);
                    finish();
                }
                // Runs after both outcomes, so a device-info reply that parses ends the countdown;
                // a JSONException above skips it.
                countdownTimer.cancel();
            } else if (id == requestTypeUserInfo) {
                if (result.getInt("Code") == 1) { // Request OK
                    // Saved first because requestDeviceList and the user update in its reply both
                    // key on SelectUserID.
                    PrefsHelper.getInstance().putInt("SelectUserID", result.getInt("UserID"));
                    // Save user information
                    UserProfile userProfile = new UserProfile();
                    userProfile.setUserId(result.getInt("UserID"));
                    userProfile.setUserName(result.getString("UserName"));
                    userProfile.setLoginName(result.getString("LoginName"));
                    userProfile.setHeadImg(result.getString("HeadImg"));
                    userProfile.setFirstName(result.getString("FirstName"));
                    userProfile.setCellPhone(result.getString("CellPhone"));
                    userProfile.setPrimaryEmail(result.getString("PrimaryEmail"));
                    userProfile.setAddress(result.getString("Address1"));
                    userProfile.setIsSOS(result.getString("IsSOS"));
                    userProfile.setIsVibrate(result.getString("IsVibrate"));
                    userProfile.setIsOffLine(result.getString("IsOffLine"));
                    userProfile.setIsLowbat(result.getString("IsLowbat"));
                    userProfile.setIsPowerOff(result.getString("IsPowerOff"));
                    userProfile.setIsEnter(result.getString("IsEnter"));
                    userProfile.setIsExit(result.getString("IsExit"));
                    userProfile.setIsExpired(result.getString("IsExpired"));
                    userProfile.setIsOpen(result.getString("IsOpen"));
                    userProfile.setIsSound(result.getString("IsSound"));
                    userProfile.setIsShake(result.getString("IsShake"));
                    // Save notification setting
                    PrefsHelper.getInstance().putBoolean("IsNoti", userProfile.getIsOpen().equals("1"));
                    PrefsHelper.getInstance().putBoolean("IsNotiSound", userProfile.getIsSound().equals("1"));
                    PrefsHelper.getInstance().putBoolean("IsNotiVibrate", userProfile.getIsShake().equals("1"));

                    // Save to database
                    userStore.clearUsers();
                    userStore.insertUser(userProfile);
                    // The countdown is not cancelled here; it keeps running until the
                    // GetDeviceList reply arrives.
                    requestDeviceList();
                } else {
                    ToastUtil.showResText(R.string.login_fail).show();
                    countdownTimer.cancel();
                    PrefsHelper.getInstance().putBoolean("LoginAuto", false);
                    if (!PrefsHelper.getInstance().isXgEnabled())
                        stopService(new Intent(activity, MService.class));
                    Intent loginIntent = new Intent(activity, LoginMode.class);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(loginIntent);
                    finish();
                }
            } else if (id == requestTypeDeviceList) {
                if (result.getInt("Code") == 1) { // Request OK
                    // Devices are cleared for every DeviceCode; only 1 reads DeviceList, 2 shows
                    // no_system, and any other value leaves the device table empty.
                    int deviceCode = result.getInt("DeviceCode");
                    // Clear then save devices
                    deviceStore.clearDevices();
                    if (deviceCode == 1) {
                        JSONArray devicesArray = result.getJSONArray("DeviceList");
                        for (int i = 0; i < devicesArray.length(); i++) {
                            JSONObject jsonObject = devicesArray.getJSONObject(i);
                            // Save vehicle information
                            VehicleInfo vehicleInfo = new VehicleInfo();
                            vehicleInfo.setDeviceId(jsonObject.getInt("DeviceId"));
                            vehicleInfo.setCellPhone(jsonObject.getString("CellPhone"));
                            vehicleInfo.setDeviceName(jsonObject.getString("DeviceName"));
                            vehicleInfo.setSerialNumber(jsonObject.getString("SerialNumber"));
                            vehicleInfo.setCarNowStatus(jsonObject.getString("CarNowStatus"));
                            // ShowDW, Model and ModelName are read only when present, so list
                            // entries without them leave those fields unset.
                            if (jsonObject.has("ShowDW"))
                                vehicleInfo.setShowDw(jsonObject.getInt("ShowDW"));
                            if (jsonObject.has("Model"))
                                vehicleInfo.setModel(jsonObject.getInt("Model"));
                            if (jsonObject.has("ModelName"))
                                vehicleInfo.setModelName(jsonObject.getString("ModelName"));
                            vehicleInfo.setParentId(jsonObject.getString("ParentId"));
                            vehicleInfo.setIsSelected(jsonObject.getString("IsSelected"));
                            vehicleInfo.setLevel(1);
                            // Save to database
                            deviceStore.saveDevice(vehicleInfo);
                        }
                    } else if (deviceCode == 2) {
                        ToastUtil.showResText(R.string.no_system).show();
                    }

                    // Save users
                    int userCode = result.getInt("UserCode");
                    if (userCode == 1) {
                        JSONArray usersArray = result.getJSONArray("UserList");
                        for (int i = 0; i < usersArray.length(); i++) {
                            JSONObject jsonObject = usersArray.getJSONObject(i);
                            // Save user information
                            UserProfile userProfile = new UserProfile();
                            userProfile.setUserId(jsonObject.getInt("UserID"));
                            userProfile.setUserName(jsonObject.getString("UserName"));
                            userProfile.setHeadImg(jsonObject.getString("HeadImg"));
                            userProfile.setParentId(jsonObject.getString("ParentID"));
                            userProfile.setIsSelected(jsonObject.getString("IsSelected"));
                            // The current user is updated in place, other users are inserted
                            if (userProfile.getUserId() != PrefsHelper.getInstance().getInt("SelectUserID")) {
                                userProfile.setLevel(1);
                                userStore.insertUser(userProfile);
                            } else {
                                userStore.updateUser(PrefsHelper.getInstance().getInt("SelectUserID"), userProfile);
                            }
                        }
                    } else if (userCode == 2) {
                        ToastUtil.showResText(R.string.no_system).show();
                    }

                    // Remove invalid selected devices from sharedpreference
                    String invalidDevices = result.getString("RemoveDevices");
                    if (!TextUtils.isEmpty(invalidDevices)) {
                        String selectedDevices = PrefsHelper.getInstance().getStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID"));
                        if (selectedDevices.contains(",")) {
                            if (invalidDevices.contains(",")) {
                                String[] invalidIds = invalidDevices.split(",");
                                for (String part : invalidIds) {
                                    if ((selectedDevices + ",").contains("," + part + ",")) {
                                        selectedDevices = selectedDevices.replaceAll("," + part + "(?=,|$)", "");
                                    } else {
                                        selectedDevices = selectedDevices.replaceAll("^" + part + ",", "");
                                    }
                                }
                            } else {
                                if ((selectedDevices + ",").contains("," + invalidDevices + ",")) {
                                    selectedDevices = selectedDevices.replaceAll("," + invalidDevices + "(?=,|$)", "");
                                } else {
                                    selectedDevices = selectedDevices.replaceAll("^" + invalidDevices + ",", "");
                                }
                            }
                        } else {
                            // A one-entry selection is emptied only when it equals RemoveDevices
                            // exactly.
                            if (selectedDevices.equals(invalidDevices)) {
                                selectedDevices = "";
                            }
                        }
                        // Written back whenever RemoveDevices is non-empty, even if nothing
                        // changed.
                        PrefsHelper.getInstance().putStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID"), selectedDevices);
                    }

                    // Leaves for MainUser when either code is 1 or 2; with both outside that, for
                    // example 0 and 0, the splash stays with a no_device_user toast and automatic
                    // login still on.
                    if (deviceCode == 1 || deviceCode == 2 || userCode == 1 || userCode == 2) {
                        App.getInstance().onLoggedIn();
                        Intent mainUser = new Intent(activity, MainUser.class);
                        startActivity(mainUser);
                        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                        finish();
                    } else {
                        ToastUtil.showResText(R.string.no_device_user).show();
                    }
                } else {
                    ToastUtil.showResText(R.string.no_device_user).show();
                    PrefsHelper.getInstance().putBoolean("LoginAuto", false);
                    if (!PrefsHelper.getInstance().isXgEnabled())
                        stopService(new Intent(activity, MService.class));
                    Intent loginIntent = new Intent(activity, LoginMode.class);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(loginIntent);
                    finish();
                }
                // Every GetDeviceList reply that parses ends the countdown, whichever branch ran.
                countdownTimer.cancel();
            } else if (id == requestTypeDeviceSetFormat) {
                if (result.getInt("Code") == 1) {
                    JSONArray formatArray = result.getJSONArray("list");
                    // Runs from the last entry to the first, so when two entries share a model,
                    // the earlier one is written last and wins. Model "5" under "en_US" gives the
                    // suffix "Model5Languageen_US", which More.hasDeviceSet looks up. A Code other
                    // than 1 stores nothing.
                    for (int i = formatArray.length() - 1; i >= 0; i--) {
                        JSONObject jsonDeviceSet = formatArray.getJSONObject(i);
                        PrefsHelper.getInstance().putStringWithSuffix("DeviceSet", "Model" + jsonDeviceSet.getString("model") + "Language" + Locale.getDefault().toString(), jsonDeviceSet.toString());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws; together with
        // the fullscreen flag it removes the title bar and status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_loading);

        NotificationHelper.createNotificationChannels(this);

        activity = this;
        userStore = new UserDao();
        deviceStore = new DeviceDao();

        initCountdown();
        if (PrefsHelper.getInstance().getBoolean("LoginAuto")) {
            if (PrefsHelper.getInstance().getInt("LoginMode") != 2) {
                requestDeviceInfo();
            } else {
                requestUserInfo();
            }
            requestDeviceSetFormat();
            PrefsHelper.getInstance().setXgEnabled(false);
            if (PrefsHelper.getInstance().isXgEnabled()) {
                ((App) getApplication()).initPush();
            }
            countdownTimer.start();
        } else {
            // Without automatic login nothing is requested, and the redirect to LoginMode fires
            // after a 1500 delay unless onDestroy removes it first.
            redirectHandler.postDelayed(redirectRunnable, 1500);
        }

        applyTheme();
        // Register listener
        NetBroadcastReceiver.listeners.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener list is static, so this removal is what stops network changes from reaching
        // a destroyed activity and keeps it from being held in memory.
        NetBroadcastReceiver.listeners.remove(this);
        redirectHandler.removeCallbacks(redirectRunnable);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the options menu stays empty.
        return true;
    }
}

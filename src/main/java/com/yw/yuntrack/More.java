/*
 * Shows the menu for one device. onCreate takes the id from the DeviceID extra, falling back to
 * SelectDeviceID, then shows or hides buttons by login mode, locale and the cached device record,
 * and sends GetDeviceInfo. When the reply arrives, onResponse saves the fresh record through
 * DeviceDao and decides again whether the command button is visible, using the DeviceSet format
 * that Loading cached per model and locale. Each button opens its screen with the same DeviceID.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import app.db.DeviceDao;
import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.yw.model.VehicleInfo;
import com.yw.views.ToastUtil;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class More extends BaseActivity implements View.OnClickListener, WebRequest.ResponseListener {

    /**
     * Request id passed to WebRequest and matched in onResponse; it is the only request this
     * screen sends.
     */
    private final int requestTypeDeviceInfo = 0;

    private Activity activity;
    /**
     * -1 when no DeviceID extra was given; onCreate replaces that with SelectDeviceID before any
     * use.
     */
    private int deviceId;

    // Apply theme on view
    private void applyMenuTheme() {
        // Background
        View view = findViewById(R.id.bg_more);
        view.setBackgroundResource(App.getInstance().getStyleConfig().getLevelBackgroundRes());
        // Title
        view = findViewById(R.id.title_main);
        view.setBackgroundResource(App.getInstance().getStyleConfig().getLevelTextRes());
    }

    /**
     * In login mode 2 the screen's deviceId is sent as an integer, and in other modes the string
     * "0" is sent; the reply comes to onResponse on this activity.
     */
    private void requestDeviceInfo() {
        WebRequest webRequest = new WebRequest(activity, requestTypeDeviceInfo,
                false, "GetDeviceInfo");
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
        parameters.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
        if (PrefsHelper.getInstance().getInt("LoginMode") == 2) {
            parameters.put("deviceId", deviceId);
        } else {
            parameters.put("deviceId", "0");
        }
        parameters.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
        webRequest.setResponseListener(this);
        webRequest.execute(parameters);
    }

    /**
     * True only when the cached DeviceSet entry for the device's model and the current locale has
     * a non-empty "set" array. A missing or unparseable entry counts as false. The model key comes
     * from getModelName.
     */
    private boolean hasDeviceSet(VehicleInfo device) {
        try {
            JSONObject jsonObject = new JSONObject(PrefsHelper.getInstance().getStringWithSuffix("DeviceSet", "Model" + device.getModelName() + "Language" + Locale.getDefault().toString()));
            JSONArray jsonArray = jsonObject.getJSONArray("set");
            return jsonArray.length() > 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onResponse(String method, int requestCode, String response) {
        try {
            JSONObject result = new JSONObject(response);
            if (requestCode == requestTypeDeviceInfo) {
                if (result.getInt("Code") == 1) { // Request OK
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
                    if (PrefsHelper.getInstance().getInt("LoginMode") != 2) {
                        PrefsHelper.getInstance().putBoolean("IsNoti", vehicleInfo.getIsOpen().equals("1"));
                        PrefsHelper.getInstance().putBoolean("IsNotiSound", vehicleInfo.getIsSound().equals("1"));
                        PrefsHelper.getInstance().putBoolean("IsNotiVibrate", vehicleInfo.getIsShake().equals("1"));
                    }

                    // Checked again with the freshly fetched ModelName, which can reverse the
                    // result from onCreate's check against the cached record.
                    if (hasDeviceSet(vehicleInfo)) {
                        findViewById(R.id.btn_commom_directive).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.btn_commom_directive).setVisibility(View.GONE);
                    }

                    // Save to database
                    DeviceDao cacheHelper = new DeviceDao();
                    // Saving the refreshed record means the next onCreate check reads current
                    // data.
                    cacheHelper.saveDevice(vehicleInfo);
                } else {
                    ToastUtil.showResText(R.string.device_not_exist).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed or incomplete JSON gets a get_info_failed toast, while a Code other than 1
            // gets device_not_exist.
            ToastUtil.showResText(R.string.get_info_failed).show();
        }
    }

    @Override
    public void onClick(View view) {
        // Every screen opened here gets the same DeviceID extra and a fade transition; btn_return
        // only closes this screen.
        switch (view.getId()) {
            case R.id.btn_return:
                finish();
                break;
            case R.id.btn_more_info:
                Intent infoIntent = new Intent(activity, DeviceInfo.class);
                infoIntent.putExtra("DeviceID", deviceId);
                startActivity(infoIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.btn_commom_directive:
                Intent cmdIntent = new Intent(activity, Command.class);
                cmdIntent.putExtra("DeviceID", deviceId);
                startActivity(cmdIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.btn_more_fence:
                Intent fenceIntent = new Intent(activity, Fence.class);
                fenceIntent.putExtra("DeviceID", deviceId);
                startActivity(fenceIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.btn_message:
                Intent messageIntent = new Intent(activity, MsgCenter.class);
                messageIntent.putExtra("DeviceID", deviceId);
                startActivity(messageIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.btn_instruction:
                Intent manualIntent = new Intent(activity, DeviceInstructions.class);
                manualIntent.putExtra("DeviceID", deviceId);
                startActivity(manualIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.btn_report:
                Intent reportIntent = new Intent(activity, Report.class);
                reportIntent.putExtra("DeviceID", deviceId);
                startActivity(reportIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.btn_pay:
                Intent payIntent = new Intent(activity, Pay.class);
                payIntent.putExtra("DeviceID", deviceId);
                startActivity(payIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        App.getInstance().addActivity(this);
        activity = this;

        //获取传过来的设备ID
        deviceId = getIntent().getIntExtra("DeviceID", -1);

        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_gift).setOnClickListener(this);
        findViewById(R.id.btn_more_info).setOnClickListener(this);
        findViewById(R.id.btn_commom_directive).setOnClickListener(this);
        findViewById(R.id.btn_more_fence).setOnClickListener(this);
        findViewById(R.id.btn_message).setOnClickListener(this);
        findViewById(R.id.btn_instruction).setOnClickListener(this);
        findViewById(R.id.btn_report).setOnClickListener(this);
        findViewById(R.id.btn_pay).setOnClickListener(this);

        // -1 is the getIntExtra default, so it means the extra was absent and the saved selection
        // is used instead.
        if (deviceId == -1) {
            deviceId = PrefsHelper.getInstance().getInt("SelectDeviceID");
        }
        // Sent only after deviceId is final, because login mode 2 puts that id in the request.
        requestDeviceInfo();
        applyMenuTheme();

        DeviceDao cacheHelper = new DeviceDao();
        // The cached record sets the command button's first state until the server reply replaces
        // it.
        VehicleInfo vehicleInfo = cacheHelper.getDevice(deviceId);

        if (hasDeviceSet(vehicleInfo)) {
            findViewById(R.id.btn_commom_directive).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btn_commom_directive).setVisibility(View.GONE);
        }

        // Messages and fences are shown only in login mode 2.
        if (PrefsHelper.getInstance().getInt("LoginMode") != 2) {
            findViewById(R.id.btn_message).setVisibility(View.GONE);
            findViewById(R.id.btn_more_fence).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_message).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_more_fence).setVisibility(View.VISIBLE);
        }

        // Needs IsPay and a locale string containing "zh" without lowercasing, unlike the check in
        // LoginMode; "zh_CN" qualifies, "en_US" does not.
        if (PrefsHelper.getInstance().getBoolean("IsPay") && Locale.getDefault().toString().contains("zh")) {
            findViewById(R.id.btn_pay).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btn_pay).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled on its down event by finishing, and returning true stops the default
        // handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}

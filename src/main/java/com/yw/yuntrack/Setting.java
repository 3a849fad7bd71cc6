/*
 * Settings screen that opens the account, alarm, password, style and about screens, checks for a
 * newer app build and logs the user out. onCreate starts a silent version check. Its reply,
 * handled in onResponse, stores the server's version code and download URL and toggles the
 * new-version badge. The Version button opens the update dialog at once when a newer build is
 * already known. Otherwise it repeats the check under a second request id, whose reply also opens
 * the update or up-to-date dialog. Logout clears login state and the app's activities, then
 * returns to Loading, notifying the server first when push is enabled.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.yw.views.BottomMessageDialog;
import com.yw.views.ConfirmDialog;
import com.yw.views.TipDialog;
import com.yw.yuntrack.service.MService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends BaseActivity implements View.OnClickListener, WebRequest.ResponseListener {
    private Activity activity;
    /**
     * Request ids that tell the silent check from onCreate (0) apart from the user-triggered one
     * (1); onResponse branches on them.
     */
    private final int autoCheckRequest;
    private final int userCheckRequest;
    /**
     * Server version code and download URL from the last successful check. appVersionCode stays 0
     * until then, so the Version button falls back to a fresh check.
     */
    private int appVersionCode;
    private String downloadUrl;
    ConfirmDialog updateDialog;
    TipDialog noticeDialog;

    BottomMessageDialog logoutDialog;
    public Setting() {
        autoCheckRequest = 0;
        userCheckRequest =1;
    }
    private void checkVersion(int requestId) {
        String webMethod = "CheckVersion";
        // The reply arrives in this activity's onResponse tagged with requestId; phoneType is
        // always sent as 1.
        WebRequest webRequest = new WebRequest(activity, requestId, false, webMethod);
        HashMap<String, Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
        parameterMap.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
        parameterMap.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
        parameterMap.put("phoneType", 1);
        webRequest.setResponseListener(this);
        webRequest.execute(parameterMap);
    }
    private void showLatestVersionDialog() {
        // Cancels any earlier notice so only one stays open; the title is centred after show().
        if(noticeDialog != null) { noticeDialog.cancel(); }
        noticeDialog = new TipDialog(activity, R.string.latest_version, false);
        noticeDialog.show();
        noticeDialog.titleView.setGravity(Gravity.CENTER);
    }

    private void showUpdateDialog() {
        // Cancels any earlier update dialog; OK opens downloadUrl with ACTION_VIEW, and the button
        // labels are set after show().
        if(updateDialog != null) { updateDialog.cancel(); }
        String title = getResources().getString(R.string.update);
        updateDialog = new ConfirmDialog(activity, title);
        updateDialog.setOnOKClickListener(new ConfirmDialog.OkListener() {
            @Override
            public void onOk() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                startActivity(intent);
            }
        });
        updateDialog.show();
        updateDialog.cancelButton.setText(R.string.Later);
        updateDialog.okButton.setText(R.string.Update);
    }
    private void applyTheme() {
        findViewById(R.id.AA_LinearLayout_Top).setBackgroundResource(App.getInstance().getStyleConfig().getLevelTextRes());
        findViewById(R.id.AA_LinearLayout_Bottom).setBackgroundResource(App.getInstance().getStyleConfig().getLevelDrawableRes());
    }
    private void showLogoutDialog() {
        if (logoutDialog != null) { logoutDialog.cancel(); }
        logoutDialog = new BottomMessageDialog(activity, R.string.logout);
        logoutDialog.show();
        logoutDialog.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutDialog.cancel();
                // Turning off LoginAuto stops automatic login. In LoginMode 2 the selected-device
                // list stored for the current user is also emptied.
                PrefsHelper.getInstance().putBoolean("LoginAuto", false);
                if (PrefsHelper.getInstance().getInt("LoginMode") == 2) {
                    PrefsHelper.getInstance().putStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID"), "");
                }
                // Closes the activities registered with App and clears its user list before
                // choosing the way back to Loading.
                App.getInstance().finishAllActivities();
                App.clearUserList();
                // Without push, MService is stopped and Loading opens at once. With push, an
                // ExitAndroid request carrying the push id is sent first and Loading opens from
                // its reply.
                if (!PrefsHelper.getInstance().isXgEnabled()) {
                    Intent stopServiceIntent = new Intent(activity, MService.class);
                    stopService(stopServiceIntent);
                    Intent loginIntent = new Intent(activity, Loading.class);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(loginIntent);
                } else {
                    String webMethod = "ExitAndroid";
                    WebRequest webRequest = new WebRequest(Setting.this, userCheckRequest, false, webMethod);
                    HashMap<String, Object> parameterMap = new HashMap<String, Object>();
                    parameterMap.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
                    parameterMap.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
                    parameterMap.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
                    parameterMap.put("appId", PrefsHelper.getInstance().getPushId());
                    // The reply goes to this listener rather than the activity's onResponse, even
                    // though it reuses userCheckRequest, and Loading opens whatever the reply
                    // contains.
                    webRequest.setResponseListener(new WebRequest.ResponseListener() {
                        @Override
                        public void onResponse(String requestName, int requestId, String jsonString) {
                            Intent loginIntent = new Intent(activity, Loading.class);
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(loginIntent);
                        }

                    });
                    webRequest.execute(parameterMap);
                }
            }
        });
    }
    @Override
    public void onResponse(String requestName, int requestId, String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            // Silent check: Code 1 with an empty AppVersion hides the badge. Otherwise the badge
            // shows only when the installed code is lower; installed 12 against server 14 shows
            // it, while 14 against 14 hides it.
            if (requestId == autoCheckRequest) {
                int result = json.getInt("Code");
                if (result == 1) {
                    if (TextUtils.isEmpty(json.getString("AppVersion"))) {
                        findViewById(R.id.SA_View_NewVersion).setVisibility(View.GONE);
                    } else {
                        appVersionCode = json.getInt("AppVersion");
                        downloadUrl = json.getString("DownloadUrl");
                        if (getVersionCode() < appVersionCode) {
                            findViewById(R.id.SA_View_NewVersion).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.SA_View_NewVersion).setVisibility(View.GONE);
                        }
                    }
                }
            } else if (requestId == userCheckRequest) {
                int result = json.getInt("Code");
                if (result == 1) {
                    if (TextUtils.isEmpty(json.getString("AppVersion"))) {
                        findViewById(R.id.SA_View_NewVersion).setVisibility(View.GONE);
                    } else {
                        appVersionCode = json.getInt("AppVersion");
                        downloadUrl = json.getString("DownloadUrl");
                        if (getVersionCode() < appVersionCode) {
                            findViewById(R.id.SA_View_NewVersion).setVisibility(View.VISIBLE);
                            showUpdateDialog();
                        } else {
                            findViewById(R.id.SA_View_NewVersion).setVisibility(View.GONE);
                            showLatestVersionDialog();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Reads this package's versionCode; any failure returns 0.
     */
    public int getVersionCode() {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.AA_Button_Left:
                finishWithAnimation(R.anim.activity_in, R.anim.activity_out);
                break;
            case R.id.SA_Button_User:
                Intent userInfoIntent = new Intent(activity, UserInfo.class);
                startActivity(userInfoIntent);
                overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                break;
            case R.id.SA_Button_Alarm:
                Intent alarmIntent = new Intent(activity, AlarmSetting.class);
                startActivity(alarmIntent);
                overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                break;
            // The Theme button opens ChangePwd.
            case R.id.SA_Button_Theme:
                Intent changePwdIntent = new Intent(activity, ChangePwd.class);
                startActivity(changePwdIntent);
                overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                break;
            case R.id.SA_Button_Style:
                Intent styleSwitchIntent = new Intent(activity, StyleSwitch.class);
                startActivity(styleSwitchIntent);
                overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                break;
            case R.id.SA_Button_Version:
                // A newer build already known from an earlier check goes straight to the update
                // dialog. Otherwise the check is repeated under userCheckRequest so its reply
                // shows a dialog.
                if (getVersionCode() < appVersionCode) {
                    showUpdateDialog();
                } else {
                    checkVersion(userCheckRequest);
                }
                break;
            case R.id.SA_Button_About:
                Intent intent = new Intent(activity, AppInstructions.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                break;

            case R.id.SA_Button_Exit:
                showLogoutDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        App.getInstance().addActivity(this);
        activity = this;
        findViewById(R.id.AA_Button_Left).setOnClickListener(this);
        findViewById(R.id.AA_Button_Right).setOnClickListener(this);
        findViewById(R.id.SA_Button_User).setOnClickListener(this);
        findViewById(R.id.SA_Button_More).setOnClickListener(this);
        findViewById(R.id.SA_Button_Alarm).setOnClickListener(this);
        findViewById(R.id.SA_Button_Theme).setOnClickListener(this);
        findViewById(R.id.SA_Button_Style).setOnClickListener(this);
        findViewById(R.id.SA_Button_Version).setOnClickListener(this);
        findViewById(R.id.SA_Button_About).setOnClickListener(this);
        findViewById(R.id.SA_Button_Exit).setOnClickListener(this);
        // The user-info entry is offered only in LoginMode 2.
        if (PrefsHelper.getInstance().getInt("LoginMode") != 2) {
            findViewById(R.id.SA_Button_User).setVisibility(View.GONE);
        }
        // Runs the silent check on every creation; its reply only updates the badge.
        checkVersion(autoCheckRequest);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.onKeyDown(keyCode, event);
        }
        // The back key closes with the same animation as the Left button.
        finishWithAnimation(R.anim.activity_in, R.anim.activity_out);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on each resume rather than in onCreate, so the current style config is read
        // again whenever the screen returns to the front, for example after StyleSwitch.
        applyTheme();
    }
}

/*
 * Checks that a name and password were typed, writes them with the chosen mode to shared
 * preferences, and opens Loading; the intent carries no extras, so those stored values are all
 * this screen passes on.
 */
package com.yw.yuntrack;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.utils.PrefsHelper;

import com.yw.views.ToastUtil;

/**
 * Takes the login name and password for the mode chosen in LoginMode ("loginMode" extra: 1 device,
 * 2 account, 3 plate), stores them with auto-login on, and hands over to Loading, which logs in.
 */
public class Login extends BaseActivity implements View.OnClickListener {

	private int loginMode;
	private EditText loginName;
	private EditText loginPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// Mode 1 (device) is the fallback when the screen is started without the extra.
		loginMode = getIntent().getIntExtra("loginMode", 1);
		loginName = (EditText) findViewById(R.id.login_name);
		loginPwd = (EditText) findViewById(R.id.login_pwd);
		// Prefills the name stored by the previous submit, so a returning user only retypes the
		// password.
		loginName.setText(PrefsHelper.getInstance().getString("LoginName"));
		findViewById(R.id.btn_login).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// The name is trimmed but the password is kept as typed, so spaces in a password count.
		String name = loginName.getText().toString().trim();
		String pwd = loginPwd.getText().toString();
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
			ToastUtil.showResText(R.string.login_empty).show();
			return;
		}
		PrefsHelper.getInstance().putInt("LoginMode", loginMode);
		PrefsHelper.getInstance().putString("LoginName", name);
		PrefsHelper.getInstance().putString("LoginUser", name);
		PrefsHelper.getInstance().putString("LoginPwd", pwd);
		PrefsHelper.getInstance().putBoolean("LoginAuto", true);
		Intent intent = new Intent(this, Loading.class);
		// CLEAR_TOP together with finish leaves Loading on top, with no way back to this form.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}

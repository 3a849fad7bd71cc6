/*
 * Password-change screen. The three trimmed fields are checked in turn for emptiness and for the
 * new and confirm values matching. A ChangePassword request with request code 0 then carries the
 * stored login name, password and mode along with the old and new passwords. When
 * PrefsHelper.isXgEnabled() is false, MService is stopped as the request goes out and started
 * again after the reply if IsNoti is set, whether the change succeeded or not. On success the new
 * password replaces the stored ones and the screen slides out; on failure it stays open.
 */
package com.yw.yuntrack;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.yw.views.ToastUtil;
import com.yw.yuntrack.service.MService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwd extends BaseActivity implements View.OnClickListener, WebRequest.ResponseListener {

	private final int defaultValue = 0;
	/**
	 * Set to this in onCreate; submitPasswordChange uses it for the request and for stopping the
	 * service.
	 */
	private ChangePwd context;
	private ImageView clearOldButton;
	private ImageView clearNewButton;
	private ImageView clearConfirmButton;
	private EditText oldPasswordInput;
	private EditText newPasswordInput;
	private EditText confirmPasswordInput;
		
	/**
	 * Checks stop at the first failure, each with its own toast: old empty, new empty, confirm
	 * empty, then mismatch. All values are trimmed first, so a field of only spaces counts as
	 * empty and " a " matches "a".
	 */
	private void submitPasswordChange() {

		String oldPassword = oldPasswordInput.getText().toString().trim();
		String newPassword = newPasswordInput.getText().toString().trim();
		String confirmPassword = confirmPasswordInput.getText().toString().trim();
		
		if (TextUtils.isEmpty(oldPassword)) {
			ToastUtil.showResText(R.string.oldPasswordEmpty).show();
			return;
		}
		
		if (TextUtils.isEmpty(newPassword)) {
			ToastUtil.showResText(R.string.newPasswordEmpty).show();
			return;
		}
		
		if (TextUtils.isEmpty(confirmPassword)) {
			ToastUtil.showResText(R.string.confirmPasswordEmpty).show();
			return;
		}
		
		if(!newPassword.equals(confirmPassword)) {
			ToastUtil.showResText(R.string.confirmPasswordFailure).show();
			return;
		}
		
		WebRequest webRequest = new WebRequest(context, 0, true, "ChangePassword");
		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
		// The stored LoginPwd and the typed oldPassword travel as separate parameters; nothing
		// here compares them.
		params.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
		params.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
		params.put("oldPassword", oldPassword);
		params.put("newPassword", newPassword);
		
		webRequest.setResponseListener(this);
		webRequest.execute(params);
		
		// The service is stopped only after execute has been called; onResponse restarts it under
		// the same isXgEnabled check.
		if(!PrefsHelper.getInstance().isXgEnabled()) {
			context.stopService(new Intent(context, MService.class));
		}
	}
	
	private void applyTheme() {
		findViewById(R.id.titleLayout)
		.setBackgroundResource(App.getInstance().getStyleConfig().getLevelTextRes());
		findViewById(R.id.layoutContent)
		.setBackgroundResource(App.getInstance().getStyleConfig().getLevelDrawableRes());
	}
	
	@Override
	public void onResponse(String method, int requestCode, String result) {
		try {
			JSONObject json = new JSONObject(result);
			if(requestCode==0)
			{
				// Code 1 is the only success value. Any other code, or a reply that is not valid
				// JSON, shows the failure toast and leaves the screen open.
				if (json.getInt("Code") == 1) {
					// The new password is read again from the field, not from the submitted value,
					// so it is whatever the field holds when the reply arrives.
					PrefsHelper.getInstance().putString("LoginPwd", newPasswordInput.getText().toString().trim());
					// LoginMode picks which remembered password to update: 1 uses IMEIRemPwd and
					// LoginIMEIPwd, 2 uses UserRemPwd and LoginUserPwd, and 3 uses CarPlateRemPwd
					// and LoginCarPlatePwd. Each is written only when its remember flag is set,
					// and any other mode updates LoginPwd alone.
					switch (PrefsHelper.getInstance().getInt("LoginMode")) {
					case 1:
						if(PrefsHelper.getInstance().getBoolean("IMEIRemPwd"))
							PrefsHelper.getInstance().putString("LoginIMEIPwd", newPasswordInput.getText().toString().trim());
						break;
					case 2:
						if(PrefsHelper.getInstance().getBoolean("UserRemPwd"))
							PrefsHelper.getInstance().putString("LoginUserPwd", newPasswordInput.getText().toString().trim());
						break;
					case 3:
						if(PrefsHelper.getInstance().getBoolean("CarPlateRemPwd"))
							PrefsHelper.getInstance().putString("LoginCarPlatePwd", newPasswordInput.getText().toString().trim());
						break;
					default:
						break;

					}
					ToastUtil.showResText(R.string.modifyPwdSuc).show();
					// The service comes back only when isXgEnabled is false and IsNoti is true:
					// the condition under which it was stopped, plus the notification setting.
					if(!PrefsHelper.getInstance().isXgEnabled()) {
						if (PrefsHelper.getInstance().getBoolean("IsNoti")) {
							startService(new Intent(this, MService.class));
						}
					}
					this.finishWithAnimation(R.anim.in_from_left, R.anim.out_to_right);
				} else {
					ToastUtil.showResText(R.string.failure).show();
					if(!PrefsHelper.getInstance().isXgEnabled()) {
						if (PrefsHelper.getInstance().getBoolean("IsNoti")) {
							startService(new Intent(this, MService.class));
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showResText(R.string.failure).show();
			if(!PrefsHelper.getInstance().isXgEnabled() && PrefsHelper.getInstance().getBoolean("IsNoti")) {
				startService(new Intent(this, MService.class));
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			this.finishWithAnimation(R.anim.in_from_left, R.anim.out_to_right);
			break;
		case R.id.btnDelete:
			submitPasswordChange();		
			break;
		case R.id.clearOldButton:
			// Clearing fires the field's TextWatcher, which hides the clear icon because the text
			// is now empty.
			oldPasswordInput.getText().clear();
			break;
		case R.id.clearNewButton:
			newPasswordInput.getText().clear();
			break;
		case R.id.clearConfirmButton:
			confirmPasswordInput.getText().clear();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView; calling it after content has been
		// added throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_pwd);
		context = this;	
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnDelete).setOnClickListener(this);
		
		clearOldButton = (ImageView) findViewById(R.id.clearOldButton);
		clearNewButton = (ImageView) findViewById(R.id.clearNewButton);
		clearConfirmButton = (ImageView) findViewById(R.id.clearConfirmButton);
		clearOldButton.setOnClickListener(this);
		clearNewButton.setOnClickListener(this);
		clearConfirmButton.setOnClickListener(this);
		
		oldPasswordInput = (EditText) findViewById(R.id.oldPasswordInput);
		newPasswordInput = (EditText) findViewById(R.id.newPasswordInput);
		confirmPasswordInput = (EditText) findViewById(R.id.confirmPasswordInput);

		oldPasswordInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit shows the icon at once. afterTextChanged runs after this for the same
				// edit and hides it again when only blanks remain, so typing a single space leaves
				// it hidden.
				clearOldButton.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(TextUtils.isEmpty(oldPasswordInput.getText().toString().trim()))
					clearOldButton.setVisibility(View.INVISIBLE);
			}
		});
		
		newPasswordInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				clearNewButton.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(TextUtils.isEmpty(newPasswordInput.getText().toString().trim()))
					clearNewButton.setVisibility(View.INVISIBLE);
			}
		});
		
		confirmPasswordInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				clearConfirmButton.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(TextUtils.isEmpty(confirmPasswordInput.getText().toString().trim()))
					clearConfirmButton.setVisibility(View.INVISIBLE);
			}
		});
				
		applyTheme();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			
			// Back uses the same slide-out animation as the back button and is consumed by
			// returning true.
			this.finishWithAnimation(R.anim.in_from_left, R.anim.out_to_right);

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
}

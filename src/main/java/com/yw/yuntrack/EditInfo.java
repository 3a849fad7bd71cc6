/*
 * Edits a single text field of either the selected device or the selected user and saves it first
 * to the server and then to the local database. The intent's Type picks the record (1 means
 * device) and its Title, a string resource id, picks the field. The same Title also sets the title
 * text, the value fillInput puts in the box, the request parameter that is replaced, and the
 * database column written after success. Saving always sends the whole record, with only the
 * chosen field replaced by the trimmed input. A response with Code 1 writes that one column
 * through the DAO and closes the screen. The back arrow and back key both ask for confirmation
 * before leaving.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.db.DeviceDao;
import app.db.UserDao;
import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.yw.model.UserProfile;
import com.yw.model.VehicleInfo;
import com.yw.views.BottomMessageDialog;
import com.yw.views.ToastUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EditInfo extends BaseActivity implements View.OnClickListener,
		WebRequest.ResponseListener {

	private EditText input;

	private Activity activity;
	private ImageView clearButton;
	private int editType;
	/**
	 * The trimmed field value at load time; a save with the same text closes the screen without
	 * contacting the server.
	 */
	private String originalText;

	private VehicleInfo device;
	private UserProfile user;

	/**
	 * The two request codes tell onResponse whether a device or a user update has answered.
	 */
	private final int deviceRequest = 0;
	private final int userRequest = 1;
	TextView title;
	BottomMessageDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.edit_info);
	    App.getInstance().addActivity(this);
		activity = this;
		// Type 1 edits the selected device, any other value the selected user
		editType = getIntent().getIntExtra("Type", 1);

		if (editType == 1) {
			// Only one of device and user is loaded, matching editType; every later branch reads
			// only the one that editType selects.
			device = new DeviceDao().getDevice(PrefsHelper.getInstance()
					.getInt("SelectDeviceID"));
		} else {
			user = new UserDao().getUser(PrefsHelper.getInstance().getInt("SelectUserID"));
		}

		findViewById(R.id.back_arrow).setOnClickListener(this);
		findViewById(R.id.right_icon).setOnClickListener(this);
        title=(TextView) findViewById(R.id.title);
        // Title is a string resource id, shown as the heading and compared against R.string values
        // to choose the field; it defaults to 0.
        title.setText(getIntent().getIntExtra("Title", 0));
		input = (EditText) findViewById(R.id.input);
		clearButton = (ImageView) findViewById(R.id.clear_input);
		clearButton.setOnClickListener(this);
		// Input_Type is passed to setInputType as given, defaulting to 0 when absent.
		input.setInputType(getIntent().getIntExtra("Input_Type", 0));
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit shows the clear button; afterTextChanged then hides it again when the
				// trimmed text is empty, so whitespace alone leaves it hidden.
				clearButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = input.getText().toString().trim();
				if (TextUtils.isEmpty(text)) {
					clearButton.setVisibility(View.INVISIBLE);
				}
			}
		});

		fillInput();
		applyTheme();
	}

	private void fillInput() {
		if (editType == 1) {
			// If Title matches none of the listed fields, the box stays empty and originalText
			// becomes "".
			if (getIntent().getIntExtra("Title", 0) == R.string.device_name) {
				input.setText(device.getDeviceName());
			} else if (getIntent().getIntExtra("Title", 0) == R.string.license_plate) {
				input.setText(device.getCarNum());
			} else if (getIntent().getIntExtra("Title", 0) == R.string.phone_number_unit) {
				input.setText(device.getCellPhone());
			} else if (getIntent().getIntExtra("Title", 0) == R.string.contact) {
				input.setText(device.getCarUserName());
			} else if (getIntent().getIntExtra("Title", 0) == R.string.sim) {
				input.setText(device.getPhoneNum());
			}
		} else {
			if (getIntent().getIntExtra("Title", 0) == R.string.user_name) {
				input.setText(user.getUserName());
			} else if (getIntent().getIntExtra("Title", 0) == R.string.contact) {
				input.setText(user.getFirstName());
			} else if (getIntent().getIntExtra("Title", 0) == R.string.ph_number) {
				input.setText(user.getCellPhone());
			} else if (getIntent().getIntExtra("Title", 0) == R.string.primary_email) {
				input.setText(user.getPrimaryEmail());
			} else if (getIntent().getIntExtra("Title", 0) == R.string.owner_address) {
				input.setText(user.getAddress());
			}
		}
		// Trimmed in the same way as the text in the save methods, so the two compare
		// consistently.
		originalText = input.getText().toString().trim();
	}

	private void applyTheme() {
		findViewById(R.id.title_bar).setBackgroundResource(App.getInstance().getStyleConfig().getLevelTextRes());
		findViewById(R.id.borderLine).setBackgroundResource(App.getInstance().getStyleConfig().getLevelDrawableRes());
	}

	@Override
	public void onResponse(String method, int requestCode, String responseText) {
		try {
			JSONObject response = new JSONObject(responseText);
			// The local database is changed only after the server replies with Code 1; any other
			// code leaves it untouched and shows a failure toast.
			if (requestCode == deviceRequest) {
				int resultCode = response.getInt("Code");
				if (resultCode == 1) {
					String updatedText = input.getText().toString().trim();
					ContentValues values = new ContentValues();
					// The Title value matches at most one of these checks, so at most one column
					// is written; contact maps to CarUserName for a device.
					if (getIntent().getIntExtra("Title", 0) == R.string.device_name) {
						values.put("DeviceName", updatedText);
					}
					if (getIntent().getIntExtra("Title", 0) == R.string.license_plate) {
						values.put("CarNum", updatedText);
					}
					if (getIntent().getIntExtra("Title", 0) == R.string.phone_number_unit) {
						values.put("CellPhone", updatedText);
					}
					if (getIntent().getIntExtra("Title", 0) == R.string.contact) {
						values.put("CarUserName", updatedText);
					}
					if (getIntent().getIntExtra("Title", 0) == R.string.sim) {
						values.put("PhoneNum", updatedText);
					}
					new DeviceDao().updateDevice(device.getDeviceId(), values);
					finishWithAnimation(R.anim.push_left_in, R.anim.push_left_out);
				} else {
					ToastUtil.showResText(R.string.failed).show();
				}
			} else if (requestCode == userRequest) {
				int resultCode = response.getInt("Code");
				if (resultCode == 1) {
					String updatedText = input.getText().toString().trim();
					ContentValues values = new ContentValues();
					// For a user, contact maps to FirstName, matching the contact parameter sent
					// by saveUserInfo.
					if (getIntent().getIntExtra("Title", 0) == R.string.user_name) {
						values.put("UserName", updatedText);
					}
					if (getIntent().getIntExtra("Title", 0) == R.string.contact) {
						values.put("FirstName", updatedText);
					}
					if (getIntent().getIntExtra("Title", 0) == R.string.ph_number) {
						values.put("CellPhone", updatedText);
					}
					if (getIntent().getIntExtra("Title", 0) == R.string.primary_email) {
						values.put("PrimaryEmail", updatedText);
					}
					if (getIntent().getIntExtra("Title", 0) == R.string.owner_address) {
						values.put("Address", updatedText);
					}
					new UserDao().updateUserValues(user.getUserId(), values);
					finishWithAnimation(R.anim.push_left_in, R.anim.push_left_out);
				} else {
					ToastUtil.showResText(R.string.failed).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showResText(R.string.failed).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_arrow:
			showExitDialog();
			break;

		case R.id.right_icon:
			if (editType == 1) {
				saveDeviceInfo();
			} else {
				saveUserInfo();
			}
			break;

		case R.id.clear_input:
			// Clearing falls through to default, which only breaks; the TextWatcher then hides the
			// clear button.
			input.getText().clear();
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens the same confirmation as the back arrow instead of finishing straight
		// away.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showExitDialog() {
		// Any earlier dialog is cancelled first so that repeated presses do not stack dialogs; the
		// field is reassigned so the confirm listener cancels the current one.
		if (dialog != null) {
			dialog.cancel();
		}
		dialog = new BottomMessageDialog(activity, R.string.exit_msg);
		dialog.show();
		dialog.confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				finishWithAnimation(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}

	private void saveDeviceInfo() {

		String updatedText = input.getText().toString().trim();
		// Empty or whitespace-only input is ignored silently, and the screen stays open.
		if (TextUtils.isEmpty(updatedText)) {
			return;
		}

		if (updatedText.equals(originalText)) {
			finishWithAnimation(R.anim.push_left_in, R.anim.push_left_out);
			return;
		}

		WebRequest request = new WebRequest(activity, deviceRequest, true, "UpdateDeviveInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
		params.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
		// With LoginMode 2 the selected device id is sent as an int; otherwise the string "0" is
		// sent.
		if (PrefsHelper.getInstance().getInt("LoginMode") == 2) {
			params.put("deviceId", PrefsHelper.getInstance().getInt("SelectDeviceID"));
		} else {
			params.put("deviceId", "0");
		}
		params.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
		// Each field is sent. Those not being edited take the stored device values, so only the
		// Title field changes. For example, when editing license_plate, carNum gets the new text
		// while deviceName keeps device.getDeviceName().
		if (getIntent().getIntExtra("Title", 0) == R.string.device_name) {
			params.put("deviceName", updatedText);
		} else {
			params.put("deviceName", device.getDeviceName());
		}
		if (getIntent().getIntExtra("Title", 0) == R.string.license_plate) {
			params.put("carNum", updatedText);
		} else {
			params.put("carNum", device.getCarNum());
		}
		if (getIntent().getIntExtra("Title", 0) == R.string.phone_number_unit) {
			params.put("cellPhone", updatedText);
		} else {
			params.put("cellPhone", device.getCellPhone());
		}
		if (getIntent().getIntExtra("Title", 0) == R.string.contact) {
			params.put("carUserName", updatedText);
		} else {
			params.put("carUserName", device.getCarUserName());
		}
		if (getIntent().getIntExtra("Title", 0) == R.string.sim) {
			params.put("phoneNum", updatedText);
		} else {
			params.put("phoneNum", device.getPhoneNum());
		}
		request.setResponseListener(this);
		request.execute(params);
	}

	private void saveUserInfo() {
		String updatedText = input.getText().toString().trim();
		if (TextUtils.isEmpty(updatedText)) {
			return;
		}

		if (updatedText.equals(originalText)) {
			finishWithAnimation(R.anim.push_left_in, R.anim.push_left_out);
			return;
		}

		// This runs the same sequence as saveDeviceInfo, but with the user fields and no deviceId
		// parameter.
		WebRequest request = new WebRequest(activity, userRequest, true, "UpdateUserInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
		params.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
		params.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
		if (getIntent().getIntExtra("Title", 0) == R.string.user_name) {
			params.put("userName", updatedText);
		} else {
			params.put("userName", user.getUserName());
		}
		if (getIntent().getIntExtra("Title", 0) == R.string.contact) {
			params.put("contact", updatedText);
		} else {
			params.put("contact", user.getFirstName());
		}
		if (getIntent().getIntExtra("Title", 0) == R.string.ph_number) {
			params.put("cellPhone", updatedText);
		} else {
			params.put("cellPhone", user.getCellPhone());
		}
		if (getIntent().getIntExtra("Title", 0) == R.string.primary_email) {
			params.put("primaryEmail", updatedText);
		} else {
			params.put("primaryEmail", user.getPrimaryEmail());
		}
		if (getIntent().getIntExtra("Title", 0) == R.string.owner_address) {
			// The address is sent as address1, while onResponse writes it to the Address column.
			params.put("address1", updatedText);
		} else {
			params.put("address1", user.getAddress());
		}

		request.setResponseListener(this);
		request.execute(params);
	}
}

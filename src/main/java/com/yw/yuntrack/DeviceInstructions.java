/*
 * Shows a web page of instructions for one device's model inside an in-app WebView. onCreate picks
 * the device, sets up the WebView and then asks the server for the base instructions URL.
 * onResponse adds the device's model name and the current locale to that URL and loads it, or
 * shows the error text if the request fails or no device was found. The back key walks back
 * through the WebView's history before it closes the screen.
 */
package com.yw.yuntrack;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.db.DeviceDao;
import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.yw.model.VehicleInfo;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInstructions extends BaseActivity implements View.OnClickListener, WebRequest.ResponseListener {

	private WebView webView;
	private TextView errorView;

	private int deviceId;
	private VehicleInfo device;
	private String instructionsUrl;
	private DeviceInstructions activity;

	private DeviceDao deviceDao = new DeviceDao();

	private final int instructionsRequest = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.device_instructions);
		activity = this;

		// A DeviceID extra of -1 means none was passed, so the device selected in preferences is
		// used instead.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1) {
			deviceId = PrefsHelper.getInstance().getInt("SelectDeviceID");
		}

		findViewById(R.id.back_arrow).setOnClickListener(this);
		// This can be null; onResponse checks for that before it uses the device's model name.
		device = deviceDao.getDevice(deviceId);
		webView = (WebView) findViewById(R.id.webView1);
		errorView = (TextView) findViewById(R.id.noInstructions);

		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setDatabaseEnabled(true);
		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(true);
		ws.setLoadsImagesAutomatically(true);
		ws.setUseWideViewPort(true);
		ws.setAllowFileAccess(false);
		// Pages are always fetched from the network and never served from the WebView cache.
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Geolocation permissions are stored in the app-private "database" directory, which getDir
		// creates if it does not exist.
		String databaseDir = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		ws.setGeolocationEnabled(true);
		ws.setGeolocationDatabasePath(databaseDir);
		webView.requestFocus();

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The progress bar disappears only here or on the error paths in onResponse, so it
				// stays visible until one of those runs.
				findViewById(R.id.progressBar1).setVisibility(View.GONE);
			}

			// Keep followed links inside this WebView
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps every followed link in this
				// WebView rather than handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});

		applyTheme();
		loadInstructions();
	}

	private void loadInstructions() {
		// The request code set here is what onResponse compares against instructionsRequest.
		WebRequest request = new WebRequest(activity, instructionsRequest, false, "GetInstructionsUrl");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
		params.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
		params.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
		params.put("phoneType", 1);
		request.setResponseListener(this);
		request.execute(params);
	}

	private void applyTheme() {
		findViewById(R.id.title_bar).setBackgroundResource(App.getInstance().getStyleConfig().getLevelTextRes());
		findViewById(R.id.borderLine).setBackgroundResource(App.getInstance().getStyleConfig().getLevelDrawableRes());
	}

	@Override
	public void onResponse(String tag, int requestCode, String responseText) {
		try {
			JSONObject response = new JSONObject(responseText);
			// Responses with any other request code are ignored.
			if (requestCode == instructionsRequest) {
				int resultCode = response.getInt("Code");
				if (resultCode == 1) {
					instructionsUrl = response.getString("InstructionsUrl");
					if (device != null) {
						webView.loadUrl(instructionsUrl + "?modelType=" + device.getModelName() + "&language=" + Locale.getDefault().toString());
					} else {
						errorView.setVisibility(View.VISIBLE);
						findViewById(R.id.progressBar1).setVisibility(View.GONE);
					}
				} else {
					errorView.setVisibility(View.VISIBLE);
					findViewById(R.id.progressBar1).setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorView.setVisibility(View.VISIBLE);
			findViewById(R.id.progressBar1).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_arrow:
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key-down half of the back press is handled, so one press either goes back one
		// page or finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
				overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

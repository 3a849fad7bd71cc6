/*
 * Shows the chosen device's name, sends a WeChat Pay request on the pay button, and shows success
 * or failure when the payment result broadcast arrives; the receiver lives from onCreate to
 * onDestroy, so a result reaching the screen while it is open updates the label.
 */
package com.yw.yuntrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.db.DeviceDao;
import app.utils.PrefsHelper;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Recharges the device's service through WeChat Pay; the outcome comes back from
 * wxapi.WXPayEntryActivity as the com.yw.acsh.pay broadcast.
 */
public class Pay extends BaseActivity implements View.OnClickListener {

	private TextView resultText;

	/**
	 * Result 1 means success; any other value, including a missing extra read as 0, shows the
	 * failure text.
	 */
	private final BroadcastReceiver payReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			resultText.setText(intent.getIntExtra("Result", 0) == 1
					? R.string.message_rechargesuccess : R.string.message_rechargefail);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay);
		// Falls back to the device currently selected in preferences when the caller names none.
		int deviceId = getIntent().getIntExtra("DeviceID", PrefsHelper.getInstance().getInt("SelectDeviceID"));
		((TextView) findViewById(R.id.tv_device)).setText(new DeviceDao().getDevice(deviceId).getDeviceName());
		resultText = (TextView) findViewById(R.id.tv_pay_result);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_pay).setOnClickListener(this);
		registerReceiver(payReceiver, new IntentFilter("com.yw.acsh.pay"));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_pay:
			IWXAPI api = WXAPIFactory.createWXAPI(this, PrefsHelper.wechatAppId);
			PayReq req = new PayReq();
			req.appId = PrefsHelper.wechatAppId;
			api.sendReq(req);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the receiver would outlive the
		// screen.
		unregisterReceiver(payReceiver);
	}
}

/*
 * Shows the outcome of a payment made through the IWXAPI SDK. onCreate and onNewIntent hand the
 * launching intent to api.handleIntent, which routes replies to onResp; onResp posts 1 for errCode
 * 0, or 0 otherwise, to resultHandler. The handler updates the text and icon on the main thread
 * and broadcasts com.yw.acsh.pay with that same value as Result.
 */
package com.yw.yuntrack.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.utils.PrefsHelper;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yw.yuntrack.R;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private TextView resultText;
    private ImageView resultIcon;
    private IWXAPI api;
    /**
     * Set true only when the handler receives what 1.
     */
    private boolean paySuccess;

    private Handler resultHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try{
                super.handleMessage(msg);
                // what is 1 for success and 0 for failure, as posted by onResp.
                if(msg.what == 1){
                    Log.i("MicroMsg.SDKSample.WXPayEntryActivity", "recharge_success");
                    resultText.setText(R.string.message_rechargesuccess);
                    resultIcon.setBackgroundResource(R.drawable.ic_right);
                    paySuccess = true;
                }else{
                    Log.i("MicroMsg.SDKSample.WXPayEntryActivity", "recharge_fail");
                    resultText.setText(R.string.message_rechargefail);
                    resultIcon.setBackgroundResource(R.drawable.ic_error);
                }
                Intent intent = new Intent() ;
                intent.setAction("com.yw.acsh.pay") ;
                // Receivers get 1 for success and 0 for failure under Result.
                intent.putExtra("Result",msg.what);
                sendBroadcast(intent);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wxpay_result);

        resultText = (TextView)findViewById(R.id.tv_rectringresult);
        resultIcon = (ImageView)findViewById(R.id.iv_rectringresult);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                if (paySuccess){

                }
            }
        });
        // The SDK instance is built with the app id held in PrefsHelper.wechatAppId and is reused
        // by onNewIntent.
        api = WXAPIFactory.createWXAPI(this, PrefsHelper.wechatAppId);
        api.handleIntent(getIntent(), this);
        // A missing Result extra defaults to 1, so only an explicit 0 shows failure before onResp
        // runs; otherwise the views keep their layout values until a reply arrives.
        int result = getIntent().getIntExtra("Result", 1);
        if(result == 0){
            resultText.setText(R.string.message_rechargefail);
            resultIcon.setBackgroundResource(R.drawable.ic_error);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new one.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i("MicroMsg.SDKSample.WXPayEntryActivity", "onPayFinish, errCode = " + resp.errCode);
        // Only payment responses are handled; other response types are ignored.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Any nonzero errCode, for example -1, is reported as failure.
            if (resp.errCode == 0) {
                resultHandler.sendEmptyMessage(1);
            }else{
                resultHandler.sendEmptyMessage(0);
            }
        }
    }
}

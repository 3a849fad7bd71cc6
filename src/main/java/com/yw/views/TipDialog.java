/*
 * Shows a message dialog with a confirm button and an optional cancel button. The text comes from
 * a string resource or a plain string, depending on the constructor used; a resource id other than
 * -1 takes precedence. onCreate inflates the layout, sizes the window to full width and wrapped
 * height, and sets the text. It makes cancel visible when showCancel is true and attaches onClick
 * to confirm, which dismisses.
 */
package com.yw.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.yw.yuntrack.R;

public class TipDialog extends Dialog implements OnClickListener {
	public TextView titleView;
	public Button confirmButton;
	
	public Button cancelButton;
	
	/**
	 * -1 means the String constructor was used, so onCreate falls back to messageText.
	 */
	private int messageResId = -1;
	private String messageText;
	private Activity activity;
	private boolean showCancel;
	
	public TipDialog(Activity context, int messageResId,boolean showCancel) {
		super(context, R.style.window_dialog);
		this.messageResId = messageResId;
		this.activity = context;
		this.showCancel=showCancel;
	}
	
	public TipDialog(Activity context, String message,boolean showCancel) {
		super(context, R.style.window_dialog);
		this.messageText = message;
		this.activity = context;
		this.showCancel=showCancel;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case 2131165195:
			dismiss();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutInflater().inflate(R.layout.lay_pop_tips, null),new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		
		onWindowAttributesChanged(params);
	
		setCanceledOnTouchOutside(true);
		
		titleView=(TextView)findViewById(2131165417);
		confirmButton=(Button)findViewById(2131165195);
		cancelButton=(Button)findViewById(R.id.btn_cancel);
		
		if(messageResId!=-1){
			titleView.setText(messageResId);
		}else{
			titleView.setText(messageText);
		}
		// When false, the button keeps whatever visibility the layout gives it.
		if(showCancel){
			cancelButton.setVisibility(View.VISIBLE);
		}
		confirmButton.setOnClickListener(this);
	}
}

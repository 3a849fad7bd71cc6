/*
 * Shows a menu dialog anchored to the bottom of the screen. onCreate inflates the menu layout,
 * stretches the window to full width and pushes it down by the display height. It fills the title
 * from a resource id when one is set, otherwise from the constructor text. Only the close button
 * is wired here; the other two buttons are public so callers can attach their own handlers.
 */
package com.yw.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.yw.yuntrack.R;

public class BottomMenuDialog extends Dialog implements OnClickListener {
	private TextView titleView;
	public Button firstButton;
	
	public Button secondButton;
	public Button closeButton;
	
	/**
	 * -1 means "no resource id", which makes onCreate fall back to titleText.
	 */
	private int titleResId = -1;
	private String titleText;
	private Activity activity;
	
	public BottomMenuDialog(Activity context, String messageText) {
		super(context, R.style.window_dialog);
		this.titleText = messageText;
		this.activity = context;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close:
			dismiss();
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(getLayoutInflater().inflate(R.layout.lay_pop_bottom_menu, null),new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		Window window = this.getWindow();
		WindowManager.LayoutParams params  = window.getAttributes();
		window.setWindowAnimations(R.style.mystyle);
		params.x=0;
		// Offsets the window down by the full display height so it lands at the bottom of the
		// screen instead of the centre.
		params.y=activity.getWindowManager().getDefaultDisplay().getHeight();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		
		// The edited attributes take effect only once they are passed back through
		// onWindowAttributesChanged.
		onWindowAttributesChanged(params);
		
	
		setCanceledOnTouchOutside(true);
		
		titleView=(TextView)findViewById(R.id.txt_title);
		
		// firstButton and secondButton stay null until show() has run onCreate, so callers must
		// attach listeners after showing the dialog.
		firstButton=(Button)findViewById(R.id.btn_cancel);
		secondButton=(Button)findViewById(R.id.btn_ok);
		closeButton=(Button)findViewById(R.id.close);
		
		if(titleResId!=-1){
			titleView.setText(titleResId);
		}else{
			titleView.setText(titleText);
		}
		
		closeButton.setOnClickListener(this);
	}
}

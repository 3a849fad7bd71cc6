/*
 * Shows a message dialog anchored to the bottom of the screen, with confirm and cancel buttons.
 * onCreate inflates the layout, widens the window to full width and offsets it by the display
 * height. It then sets the message from the resource id given to the constructor. Both buttons
 * route through onClick, which dismisses only for the view whose id matches the literal case.
 * confirmButton is public so callers can replace its listener after show().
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

public class BottomMessageDialog extends Dialog implements OnClickListener {
	private TextView messageView;
	public Button confirmButton;
	
	private Button cancelButton;
	
	private int messageResId = -1;
	private Activity activity;
	
	public BottomMessageDialog(Activity context, int messageResId) {
		super(context, R.style.window_dialog);
		this.messageResId = messageResId;
		this.activity = context;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 2131165201:
			dismiss();
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(getLayoutInflater().inflate(R.layout.lay_pop_bottom_msg, null),new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		Window window = this.getWindow();
		WindowManager.LayoutParams params  = window.getAttributes();
		window.setWindowAnimations(R.style.mystyle);
		params.x=0;
		params.y=activity.getWindowManager().getDefaultDisplay().getHeight();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		
		onWindowAttributesChanged(params);
		
	
		setCanceledOnTouchOutside(true);
		
		messageView=(TextView)findViewById(R.id.txt_title);
		confirmButton=(Button)findViewById(R.id.btn_confirm);
		cancelButton=(Button)findViewById(2131165201);
		
		// setText(int) treats the stored value as a resource id, so an id with no string resource
		// fails here when the dialog is first shown.
		messageView.setText(messageResId);
		
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}
}

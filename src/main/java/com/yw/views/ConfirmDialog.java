/*
 * Shows a centred confirm dialog with cancel and OK buttons around a message. onCreate inflates
 * the layout, sizes the window to full width and wrapped height, puts the constructor's message
 * into the title view, and wires both buttons to onClick. OK calls the optional OkListener before
 * dismissing, and cancel only dismisses. The public view fields are filled only once onCreate has
 * run, so callers must touch them after show().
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yw.yuntrack.R;

public class ConfirmDialog extends Dialog implements OnClickListener {
	public LinearLayout buttonLayout;
	public TextView titleView;
	public TextView messageView;
	public Button cancelButton;
	
	public Button okButton;
	
	private int messageResId = -1;
	private String message;
	private Activity activity;
	/**
	 * Optional; while it is null, OK simply closes the dialog.
	 */
	private OkListener okListener;

	
	public ConfirmDialog(Activity context, String message) {
		super(context, R.style.window_dialog);
		this.message = message;
		this.activity = context;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			dismiss();
			break;
		case R.id.btn_ok:
			// The listener runs before dismiss, so its work happens while the dialog is still
			// showing.
			if (okListener != null) {
				okListener.onOk();
			}
			dismiss();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutInflater().inflate(R.layout.lay_pop_confirm, null),new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		
		onWindowAttributesChanged(params);
	
		setCanceledOnTouchOutside(true);
		
		buttonLayout=(LinearLayout)findViewById(R.id.lay_button);
		titleView=(TextView)findViewById(R.id.txt_title);
		messageView=(TextView)findViewById(R.id.txt_message);
		if(messageResId==-1){
			titleView.setText(message);
		}else{
			titleView.setText(messageResId);
		}
		cancelButton=(Button)findViewById(R.id.btn_cancel);
		okButton=(Button)findViewById(R.id.btn_ok);
		titleView.setText(message);
		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
	}

	/**
	 * Can be called before or after show(), because onClick reads the field at click time.
	 */
	public void setOnOKClickListener(OkListener listener) {
		this.okListener = listener;
	}

	/**
	 * The OK callback takes no arguments, so the caller must keep any state it needs itself.
	 */
	public interface OkListener {
		public void onOk();
	}
}

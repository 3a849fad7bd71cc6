/*
 * Shows a text-input dialog with a title, an edit field and cancel/OK buttons. Constructors take
 * the title resource and, optionally, an InputType. onCreate reads both together with the default
 * text. OK hands the trimmed text to the optional InputListener and then dismisses; cancel only
 * dismisses.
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
import android.widget.EditText;
import android.widget.TextView;

import com.yw.yuntrack.R;

public class InputDialog extends Dialog implements OnClickListener {
	public TextView titleView;
	public EditText inputView;
	public Button cancelButton;
	
	public Button okButton;
	
	private int titleResId = -1;
	/**
	 * -1 keeps the layout's input type; any other value is passed to EditText.setInputType.
	 */
	private int inputType = -1;
	private String defaultText;
	private String titleText;
	private Activity activity;
	private InputListener okListener;
    
	public InputDialog(Activity context, int titleResId) {
		super(context, R.style.window_dialog);
		this.activity = context;
		this.titleResId=titleResId;
	}

	public InputDialog(Activity context, int titleResId,int inputType) {
		super(context, R.style.window_dialog);
		this.activity = context;
		this.titleResId=titleResId;
		this.inputType=inputType;
	}
	
	/**
	 * onCreate reads this once, so it must be called before the dialog is first shown to take
	 * effect.
	 */
	public void setDefaultText(String text){
		defaultText=text;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			dismiss();
			break;
		case R.id.btn_ok:
			if (okListener != null) {
				// Surrounding whitespace is trimmed, so "  abc " arrives as "abc" and blank input
				// arrives as "".
				okListener.onInput(inputView.getText().toString().trim());
			}
			
			dismiss();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutInflater().inflate(R.layout.lay_pop_input, null),new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		
		onWindowAttributesChanged(params);
	
		setCanceledOnTouchOutside(true);
		
		titleView=(TextView)findViewById(R.id.txt_title);
		
		inputView=(EditText)findViewById(R.id.ev_text);
		cancelButton=(Button)findViewById(R.id.btn_cancel);
		okButton=(Button)findViewById(R.id.btn_ok);
		if(titleResId!=-1){
			titleView.setText(titleResId);
		}else{
			titleView.setText(titleText);
		}
		if(inputType!=-1){
			inputView.setInputType(inputType);
		}
		// With no default set, defaultText is null and the field starts empty.
		inputView.setText(defaultText);
		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
	}

	/**
	 * Optional; without a listener, OK only closes the dialog.
	 */
	public void setOnETClickListener(InputListener listener) {
		this.okListener = listener;
	}

	public interface InputListener {
		public void onInput(String text);
	}
}

/*
 * Lets the user pick one of five style levels, 0 to 4, through check boxes that act like radio
 * buttons, and saves the pick under the "StyleType" preference. onCreate checks the box that
 * matches the stored value. Each box click unchecks the others, stores that box's level, rebuilds
 * App's style config through LevelResources, and repaints two backgrounds from it. The back button
 * and the back key both finish with the same animation pair.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import app.utils.LevelResources;
import app.utils.PrefsHelper;

public class StyleSwitch extends BaseActivity implements View.OnClickListener 
{
	/**
	 * Box order maps to StyleType: defaultStyleBox is 0, then styleBox1 to styleBox4 are 1 to 4,
	 * even though the view ids use manual and auto names.
	 */
	private CheckBox defaultStyleBox, styleBox1, styleBox2, styleBox3, styleBox4;
	private Activity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_style_switch);
		App.getInstance().addActivity(this);
		activity = this;
		findViewById(R.id.btnBack).setOnClickListener(this);
		defaultStyleBox = (CheckBox)findViewById(R.id.manual);
		styleBox1 = (CheckBox)findViewById(R.id.manual1);
		styleBox2 = (CheckBox)findViewById(R.id.auto);
		styleBox3 = (CheckBox)findViewById(R.id.auto1);
		styleBox4 = (CheckBox)findViewById(R.id.auto2);
		defaultStyleBox.setOnClickListener(this);
		styleBox1.setOnClickListener(this);
		styleBox2.setOnClickListener(this);
		styleBox3.setOnClickListener(this);
		styleBox4.setOnClickListener(this);
		
		// A stored value outside 0..4 leaves every box unchecked, and the backgrounds still come
		// from App's current config.
		int styleType = PrefsHelper.getInstance().getInt("StyleType");
		switch (styleType) 
		{
			case 0:
				defaultStyleBox.setChecked(true);
				break;
			case 1:
				styleBox1.setChecked(true);
				break;
			case 2:
				styleBox2.setChecked(true);
				break;
			case 3:
				styleBox3.setChecked(true);
				break;
			case 4:
				styleBox4.setChecked(true);
				break;
			default:
				break;
		}
		// The backgrounds come from App's style config, not from styleType, so they show whatever
		// config App holds when the screen opens.
		applyBackgrounds();
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.btnBack:
			finishWithAnimation(R.anim.activity_open, R.anim._close);
			break;
		case R.id.manual:
			// The click has already toggled the box. If it is now checked, the others are cleared.
			// If the user tapped an already-checked box, it is forced back on, so a click never
			// leaves the tapped box off.
			if(defaultStyleBox.isChecked())
			{
				styleBox1.setChecked(false);
				styleBox2.setChecked(false);
				styleBox3.setChecked(false);
				styleBox4.setChecked(false);
			}
			else
				defaultStyleBox.setChecked(true);
			// The level is stored first and the config is built from the stored value, so the
			// preferences and App agree before the repaint.
			PrefsHelper.getInstance().putInt("StyleType", 0);
			App.getInstance().setStyleConfig(new LevelResources(PrefsHelper.getInstance().getInt("StyleType")));
			applyBackgrounds();
			break;
		case R.id.manual1:
			if(styleBox1.isChecked())
			{
				defaultStyleBox.setChecked(false);
				styleBox2.setChecked(false);
				styleBox3.setChecked(false);
				styleBox4.setChecked(false);
			}
			else
				styleBox1.setChecked(true);
			PrefsHelper.getInstance().putInt("StyleType", 1);
			App.getInstance().setStyleConfig(new LevelResources(PrefsHelper.getInstance().getInt("StyleType")));
			applyBackgrounds();
			break;
		// The remaining cases repeat this pattern for levels 2, 3 and 4. Each one clears every
		// other box by name, so adding a box means editing every case.
		case R.id.auto:
			if(styleBox2.isChecked())
			{
				defaultStyleBox.setChecked(false);
				styleBox1.setChecked(false);
				styleBox3.setChecked(false);
				styleBox4.setChecked(false);
			}
			else
				styleBox2.setChecked(true);
			PrefsHelper.getInstance().putInt("StyleType", 2);
			App.getInstance().setStyleConfig(new LevelResources(PrefsHelper.getInstance().getInt("StyleType")));
			applyBackgrounds();
			break;
		case R.id.auto1:
			if(styleBox3.isChecked())
			{
				defaultStyleBox.setChecked(false);
				styleBox1.setChecked(false);
				styleBox2.setChecked(false);
				styleBox4.setChecked(false);
			}
			else
				styleBox3.setChecked(true);
			PrefsHelper.getInstance().putInt("StyleType", 3);
			App.getInstance().setStyleConfig(new LevelResources(PrefsHelper.getInstance().getInt("StyleType")));
			applyBackgrounds();
			break;
		case R.id.auto2:
			if(styleBox4.isChecked())
			{
				defaultStyleBox.setChecked(false);
				styleBox1.setChecked(false);
				styleBox2.setChecked(false);
				styleBox3.setChecked(false);
			}
			else
				styleBox4.setChecked(true);
			PrefsHelper.getInstance().putInt("StyleType", 4);
			App.getInstance().setStyleConfig(new LevelResources(PrefsHelper.getInstance().getInt("StyleType")));
			applyBackgrounds();
			break;
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{  
	    // Only the key-down of back is consumed, and returning true stops the default finish so
	    // the custom animation runs instead.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
	    {
	    	finishWithAnimation(R.anim.activity_open, R.anim._close);
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);  
	}
	
	/**
	 * Must run after App's style config is set, because both views take their backgrounds from it.
	 */
	private void applyBackgrounds()
	{
		findViewById(R.id.allText).setBackgroundResource(App.getInstance().getStyleConfig().getLevelTextRes());
		findViewById(R.id.defaultStyle).setBackgroundResource(App.getInstance().getStyleConfig().getLevelDrawableRes());
	}
}

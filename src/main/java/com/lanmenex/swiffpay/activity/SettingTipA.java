/*
 * Edits the tip setting: an on/off checkbox, three tip rates typed as whole percents, and an
 * exact-tip checkbox. The page is filled from one shared Setting object, and both checkboxes write
 * their flags to it as soon as they change. The three rates are written only by
 * saveSettingChanges, which runs when the user leaves through the action bar, the home button or
 * back. While tips are on, leaving is refused until all three rates are above zero.
 */
package com.lanmenex.swiffpay.activity;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.Helper;

public class SettingTipA extends ActionBarActivity {

	private LinearLayout tip_rate_section;
	private EditText tip1_rate_value;
	private EditText tip2_rate_value;
	private EditText tip3_rate_value;
	public CompoundButton enable_tip_checkbox;
	public CompoundButton enable_exact_tip_checkbox;
	private Setting setting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingtipform);

		Log.v("SettingTipA", "onCreate");

		Helper.initActionBar(this, getResources().getString(R.string.tip_setting_label),
				onActionBarClickListener, false);

		tip_rate_section = (LinearLayout) findViewById(R.id.tip_rate_section);
		enable_tip_checkbox = (CompoundButton) findViewById(R.id.enable_tip_checkbox);
		tip1_rate_value = (EditText) findViewById(R.id.tip1_rate_value);
		tip2_rate_value = (EditText) findViewById(R.id.tip2_rate_value);
		tip3_rate_value = (EditText) findViewById(R.id.tip3_rate_value);
		enable_exact_tip_checkbox = (CompoundButton) findViewById(R.id.enable_exact_tip_checkbox);
		enable_tip_checkbox.setOnCheckedChangeListener(tipCheckboxListener);
		enable_exact_tip_checkbox.setOnCheckedChangeListener(exactTipCheckboxListener);

		this.initializeSettingTipPage();
	}

	private void initializeSettingTipPage() {
		this.setting = new Setting(this);
		// Stored rates are fractions shown as rounded whole percents: 0.15 becomes 15, and 0.125
		// gives 12.5, which Math.round turns into 13.
		int tip1_percent = Math.round(this.setting.getTip1Rate() * 100.0F);
		int tip2_percent = Math.round(this.setting.getTip2Rate() * 100.0F);
		int tip3_percent = Math.round(this.setting.getTip3Rate() * 100.0F);

		this.tip1_rate_value.setText(String.format("%d", tip1_percent));
		this.tip2_rate_value.setText(String.format("%d", tip2_percent));
		this.tip3_rate_value.setText(String.format("%d", tip3_percent));
		// The listeners are already attached and setChecked calls them only on a real change, so
		// setting must be assigned above before these two lines.
		this.enable_tip_checkbox.setChecked(this.setting.tip_enable);
		this.enable_exact_tip_checkbox.setChecked(this.setting.exact_tip_enable);
		// Sets the section's visibility even when setChecked left the state unchanged and so did
		// not call the listener.
		this.showTipRate(this.setting.tip_enable);
	}

	/* Custom listeners */	
	private CompoundButton.OnCheckedChangeListener tipCheckboxListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			SettingTipA.this.setting.enableTip(isChecked);
			SettingTipA.this.showTipRate(isChecked);
		}
	};

	private CompoundButton.OnCheckedChangeListener exactTipCheckboxListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			SettingTipA.this.setting.enableExactTip(isChecked);
		}
	};

    private View.OnClickListener onActionBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	if(saveSettingChanges()) {
				finish();
			}
        }
    };	

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	Log.v("SettingTipA", "onOptionsItemSelected:" + item.getItemId());
    	
    	boolean result = false;
    	
    	switch (item.getItemId()) {
    	case android.R.id.home:
    		if(saveSettingChanges()) {
    			finish();
    		}
    		result = true;
    		break;
    	default:
    		result = super.onOptionsItemSelected(item);
    		break;
    	}
    	
    	return result;
    }

    @Override
    public void onBackPressed() {
        if(saveSettingChanges())
        {
            super.onBackPressed();
        }
    }
	
    private boolean saveSettingChanges() {
    	Log.v("SettingTipA", "saveSettingChanges");
    	
    	String tip1Value = this.tip1_rate_value.getText().toString().trim();
    	String tip2Value = this.tip2_rate_value.getText().toString().trim();
    	String tip3Value = this.tip3_rate_value.getText().toString().trim();
    	float tip1Rate = 0.0F;
    	float tip2Rate = 0.0F;
    	float tip3Rate = 0.0F;
    	
    	// Each field is read as a percent and divided by 100, so 15 is stored as 0.15; a blank
    	// field stays 0, which fails the check below when tips are on.
    	if (!TextUtils.isEmpty(tip1Value))
    		tip1Rate = Float.parseFloat(tip1Value) / 100.0F;
    	if (!TextUtils.isEmpty(tip2Value))
    		tip2Rate = Float.parseFloat(tip2Value) / 100.0F;
    	if (!TextUtils.isEmpty(tip3Value)) {
    		tip3Rate = Float.parseFloat(tip3Value) / 100.0F;
    	}
    	if (this.enable_tip_checkbox.isChecked()) {
    		// A single rate at zero or below shows the error and returns false, so the screen
    		// stays open and this method writes nothing.
    		if ((tip1Rate <= 0.0D) || (tip2Rate <= 0.0D) || (tip3Rate <= 0.0D))
			{
    			Helper.showDialog(this, getResources().getString(R.string.tip_error_label),
    					getResources().getString(R.string.tip_rate_novalue_error));
    			return false;
			}
    		
    		// The rates and the exact-tip flag are written here only while tips are on; with tips
    		// off, the stored rates stay as they were.
    		this.setting.setTipSettings(tip1Rate, tip2Rate, tip3Rate, this.enable_exact_tip_checkbox.isChecked());
    	}
    	
    	// Runs on both paths, so the stored on/off flag matches the checkbox when the screen
    	// closes.
    	this.setting.enableTip(this.enable_tip_checkbox.isChecked());
    	
    	return true;    // Save successful
    }

	private void showTipRate(boolean bShow) {
		if (bShow) {
			this.tip_rate_section.setVisibility(View.VISIBLE);
		} else {
			this.tip_rate_section.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		
		// Holds phones, and any device below Honeycomb, in sensor portrait; tablets on Honeycomb
		// or later keep their default orientation.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		
		super.onResume();
	}
}

/*
 * Edits the tax setting: a checkbox turns tax on or off, and a rate field is shown only while tax
 * is on. onCreate wires the views and listeners, then loads the stored values from one Setting
 * object that the listeners and the save step share. The checkbox listener writes the on/off flag
 * at once. The rate is written only by saveSettingChanges, which runs when the user leaves through
 * the action bar, the home button or back. Leaving is refused while tax is on and the rate is not
 * above zero.
 */
package com.lanmenex.swiffpay.activity;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.Helper;

public class SettingTaxA extends ActionBarActivity {

	public CompoundButton enable_tax_checkbox;
	private LinearLayout tax_rate_section;
	private EditText tax_value;
	private Setting setting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingtaxform);

		Log.v("SettingTaxA", "onCreate");

		Helper.initActionBar(this, getResources().getString(R.string.tax_heading_label),
				onActionBarClickListener, false);

		tax_value = (EditText) findViewById(R.id.tax_value);
		enable_tax_checkbox = (CompoundButton) findViewById(R.id.enable_tax_checkbox);
		tax_rate_section = (LinearLayout) findViewById(R.id.tax_rate_section);
		tax_value.addTextChangedListener(taxRateListener);
		enable_tax_checkbox.setOnCheckedChangeListener(taxCheckboxListener);

		this.initializeSettingTaxPage();
	}

	private void initializeSettingTaxPage() {
		double taxRatio = 0.0d;
		this.setting = new Setting(this);

		// A stored rate of zero or less is not read through getTaxRatio and shows as zero with two
		// decimals.
		if (this.setting.tax_ratio_rate_in_long > 0L) {
			taxRatio = this.setting.getTaxRatio();
		}
		// The watcher is already attached, so this setText also reaches it as an insert with
		// before 0 and is reformatted once more from its separator-free text.
		this.tax_value.setText(Helper.formatNumberToCurrency(String.format("%.2f", taxRatio),
				this.setting.currency_code));
		enable_tax_checkbox.setChecked(this.setting.tax_enable);
		// setChecked calls the listener only when the state changes, so this call sets the
		// visibility even when the stored flag equals the checkbox's starting state.
		this.showTaxRate(this.setting.tax_enable);
	}

	/* Custom listeners */
	private CompoundButton.OnCheckedChangeListener taxCheckboxListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			SettingTaxA.this.tax_value.setEnabled(isChecked);
			SettingTaxA.this.setting.enableTax(isChecked);
			SettingTaxA.this.showTaxRate(isChecked);
		}
	};

	private TextWatcher taxRateListener = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			boolean prepare_textchanged = false;

			if (s.length() != 0) {
				// Reformats only for a plain insert (before 0, as when typing one digit or
				// pasting) or a pure deletion (count 0, as for one backspace with before 1);
				// replacing a two-character selection by one key, before 2 and count 1, matches no
				// branch and is left as typed.
				if (count <= 1 && before == 0) {
					/*start key in*/
					prepare_textchanged = true;
				} else if (count < 1 && before >=1) {
					/*press BackSpace*/
					prepare_textchanged = true;
				} else if (count > 1 && before == 0) {
					/*copy/paste*/
					prepare_textchanged = true;
				}
			}

			if (prepare_textchanged) {
				String tax_rate = Helper.removeSeparator(s.toString());
				CharSequence display = Helper.formatNumberToCurrency(tax_rate,
						SettingTaxA.this.setting.currency_code);

				// This setText replaces the whole text, so the nested callback has before equal to
				// the old non-empty length and count equal to the new one; that matches no branch
				// above, or fails the length check if the new text is empty, so the watcher does
				// not reformat its own output in a loop.
				SettingTaxA.this.tax_value.setText(display);

				Editable edt = SettingTaxA.this.tax_value.getText();
				// setText moves the cursor, so it is put back after the last character for the
				// next keystroke.
				Selection.setSelection(edt, SettingTaxA.this.tax_value.length());				
			}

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

		Log.v("SettingTaxA", "onOptionsItemSelected:" + item.getItemId());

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

	private boolean saveSettingChanges() 
	{
		Log.v("SettingTaxA", "saveSettingChanges");

		String taxValue = tax_value.getText().toString().trim();
        double tax_ratio = 0.0d;
        
        if (!TextUtils.isEmpty(taxValue)) {
        	// The field's digits are hundredths of a percent, so "8.50" gives 850 and is stored as
        	// the percentage 8.5. A blank field stays 0.
        	tax_ratio = Double.parseDouble(Helper.removeSeparator(taxValue)) / 100d;
        }
        
        // Returning false keeps the screen open behind the error dialog; with tax off, a zero rate
        // is saved as is.
        if (enable_tax_checkbox.isChecked() && tax_ratio <= 0.0d) {
        	
        	Helper.showDialog(this, getResources().getString(R.string.tax_error_label),
        			getResources().getString(R.string.tax_rate_novalue_error));
        	
        	return false;
        }
        
        this.setting.setTaxSettings(enable_tax_checkbox.isChecked(), tax_ratio);
        
        return true;    // Save successful
	}


	private void showTaxRate(boolean bShow) {
		if (bShow) {
			tax_rate_section.setVisibility(View.VISIBLE);
		} else {
			tax_rate_section.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {

		// Phones, and any device below Honeycomb, are held in sensor portrait; tablets on
		// Honeycomb or later keep their default orientation.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		super.onResume();
	}
}

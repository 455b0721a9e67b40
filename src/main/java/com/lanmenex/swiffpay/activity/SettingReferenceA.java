/*
 * Edits two reference fields, each with a name and a mode of off, optional or required. The
 * Setting values fill the screen when it opens. A mode is stored as the spinner position written
 * as a string, and it is read back with Integer.parseInt. Home, the action bar listener and back
 * all go through saveSettingChanges. The screen closes only when both names are non-blank;
 * otherwise it shows an error dialog and focuses the field at fault.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.Helper;

import java.util.ArrayList;
import java.util.List;

public class SettingReferenceA extends ActionBarActivity {

    private EditText ref1_name, ref2_name;
    private Spinner ref1_spinner, ref2_spinner;
    /**
     * The order of the items sets the stored codes: position 0 is off, 1 is optional and 2 is
     * required.
     */
    private List<String> ref_list = new ArrayList<String>();

    private Setting setting;

    /**
     * Handed to Helper.initActionBar so that an action bar click saves and finishes just like home
     * does.
     */
    private View.OnClickListener onActionBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(saveSettingChanges()){
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingreferenceform);
        Log.v("SettingReferenceA", "onCreate");

        Helper.initActionBar(this, getResources().getString(R.string.reference_heading_label), onActionBarClickListener, false);

        ref1_name = (EditText) findViewById(R.id.ref1_name);
        ref1_spinner = (Spinner) findViewById(R.id.ref1_spinner);

        ref2_name = (EditText) findViewById(R.id.ref2_name);
        ref2_spinner = (Spinner) findViewById(R.id.ref2_spinner);


        // Adding the items in this order makes the stored codes "0", "1" and "2" match off,
        // optional and required.
        ref_list.add(getResources().getString(R.string.off));
        ref_list.add(getResources().getString(R.string.optional));
        ref_list.add(getResources().getString(R.string.required));

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ref_list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // One adapter serves both spinners, so both show the same three choices.
        ref1_spinner.setAdapter(dataAdapter);
        ref2_spinner.setAdapter(dataAdapter);

        // Clears the hint while the field has focus and restores ref_hint when focus leaves.
        ref1_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("hasFocus", String.valueOf(hasFocus));
                if (hasFocus) {
                    ref1_name.setHint("");
                } else {
                    ref1_name.setHint(getResources().getString(R.string.ref_hint));
                }
            }
        });

        ref2_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("hasFocus", String.valueOf(hasFocus));
                if (hasFocus) {
                    ref2_name.setHint("");
                } else {
                    ref2_name.setHint(getResources().getString(R.string.ref_hint));
                }
            }
        });
        initializeSettingRefPage();
    }

    /**
     * A stored mode that is null or empty falls back to "0", which selects off. Any other value is
     * parsed as a number, so a stored "2" selects required; a non-numeric value would make
     * parseInt throw NumberFormatException.
     */
    private void initializeSettingRefPage() {
        setting = new Setting(this);

        String ref1_enable = "0", ref2_enable = "0";

        if (!TextUtils.isEmpty(setting.ref1_enable)) {
            ref1_enable = setting.ref1_enable;
        }

        if (!TextUtils.isEmpty(setting.ref2_enable)) {
            ref2_enable = setting.ref2_enable;
        }


        ref1_name.setText(setting.ref1);
        ref2_name.setText(setting.ref2);

        ref1_spinner.setSelection(Integer.parseInt(ref1_enable));
        ref2_spinner.setSelection(Integer.parseInt(ref2_enable));

    }


    /**
     * Home returns true even when saving fails, so the event is consumed and the user stays on the
     * screen with the error showing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        Log.v("SettingReferenceA", "onOptionsItemSelected:" + item.getItemId());
        switch (item.getItemId()) {
            case android.R.id.home:
                if(saveSettingChanges()){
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
        // The default back handling, which closes the screen, runs only after a successful save.
        if(saveSettingChanges()){
            super.onBackPressed();
        }
    }

    /**
     * Names are trimmed, so an entry of only spaces counts as empty. Reference 1 is checked before
     * reference 2, and only the first empty one gets the dialog and focus. On success, each
     * spinner position is saved as a string: for example, position 1 is stored as "1", which means
     * optional.
     */
    private boolean saveSettingChanges() {
        boolean saveSuccess = false;
        Log.v("SettingReferenceA", "saveSettingChanges");
        String ref1Name = ref1_name.getText().toString().trim();
        String ref2Name = ref2_name.getText().toString().trim();

        if (TextUtils.isEmpty(ref1Name)) {
            Helper.showDialog(this, getResources().getString(R.string.ref_error_header), getResources().getString(R.string.ref1_error_label));
            ref1_name.requestFocus();
        } else if (TextUtils.isEmpty(ref2Name)) {
            Helper.showDialog(this, getResources().getString(R.string.ref_error_header), getResources().getString(R.string.ref2_error_label));

            ref2_name.requestFocus();
        } else {
            String ref1_enable = Integer.toString(ref1_spinner.getSelectedItemPosition());
            String ref2_enable = Integer.toString(ref2_spinner.getSelectedItemPosition());

            setting.setRef1Setting(ref1Name, ref1_enable);
            setting.setRef2Setting(ref2Name, ref2_enable);
            saveSuccess = true;
        }

        return saveSuccess;
    }

    /**
     * Portrait is forced on phones and below Honeycomb; tablets on Honeycomb or later keep their
     * default orientation.
     */
    @Override
    protected void onResume() {
        //force to be in portrait mode
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        super.onResume();
    }
}

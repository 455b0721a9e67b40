/*
 * Form screen for adding or editing one gateway merchant record (name, account ID, sub ID, PIN).
 * The launching intent picks the mode: a missing or negative "position" extra means add, otherwise
 * the record arrives as the "merchantinfo" parcelable. Focusing any field shows a cancel/done bar.
 * Cancel restores the loaded values, and done validates the fields before closing. Saving happens
 * only on close (done, action bar or home) and is refused while the bar is showing, so the bar's
 * visibility acts as the "edit pending" flag that close and back handling both check.
 */
package com.lanmenex.swiffpay.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.MerchantInfo;

public class SettingGatewayMerchantA extends ActionBarActivity {

    private Setting setting;
    private LinearLayout merchant_cancel_done_section;
    private Button merchant_cancel_btn;
    private Button merchant_done_btn;
    private EditText gateway_merchant_name;
    private EditText gateway_merchant_acctid;
    private EditText gateway_merchant_subid;
    private EditText gateway_merchant_pin;

    /**
     * Values loaded at start. Cancel restores the fields to these, and in edit mode
     * current_merchantID is passed to the save where add mode passes null.
     */
    String current_merchantID;
    String current_gatewayMerchantName;
    String current_acctID;
    String current_subID;
    String current_merchantPIN;
    /**
     * True when the intent carried no usable position. It chooses both the action bar title and
     * whether saving sends a null ID.
     */
    private boolean isAddMerchant;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingmerchantgatewayform);

        merchant_cancel_done_section = (LinearLayout) findViewById(R.id.merchant_cancel_done_section);

        merchant_cancel_btn = (Button) findViewById(R.id.merchant_cancel_btn);
        merchant_done_btn = (Button) findViewById(R.id.merchant_done_btn);
        gateway_merchant_name = (EditText) findViewById(R.id.gateway_merchant_name);
        gateway_merchant_acctid = (EditText) findViewById(R.id.gateway_merchant_acctid);
        gateway_merchant_subid = (EditText) findViewById(R.id.gateway_merchant_subid);
        gateway_merchant_pin = (EditText) findViewById(R.id.gateway_merchant_pin);

        merchant_cancel_btn.setOnClickListener(cancelClickListener);
        merchant_done_btn.setOnClickListener(doneClickListener);

        // The sub ID is optional, so its hint reads "optional" only while the field is unfocused
        // and is cleared when it gains focus.
        gateway_merchant_subid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCancelDoneButtons(true);
                    ((EditText) v).setHint("");
                } else {
                    ((EditText) v).setHint(getResources().getString(R.string.optional));
                }
            }
        });

        // Fills the fields from the intent before the remaining focus listeners are attached.
        initializeMerchantGatewayPage();

        gateway_merchant_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCancelDoneButtons(true);
                }
            }
        });
        gateway_merchant_acctid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCancelDoneButtons(true);
                }
            }
        });
        gateway_merchant_pin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCancelDoneButtons(true);
                }
            }
        });

        // Parks focus on a placeholder view so the form opens with no field focused and the
        // cancel/done bar hidden until the user taps a field.
        findViewById(R.id.merchant_dummy_text).requestFocus();
    }

    private void initializeMerchantGatewayPage() {
        MerchantInfo merchant;
        Intent intent = getIntent();
        // The value is -1 when the extra is absent, as when the list's add-new section starts this
        // screen without extras; list rows pass their index, 0 or more.
        int position = intent.getIntExtra("position", -1);
        if (position < 0) {
            isAddMerchant = true;
            merchant = new MerchantInfo();
            Helper.initActionBar(this, getResources().getString(R.string.setting_addnewmerchant_label), onActionBarClickListener, false);
        } else {
            isAddMerchant = false;
            // Edit mode relies on the "merchantinfo" extra being present, since its fields seed
            // both the form and the current_* copies.
            merchant = intent.getParcelableExtra("merchantinfo");
            Helper.initActionBar(this, getResources().getString(R.string.setting_editmerchant_label), onActionBarClickListener, false);
        }
        current_merchantID = merchant.getID();
        current_gatewayMerchantName = merchant.getMerchantName();
        current_acctID = merchant.getAcctID();
        current_subID = merchant.getSubID();
        current_merchantPIN = merchant.getMerchantPIN();
        gateway_merchant_name.setText(current_gatewayMerchantName);
        gateway_merchant_acctid.setText(current_acctID);
        gateway_merchant_subid.setText(current_subID);
        gateway_merchant_pin.setText(current_merchantPIN);
    }

    private View.OnClickListener onActionBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCloseMerchantSettings();
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hiding the bar also moves focus to the placeholder, so a later tap on a field fires
            // its focus listener again and brings the bar back.
            showCancelDoneButtons(false);
            gateway_merchant_name.setText(current_gatewayMerchantName);
            gateway_merchant_acctid.setText(current_acctID);
            gateway_merchant_subid.setText(current_subID);
            gateway_merchant_pin.setText(current_merchantPIN);
        }
    };


    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Sub ID is not read here because it is optional and not validated.
            String gatewayMerchantName = gateway_merchant_name.getText().toString().trim();
            String acctID = gateway_merchant_acctid.getText().toString().trim();
            String merchantPIN = gateway_merchant_pin.getText().toString().trim();

            // On a validation failure the bar stays visible, so closing stays blocked until the
            // user corrects the field or cancels.
            if (validateFields(gatewayMerchantName, acctID, merchantPIN)) {
                showCancelDoneButtons(false);
                // The bar was just hidden, so this close goes on to save and finish.
                onCloseMerchantSettings();
            }
        }
    };

    @Override
    protected void onResume() {

        // Locks to sensor portrait on pre-Honeycomb devices and on any device whose is_tablet
        // resource is false; tablets on Honeycomb or later rotate freely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet)) {
            // Only lock orientation on smaller devices
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        super.onResume();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);

            case android.R.id.home:
                onCloseMerchantSettings();
                return true;

        }
    }


    /**
     * Returns true when the record was saved or when nothing needs saving. False makes the caller
     * show the save error and keep the screen open.
     */
    private boolean saveGatewaySettingChanges() {
        String gatewayMerchantName = gateway_merchant_name.getText().toString().trim();
        String acctID = gateway_merchant_acctid.getText().toString().trim();
        String subID = gateway_merchant_subid.getText().toString().trim();
        String merchantPIN = gateway_merchant_pin.getText().toString().trim();

        if (isAddMerchant) {
            // A new record whose name, account ID and PIN are all blank is treated as abandoned:
            // the screen closes with nothing saved, whatever the sub ID holds.
            if (TextUtils.isEmpty(gatewayMerchantName) &&
                    TextUtils.isEmpty(acctID) &&
                    TextUtils.isEmpty(merchantPIN)) {
                return true;
            }

            if (!Helper.saveMerchant(this, null, gatewayMerchantName, acctID, subID, merchantPIN)) {
                return false;
            }
        } else {
            // Edit mode always calls the save, passing the loaded ID instead of the null used for
            // a new record.
            if (!Helper.saveMerchant(this, current_merchantID, gatewayMerchantName, acctID, subID, merchantPIN)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the fields in order and stops at the first failure, showing one dialog and focusing
     * that field. The account ID needs at least five characters after the caller's trim, so "1234"
     * fails and "12345" passes.
     */
    private boolean validateFields(String gatewayMerchantName, String acctID, String merchantPIN) {
        boolean bRet = true;

        if (TextUtils.isEmpty(gatewayMerchantName)) {
            Helper.showDialog(this, "", getResources().getString(R.string.error_no_business_name));
            bRet = false;
            gateway_merchant_name.requestFocus();
        } else if (TextUtils.isEmpty(acctID) || acctID.length() < 5) {
            Helper.showDialog(this, "", getResources().getString(R.string.error_no_merchant_acctid));
            bRet = false;
            gateway_merchant_acctid.requestFocus();
        } else if (TextUtils.isEmpty(merchantPIN)) {
            Helper.showDialog(this, "", getResources().getString(R.string.error_no_merchant_pin));
            bRet = false;
            gateway_merchant_pin.requestFocus();
        }
        return bRet;
    }

    /**
     * Showing does nothing if the bar is already visible. Hiding always also returns focus to the
     * placeholder view.
     */
    private void showCancelDoneButtons(boolean bShow) {
        if (bShow) {
            if (merchant_cancel_done_section.getVisibility() == View.GONE) {
                merchant_cancel_done_section.setVisibility(View.VISIBLE);
            }
        } else {
            merchant_cancel_done_section.setVisibility(View.GONE);
            findViewById(R.id.merchant_dummy_text).requestFocus();
        }
    }


    @Override
    public void onBackPressed() {

        // While an edit is pending, Back is swallowed and the user must cancel or press done
        // first. With no edit pending, Back closes without going through the save path.
        if (merchant_cancel_done_section.getVisibility() == View.GONE) {
            super.onBackPressed();
        }
    }


    /**
     * Saves and finishes only when no edit is pending; otherwise the call has no effect. A failed
     * save says so and keeps the form open.
     */
    private void onCloseMerchantSettings() {
        if (merchant_cancel_done_section.getVisibility() == View.GONE) {
            if (saveGatewaySettingChanges()) {
                finish();
            } else {
                Helper.showDialog(this, "", getResources().getString(R.string.error_save_merchant));
            }
        }

    }
}

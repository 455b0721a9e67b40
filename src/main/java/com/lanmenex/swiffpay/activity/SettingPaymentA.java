/*
 * Runs the payment settings screen: onCreate looks up the views, attaches listeners and then calls
 * initializeSettingPaymentPage, which creates the Setting object and seeds the checkboxes from it.
 * Each checkbox listener writes its toggle straight into that Setting. The row listeners open
 * other settings screens. The merchant PIN row opens a dialog that validates locally and then
 * sends a change request through VelsafenInterface. The SDK replies through
 * onReceiveChangeMerchantPin on this same activity. Leaving by back or home calls
 * saveSettingChanges, which writes the void and refund checkbox states once more.
 */
package com.lanmenex.swiffpay.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.DeviceInfo;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VelsafenInterfaceListener;
import com.velsafen.sdk.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers itself as the VelsafenInterface listener; of its callbacks only
 * onReceiveChangeMerchantPin and onReceiveSSLError do anything, and the rest are empty.
 */
public class SettingPaymentA extends ActionBarActivity implements VelsafenInterfaceListener {

    private LinearLayout tax_section, tip_section, void_section, refund_section, settle_section, references_section;
    /**
     * Bound in onCreate and read back by saveSettingChanges when the user leaves the screen.
     */
    public CompoundButton void_checkbox, refund_checkbox, settle_checkbox, tip_checkbox;
    private TextView void_label, refund_label, reference_field_label;
    /**
     * Counts how many of the names bbpos, unimag and goldenseed appear in the SDK's reader support
     * list, so it ranges from 0 to 3; initializeSettingPaymentPage resets and recounts it.
     */
    private int audioReaderCount;
    /**
     * Assigned only in initializeSettingPaymentPage; the checkbox listeners and saveSettingChanges
     * dereference it, so they need that method to have run first.
     */
    private Setting setting;
    /**
     * Request code used when starting StaffManageA for a result; onActivityResult has no case for
     * it, so the result reaches the superclass unchanged.
     */
    private static final int manageStaffPage_intent_code = 3;
    ProgressDialog pd;

    /**
     * Stores each void toggle at once; saveSettingChanges later writes the same checkbox state
     * again through setPaymentSettings.
     */
    private CompoundButton.OnCheckedChangeListener voidCheckboxListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setting.enableVoid(isChecked);
        }
    };
    private CompoundButton.OnCheckedChangeListener refundCheckboxListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setting.enableRefund(isChecked);
        }
    };

    /**
     * Tip is not part of saveSettingChanges, so this listener is the only place this screen stores
     * the tip flag.
     */
    private CompoundButton.OnCheckedChangeListener tipCheckboxListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setting.enableTip(isChecked);
            Log.d("settingmerchanta", String.valueOf(setting.isTipEnabled()));
        }
    };

    /**
     * The settle checkbox is never seeded in initializeSettingPaymentPage, and its section is set
     * to GONE there.
     */
    private CompoundButton.OnCheckedChangeListener settleCheckboxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setting.enableSettle(isChecked);
        }
    };


    /**
     * Unlike the other rows, starts its screen for a result, using request code 3.
     */
    private View.OnClickListener manageStaffClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("manageStaffClickListener", "onClick");
            Intent intent = new Intent(SettingPaymentA.this, StaffManageA.class);
            startActivityForResult(intent, manageStaffPage_intent_code);
        }
    };

    private View.OnClickListener taxSectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("taxSectionClickListener", "onClick");
            Intent intent = new Intent(SettingPaymentA.this, SettingTaxA.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener tipSectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("tipSectionClickListener", "onClick");
            Intent intent = new Intent(SettingPaymentA.this, SettingTipA.class);
            startActivity(intent);
        }
    };


    private View.OnClickListener referenceSectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("referenceSectionClickListener", "onClick");
            Intent intent = new Intent(SettingPaymentA.this, SettingReferenceA.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener readerSectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("readerSectionClickListener", "onClick");
            Intent intent = new Intent(SettingPaymentA.this, ReaderSupportA.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener rkiSectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("rkiSectionClickListener", "onClick");
            Intent intent = new Intent(SettingPaymentA.this, RKIActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Opens the merchant PIN dialog, which runs the whole change flow.
     */
    private View.OnClickListener changeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showChangeMerchantPinDialog();
        }
    };

    /**
     * The view fields must be bound before initializeSettingPaymentPage runs, because that method
     * sets checkbox states and section visibility on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingpaymentform);
        Log.v("SettingPaymentA", "onCreate");
        Helper.initActionBar(this, getResources().getString(R.string.payment_setting_label));

        tax_section = (LinearLayout) findViewById(R.id.tax_section);

        tip_section = (LinearLayout) findViewById(R.id.tip_section);

        refund_section = (LinearLayout) findViewById(R.id.refund_section);
        void_section = (LinearLayout) findViewById(R.id.void_section);
        settle_section = (LinearLayout) findViewById(R.id.settle_section);
        references_section = (LinearLayout) findViewById(R.id.reference_section);
        void_checkbox = (CompoundButton) findViewById(R.id.void_checkbox);
        refund_checkbox = (CompoundButton) findViewById(R.id.refund_checkbox);

        settle_checkbox = (CompoundButton) findViewById(R.id.settle_checkbox);
        tip_checkbox = (CompoundButton) findViewById(R.id.tip_checkbox);
        void_label = (TextView) findViewById(R.id.void_label);
        refund_label = (TextView) findViewById(R.id.refund_label);

        reference_field_label = (TextView) findViewById(R.id.reference_fields);

        tax_section.setOnClickListener(taxSectionClickListener);

        tip_section.setOnClickListener(tipSectionClickListener);

        references_section.setOnClickListener(referenceSectionClickListener);

        // At this point setting is still null; initializeSettingPaymentPage assigns it before its
        // setChecked calls can trigger these listeners.
        void_checkbox.setOnCheckedChangeListener(voidCheckboxListener);
        refund_checkbox.setOnCheckedChangeListener(refundCheckboxListener);
        settle_checkbox.setOnCheckedChangeListener(settleCheckboxListener);
        tip_checkbox.setOnCheckedChangeListener(tipCheckboxListener);
        findViewById(R.id.staff_section).setOnClickListener(manageStaffClickListener);
        findViewById(R.id.reader_section).setOnClickListener(readerSectionClickListener);
        findViewById(R.id.rki_section).setOnClickListener(rkiSectionClickListener);
        findViewById(R.id.change_merchant_pin_section).setOnClickListener(changeButtonListener);


        initializeSettingPaymentPage();


    }


    /**
     * Builds the PIN dialog from an inflated layout. Builder buttons dismiss the dialog after
     * their handler runs, so a failed validation closes it and leaves only the error dialog. A
     * passing validation shows the processing dialog and sends the request.
     * onReceiveChangeMerchantPin later closes that processing dialog.
     */
    private void showChangeMerchantPinDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.change_merchantpin_dialog, null);

        // Declared final so the anonymous positive-button listener can read the fields when it is
        // clicked.
        final EditText old_merchantpin = (EditText) view.findViewById(R.id.merchant_pin_old);
        final EditText new_merchantpin = (EditText) view.findViewById(R.id.merchant_pin_new);
        final EditText confirm_merchantpin = (EditText) view.findViewById(R.id.merchant_pin_confirm);

        builder.setView(view)
                .setTitle(R.string.header_merchant_pin_change)
                .setPositiveButton(R.string.change_btn_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (validateChangeMerchantPinDialog(old_merchantpin.getText().toString(), new_merchantpin.getText().toString(), confirm_merchantpin.getText().toString())) {
                            Helper.showProcessingDialog(SettingPaymentA.this);

                            // Both PINs and the value of setting.useNonce() go into the request
                            // map as strings under the keys DeviceNonce, NewPin and OldPin.
                            HashMap<String, String> request = new HashMap<>();
                            request.put("DeviceNonce", setting.useNonce() + "");
                            request.put("NewPin", new_merchantpin.getText().toString());
                            request.put("OldPin", old_merchantpin.getText().toString());

                            // This activity is passed both as the context and as the listener that
                            // receives the reply.
                            VelsafenInterface.getInstance().changeMerchantPin(SettingPaymentA.this, SettingPaymentA.this, request);

                        }

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, showing a single error
     * dialog. For example, with merchantpinLength 6 and old PIN "1234", the first check passes and
     * the second shows old_merchant_pin_error_2, so it returns false. The confirmation is compared
     * only after both lengths pass, so matching it also implies the correct length.
     */
    private boolean validateChangeMerchantPinDialog(String oldpin, String newpin, String confirmpin) {
        boolean validationStatus = true;
        if (oldpin.equals("")) {
            Helper.showDialog(this, "", getResources().getString(R.string.old_merchant_pin_error_1));
            validationStatus = false;
        } else if (oldpin.length() != setting.merchantpinLength) {
            Helper.showDialog(this, "", getResources().getString(R.string.old_merchant_pin_error_2));
            validationStatus = false;
        } else if (newpin.equals("")) {
            Helper.showDialog(this, "", getResources().getString(R.string.new_merchant_pin_error_1));
            validationStatus = false;
        } else if (newpin.length() != setting.merchantpinLength) {
            Helper.showDialog(this, "", getResources().getString(R.string.new_merchant_pin_error_2));
            validationStatus = false;
        } else if (!newpin.equals(confirmpin)) {
            Helper.showDialog(this, "", getResources().getString(R.string.confirm_merchant_pin_error_1));
            validationStatus = false;
        }
        return validationStatus;
    }


    /**
     * Home saves the checkbox states before finishing; any other item is left to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                saveSettingChanges();
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;

        }
        return result;
    }

    /**
     * Portrait is forced on phones and on any device below Honeycomb. Tablets on Honeycomb or
     * later keep their default orientation.
     */
    @Override
    protected void onResume() {
        //force to be in portrait mode
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        super.onResume();
    }

    /**
     * The switch has only a default branch, so every result, including one for request code 3, is
     * logged and passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult requestCode", Integer.toString(requestCode));
        Log.d("onActivityResult resultCode", Integer.toString(resultCode));

        switch (requestCode) {

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Saves before calling super, because the default back handling finishes the activity.
        saveSettingChanges();
        super.onBackPressed();
    }

    /**
     * Writes only the void and refund states. Tip is stored by its listener, and settle is not
     * saved here.
     */
    private void saveSettingChanges() {
        setting.setPaymentSettings(void_checkbox.isChecked(), refund_checkbox.isChecked());
    }

    private void initializeSettingPaymentPage() {
        setting = new Setting(this);

        // Builds a new Setting on each call, so values are read fresh from it every time the page
        // is initialized.
        Log.d("setting.reader", setting.reader);
        audioReaderCount = 0;
        ArrayList<String> readerList = VelsafenInterface.getInstance().getReaderSupportList();
        // Each name found adds one. For example, a list holding bbpos and unimag gives a count of
        // 2.
        if (readerList.contains("bbpos")) {
            audioReaderCount++;
        }
        if (readerList.contains("unimag")) {
            audioReaderCount++;
        }
        if (readerList.contains("goldenseed")) {
            audioReaderCount++;
        }



        tax_section.setVisibility(View.VISIBLE);

        // Attaching the listeners first means a change here calls enableVoid, enableRefund or enableTip with
        // the stored value it was just read from.
        void_checkbox.setChecked(setting.void_enable);
        refund_checkbox.setChecked(setting.refund_enable);
        tip_checkbox.setChecked(setting.tip_enable);

        // Of the sections, tax, void and tip are shown, while settle and refund are hidden.
        settle_section.setVisibility(View.GONE);

        void_section.setVisibility(View.VISIBLE);

        // Although the refund row is hidden, refund_checkbox is still seeded from refund_enable
        // and saved by saveSettingChanges. The stored refund flag is therefore written back with
        // the value it was read from.
        refund_section.setVisibility(View.GONE);


        tip_section.setVisibility(View.VISIBLE);


    }

    /**
     * Enables or disables the reference row, the void and refund checkboxes and their labels
     * together, so they always share one state.
     */
    private void enableViews(boolean value) {
        references_section.setEnabled(value);
        void_checkbox.setEnabled(value);
        refund_checkbox.setEnabled(value);
        void_label.setEnabled(value);
        refund_label.setEnabled(value);
        reference_field_label.setEnabled(value);
    }

    /**
     * Closes the processing dialog opened by the PIN dialog and shows the server message whatever
     * the code is.
     */
    @Override
    public void onReceiveChangeMerchantPin(String code, String message) {
        Helper.dismissDialog();
        Helper.showDialog(this, "", message);

    }

    @Override
    public void onReceiveCheckAutoSettlement(HashMap<String, String> result) {

    }

    @Override
    public void onReceiveCheckMerchantResult(String code, String message) {

    }

    @Override
    public void onReceiveCreateUser(String code, String message, String userName, String userPin) {

    }

    @Override
    public void onReceiveResendUserPin(String code, String message) {

    }

    @Override
    public void onReceiveChangeUserPin(String code, String message) {

    }

    @Override
    public void onReceiveUserList(String code, String message, ArrayList<UserInfo> accounts) {

    }

    @Override
    public void onReceiveLinkedUserList(String code, String message, ArrayList<String> accounts) {

    }

    @Override
    public void onReceiveDeviceList(String code, String message, ArrayList<DeviceInfo> devices) {

    }

    @Override
    public void onReceiveUserDetail(String code, String message, UserInfo userInfo) {

    }

    @Override
    public void onReceiveDeviceDetail(String code, String message, DeviceInfo deviceInfo) {

    }

    @Override
    public void onReceiveCreateDevice(String code, String message) {

    }

    @Override
    public void onReceiveEditUser(String code, String message) {

    }

    @Override
    public void onReceiveEditDevice(String code, String message) {

    }

    /**
     * Shows a dialog that closes the app, with a message Helper derives from the SSL error code.
     */
    @Override
    public void onReceiveSSLError(int code) {
        Helper.showCustomCloseAppDialog(this, "", Helper.getVerifyServerErrorMsg(SettingPaymentA.this, code));
    }
}

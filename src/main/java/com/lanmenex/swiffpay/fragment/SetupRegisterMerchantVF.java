/*
 * Shows a business registration form: name, two address lines, email, a dialling-code spinner,
 * contact number and referral code. The form is submitted in two steps, first through
 * Helper.registerMerchant and then, if that returns true, to the Velsafen SDK. The fragment passes
 * itself as the SDK's RegisterMerchantInterfaceListener, so the result arrives in
 * onReceiveFailResult or onReceiveSuccessResult. The register button is disabled while a request
 * is pending, and both callbacks enable it again. Text watchers and the click handler share the
 * has* flags, using the same pattern: a valid mark as the user types, and marks plus a dialog for
 * the first error on submit. Only a successful result clears the form.
 */
package com.lanmenex.swiffpay.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.activity.PrivacyPolicyA;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.CountryCodeAdapter;
import com.lanmenex.swiffpay.utils.DiallingCountryCode;
import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.RegisterMerchantInterfaceListener;
import com.velsafen.sdk.VelsafenInterface;

import java.util.HashMap;

public class SetupRegisterMerchantVF extends Fragment implements RegisterMerchantInterfaceListener {

    EditText register_business_name;
    EditText register_business_addr1;
    EditText register_business_addr2;
    EditText register_business_email;
    Spinner contact_countrycode_spinner;
    EditText register_business_contact_no;
    EditText register_referral_code;
    Button register_button;
    TextView terms_of_use;
    TextView privacy;
    /**
     * Each flag lets its watcher call showFieldIsValid(true) only when a field changes from
     * invalid to valid; the click handler sets the flag to false for the field it rejects.
     */
    private boolean hasBusinessName = false;
    private boolean hasAddr1 = false;
    private boolean hasEmail = false;
    private boolean hasContactNo = false;

    Setting setting;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.merchant_register, container, false);

        register_business_name = (EditText) rootView.findViewById(R.id.register_business_name);
        register_business_addr1 = (EditText) rootView.findViewById(R.id.register_business_addr1);
        register_business_addr2 = (EditText) rootView.findViewById(R.id.register_business_addr2);
        register_business_email = (EditText) rootView.findViewById(R.id.register_business_email);
        contact_countrycode_spinner = (Spinner) rootView.findViewById(R.id.contact_countrycode_spinner);
        register_business_contact_no = (EditText) rootView.findViewById(R.id.register_business_contact_no);
        register_referral_code = (EditText) rootView.findViewById(R.id.register_referral_code);
        register_button = (Button) rootView.findViewById(R.id.register_button);
        terms_of_use = (TextView) rootView.findViewById(R.id.terms_of_use);
        privacy = (TextView) rootView.findViewById(R.id.privacy);
        String strTermsOfUse = "<u>" + getResources().getString(R.string.label_termsofuse) + "</u>";
        terms_of_use.setText(Html.fromHtml(strTermsOfUse));
        String strPrivacy = "<u>" + getResources().getString(R.string.label_privacy) + "</u>";
        privacy.setText(Html.fromHtml(strPrivacy));

        // set the countrycode-phonenumber list
        CountryCodeAdapter dataAdapter = new CountryCodeAdapter(getActivity(), android.R.layout.simple_spinner_item);
        contact_countrycode_spinner.setAdapter(dataAdapter);
        contact_countrycode_spinner.setSelection(0);

        register_button.setOnClickListener(registerButtonListener);
        terms_of_use.setOnClickListener(termsOfUseButtonListener);
        privacy.setOnClickListener(privacyButtonListener);

        register_business_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means a field holding only spaces counts as empty and resets the flag.
                String sValue = s.toString().trim();
                if (!TextUtils.isEmpty(sValue)) {
                    if (hasBusinessName == false) {
                        Helper.showFieldIsValid(register_business_name, true);
                        hasBusinessName = true;
                    }
                } else {
                    hasBusinessName = false;
                }
            }
        });

        register_business_addr1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String sValue = s.toString().trim();
                if (!TextUtils.isEmpty(sValue)) {
                    if (hasAddr1 == false) {
                        Helper.showFieldIsValid(register_business_addr1, true);
                        hasAddr1 = true;
                    }
                } else {
                    hasAddr1 = false;
                }
            }
        });

        register_business_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String sValue = s.toString().trim();
                if (!TextUtils.isEmpty(sValue)) {
                    if (hasEmail == false) {
                        Helper.showFieldIsValid(register_business_email, true);
                        hasEmail = true;
                    }
                } else {
                    hasEmail = false;
                }
            }
        });

        register_business_contact_no.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String sValue = s.toString().trim();
                if (!TextUtils.isEmpty(sValue)) {
                    if (hasContactNo == false) {
                        Helper.showFieldIsValid(register_business_contact_no, true);
                        hasContactNo = true;
                    }
                } else {
                    hasContactNo = false;
                }
            }
        });

        setting = new Setting(getActivity());

        return rootView;
    }

    private View.OnClickListener registerButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String business_name = register_business_name.getText().toString().trim();
            String business_addr1 = register_business_addr1.getText().toString().trim();
            String business_addr2 = register_business_addr2.getText().toString().trim();
            String email = register_business_email.getText().toString().trim();
            // The cast assumes every item CountryCodeAdapter supplies is a DiallingCountryCode;
            // its code string is sent with any "+" removed by formData.
            String contact_countrycode = ((DiallingCountryCode) contact_countrycode_spinner.getSelectedItem()).code;
            String contact_no = register_business_contact_no.getText().toString().trim();
            String referral_code = register_referral_code.getText().toString().trim();
            if (TextUtils.isEmpty(business_name)) {
                Helper.showFieldIsValid(register_business_name, false);
            }
            if (TextUtils.isEmpty(business_addr1)) {
                Helper.showFieldIsValid(register_business_addr1, false);
            }
            if (TextUtils.isEmpty(email)) {
                Helper.showFieldIsValid(register_business_email, false);
            }
            if (TextUtils.isEmpty(contact_no)) {
                Helper.showFieldIsValid(register_business_contact_no, false);
            }

            if (TextUtils.isEmpty(business_name)) {
                hasBusinessName = false;
                Helper.showDialog(getActivity(),"", getActivity().getResources().getString(R.string.error_no_business_name));
                register_business_name.requestFocus();
            } else if (TextUtils.isEmpty(business_addr1)) {
                hasAddr1 = false;
                Helper.showDialog(getActivity(), "", getActivity().getResources().getString(R.string.error_no_business_addr1));
                register_business_addr1.requestFocus();
            } else if (TextUtils.isEmpty(email) || Helper.validateEmail(email) == false) {
                hasEmail = false;
                Helper.showDialog(getActivity(), "", getActivity().getResources().getString(R.string.error_invalid_business_email));
                register_business_email.requestFocus();
            } else if (TextUtils.isEmpty(contact_no) || contact_no.length() < 7) {
                hasContactNo = false;
                Helper.showDialog(getActivity(), "", getActivity().getResources().getString(R.string.error_no_business_contactno));
                register_business_contact_no.requestFocus();
            } else {
                // we need to make a call to Velsafen SDK to register
                boolean success = Helper.registerMerchant(getActivity(), business_name, business_addr1, business_addr2, email, contact_countrycode, contact_no, referral_code);
                if (success) {
                    // Disabling the button stops a second submission while the SDK request is
                    // pending; it is enabled again in both result callbacks.
                    register_button.setEnabled(false);
                    VelsafenInterface.getInstance().registerMerchant(getActivity(), SetupRegisterMerchantVF.this, formData(business_name, business_addr1, business_addr2, email, contact_countrycode, contact_no, referral_code));
                }
            }
        }
    };

    private View.OnClickListener termsOfUseButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent i = new Intent(getActivity(), PrivacyPolicyA.class);
            i.putExtra("header", getActivity().getResources().getString(R.string.label_termsofuse));
            startActivity(i);
        }
    };

    private View.OnClickListener privacyButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(getActivity(), PrivacyPolicyA.class);
            i.putExtra("header", getActivity().getResources().getString(R.string.label_privacy));
            startActivity(i);
        }
    };

    /**
     * Builds the key/value map sent to the SDK. Optional fields go in as empty strings rather than
     * being left out, and the dialling code loses its "+" signs, so "+44" becomes "44".
     */
    private HashMap<String, String> formData(String business_name, String business_addr1, String business_addr2, String email, String contact_countrycode, String contact_no, String referral_code) {
        HashMap<String, String> data = new HashMap<>();
        data.put("business_legal_name", business_name);
        data.put("business_address_line1", business_addr1);
        data.put("business_address_line2", business_addr2);
        data.put("email_contact_address", email);
        data.put("contact_country_code", contact_countrycode.replace("+", ""));
        data.put("contact_number", contact_no);
        data.put("referral_code", referral_code);

        return data;
    }

    /**
     * Setting each field to "" fires its watcher with empty text, which also resets the matching
     * has* flag to false.
     */
    private void clearPage() {
        register_business_name.setText("");
        register_business_addr1.setText("");
        register_business_addr2.setText("");
        register_business_email.setText("");
        contact_countrycode_spinner.setSelection(0);
        register_business_contact_no.setText("");
        register_referral_code.setText("");
    }

    /**
     * Both callbacks show their dialog only while the fragment is still attached when the SDK
     * responds.
     */
    @Override
    public void onReceiveFailResult(String msg) {
        Log.d("onReceiveFailResult", msg);
        // The button is enabled again before the attach check, so a later visit to a retained view
        // is not left with a disabled button even when no dialog can be shown.
        register_button.setEnabled(true);
        if (getActivity() == null) {
            return;
        }
        Helper.showDialog(getActivity(), getActivity().getResources().getString(R.string.register_unsuccessful_header), getActivity().getResources().getString(R.string.register_unsuccessful_msg));
    }

    @Override
    public void onReceiveSuccessResult(String msg) {
        register_button.setEnabled(true);
        if (getActivity() == null) {
            return;
        }
        // The dialog is shown before clearPage, and the form is cleared only on success; after a
        // failure the user's input stays in place for a retry.
        Helper.showDialog(getActivity(), getActivity().getResources().getString(R.string.register_successful_header), getActivity().getResources().getString(R.string.register_successful_msg));
        clearPage();
    }
}

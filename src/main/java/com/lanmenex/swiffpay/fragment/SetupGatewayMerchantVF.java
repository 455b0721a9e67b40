/*
 * Shows a form for entering gateway merchant details (merchant name, account ID, sub ID and PIN),
 * saves them through Helper.saveMerchant, and lets the host activity close the setup dialog once
 * the save succeeds. Text watchers on the three required fields and the Get Started click handler
 * share the has* flags. The watchers mark a field valid as soon as its content becomes acceptable.
 * The click handler marks empty fields invalid and reports the first failing field in a dialog.
 * The Terms of Use and Privacy links both open PrivacyPolicyA, which is told which page to show
 * through a "header" extra.
 */
package com.lanmenex.swiffpay.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.activity.MerchantGatewayTabA;
import com.lanmenex.swiffpay.activity.PrivacyPolicyA;
import com.lanmenex.swiffpay.utils.Helper;

public class SetupGatewayMerchantVF extends Fragment {

    EditText setup_merchantname;
    EditText setup_acctid;
    EditText setup_subid;
    EditText setup_merchantpin;
    Button getStartedBtn;
    TextView terms_of_use;
    TextView privacy;
    /**
     * Each flag records whether its field was last judged valid, so the watcher calls
     * showFieldIsValid(true) only when a field goes from invalid to valid, not on every keystroke;
     * the click handler also sets a flag to false on failure, so the next acceptable edit marks
     * the field valid again.
     */
    private boolean hasMerchantName = false;
    private boolean hasAcctId = false;
    private boolean hasMerchantPin = false;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(
                R.layout.merchant_setup, container, false);

        setup_merchantname = (EditText) rootView.findViewById(R.id.setup_merchantname);
        setup_acctid = (EditText) rootView.findViewById(R.id.setup_acctid);
        setup_subid = (EditText) rootView.findViewById(R.id.setup_subid);
        setup_merchantpin = (EditText) rootView.findViewById(R.id.setup_merchantpin);
        getStartedBtn = (Button) rootView.findViewById(R.id.getstarted_button);
        terms_of_use = (TextView) rootView.findViewById(R.id.terms_of_use);
        privacy = (TextView) rootView.findViewById(R.id.privacy);
        // Wrapping the label in <u> tags makes Html.fromHtml render it underlined, so the text
        // reads as a link.
        String strTermsOfUse = "<u>" + getResources().getString(R.string.label_termsofuse) + "</u>";
        terms_of_use.setText(Html.fromHtml(strTermsOfUse));
        String strPrivacy = "<u>" + getResources().getString(R.string.label_privacy) + "</u>";
        privacy.setText(Html.fromHtml(strPrivacy));

        // The listeners are instance fields initialised when the fragment is constructed, so they
        // are already non-null when onCreateView runs.
        getStartedBtn.setOnClickListener(getStartedButtonListener);
        terms_of_use.setOnClickListener(termsOfUseButtonListener);
        privacy.setOnClickListener(privacyButtonListener);

        setup_merchantname.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means a field holding only spaces counts as empty.
                String sValue = s.toString().trim();
                if (!TextUtils.isEmpty(sValue)) {
                    if (hasMerchantName == false) {
                        Helper.showFieldIsValid(setup_merchantname, true);
                        hasMerchantName = true;
                    }
                } else {
                    // Clearing the field only resets the flag; the invalid mark appears only when
                    // Get Started is pressed.
                    hasMerchantName = false;
                }
            }
        });

        setup_acctid.addTextChangedListener(new TextWatcher() {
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
                // The valid mark appears only for exactly five characters after trimming: "12345"
                // marks the field, while "1234" or "123456" leave hasAcctId false.
                if (!TextUtils.isEmpty(sValue) && sValue.length() == 5) {
                    if (hasAcctId == false) {
                        Helper.showFieldIsValid(setup_acctid, true);
                        hasAcctId = true;
                    }
                } else {
                    hasAcctId = false;
                }
            }
        });

        setup_merchantpin.addTextChangedListener(new TextWatcher() {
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
                    if (hasMerchantPin == false) {
                        Helper.showFieldIsValid(setup_merchantpin, true);
                        hasMerchantPin = true;
                    }
                } else {
                    hasMerchantPin = false;
                }
            }
        });

        return rootView;
    }

    private View.OnClickListener getStartedButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The sub ID is read but never checked, so it may be empty when passed to
            // saveMerchant.
            String gatewayMerchantName = setup_merchantname.getText().toString().trim();
            String acctID = setup_acctid.getText().toString().trim();
            String subID = setup_subid.getText().toString().trim();
            String merchantPIN = setup_merchantpin.getText().toString().trim();
            // This first pass marks every empty required field invalid at once; the else-if chain
            // below then reports only the first failing field, checked in the order name, account
            // ID, PIN.
            if (TextUtils.isEmpty(gatewayMerchantName)) {
                Helper.showFieldIsValid(setup_merchantname, false);
            }
            if (TextUtils.isEmpty(acctID)) {
                Helper.showFieldIsValid(setup_acctid, false);
            }
            if (TextUtils.isEmpty(merchantPIN)) {
                Helper.showFieldIsValid(setup_merchantpin, false);
            }

            if (TextUtils.isEmpty(gatewayMerchantName)) {
                hasMerchantName = false;
                Helper.showDialog(getActivity(), "", getActivity().getResources().getString(R.string.error_no_business_name));
                setup_merchantname.requestFocus();
            } else if (TextUtils.isEmpty(acctID) || acctID.length() < 5) {
                hasAcctId = false;
                Helper.showDialog(getActivity(), "", getActivity().getResources().getString(R.string.error_no_merchant_acctid));
                setup_acctid.requestFocus();
            } else if (TextUtils.isEmpty(merchantPIN)) {
                hasMerchantPin = false;
                Helper.showDialog(getActivity(), "", getActivity().getResources().getString(R.string.error_no_merchant_pin));
                setup_merchantpin.requestFocus();
            } else {

                // If saveMerchant returns false, this handler shows nothing and leaves the form as
                // it is.
                boolean success = Helper.saveMerchant(getActivity(), null, gatewayMerchantName, acctID, subID, merchantPIN);
                if (success) {
                    Helper.showDialog(getActivity(), getActivity().getResources().getString(R.string.success_merchant_header), getActivity().getResources().getString(R.string.success_merchant_msg), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MerchantGatewayTabA) getActivity()).closeSetupGatewayDialog();
                            }
                        }, "", "");
                }
            }
        }
    };

    private View.OnClickListener termsOfUseButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Differs from the privacy listener only in the header string passed to
            // PrivacyPolicyA.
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


}

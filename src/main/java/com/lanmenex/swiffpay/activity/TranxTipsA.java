/*
 * Shows a tip-selection screen for a charge passed in through the launching Intent, then hands the
 * chosen tip to the next screen. initializePage reads the amounts and the card or cash details
 * from the Intent and sorts the three configured tip rates. It precomputes each rate's tip in
 * cents and shows the charge plus that tip. The three tip sections, the exact-tip dialog and the
 * no-tip button all end in showNextPage. That method stores the tip in the tip field and picks a
 * cash, card or signature-receipt path from flags set during initialization. onActivityResult
 * relays the next screen's OK result to this activity's caller and finishes.
 */
package com.lanmenex.swiffpay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.lanmenex.swiffpay.utils.Helper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Fields are filled by initializePage and read later by the click listeners, showNextPage and
 * onActivityResult, so initializePage must run before any of them.
 */
public class TranxTipsA extends ActionBarActivity {

    private Setting setting;
    private LinearLayout payment_tax_section, payment_tax_field;
    private LinearLayout tip1percent_section, tip2percent_section,tip3percent_section;
    private LinearLayout exact_tip_section;
    private TextView tip1_percent, tip2_percent, tip3_percent;
    private TextView tip1_currency, tip2_currency, tip3_currency;
    private TextView tip1_value, tip2_value, tip3_value;
    /**
     * amount_in_cent is the charged amount in cents. initial_amount_in_cent is the base the tip
     * percentages are applied to. exacttip_in_cent holds the digits typed in the exact-tip dialog.
     */
    private String amount_in_cent, initial_amount_in_cent, exacttip_in_cent;
    private TextView currency;
    private TextView amountDisplayText;
    private TextView including_tax_field_rate;
    //cash
    private boolean isCash=false;
    /**
     * amount, total_amount, tax and the ref fields are copied from the Intent only in the cash
     * case. tip is overwritten by every showNextPage call and is returned to the caller on a
     * receipt result.
     */
    private String amount, total_amount, tax, tip, tip1_total_in_cent, tip2_total_in_cent,tip3_total_in_cent;
    private String ref1, ref2, ref3, ref4;

    //card
    private String ccname, ccnum, card_type;
    /**
     * True only when the payment is not cash and the header text matches the card_menu string,
     * ignoring case. It selects the plain receipt path in showNextPage.
     */
    private boolean isCard=false;

    private String reader;

    private Button exact_tip_button, no_tip_button;

    /**
     * Tip amounts in cents as decimal strings, one per sorted rate, passed unchanged by the three
     * tip-section listeners.
     */
    private String tip1_in_cent, tip2_in_cent, tip3_in_cent;

    /**
     * The views are looked up and the listeners attached before initializePage, which writes into
     * those views. The listener fields are field initializers, so they already exist at this
     * point.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.tipview);
        currency = (TextView) findViewById(R.id.currency);
        amountDisplayText = (TextView) findViewById(R.id.total_amount);
        payment_tax_section = (LinearLayout) findViewById(R.id.payment_tax_section);
        payment_tax_field = (LinearLayout) findViewById(R.id.payment_tax_field);
        including_tax_field_rate = (TextView) findViewById(R.id.including_tax_field_rate);
        tip1percent_section = (LinearLayout) findViewById(R.id.tip1percent_section);
        tip1_percent = (TextView) findViewById(R.id.tip1_percent);
        tip1_currency = (TextView) findViewById(R.id.tip1_currency);
        tip1_value = (TextView) findViewById(R.id.tip1_value);
        tip2percent_section = (LinearLayout) findViewById(R.id.tip2percent_section);
        tip2_percent = (TextView) findViewById(R.id.tip2_percent);
        tip2_currency = (TextView) findViewById(R.id.tip2_currency);
        tip2_value = (TextView) findViewById(R.id.tip2_value);
        tip3percent_section = (LinearLayout) findViewById(R.id.tip3percent_section);
        tip3_percent = (TextView) findViewById(R.id.tip3_percent);
        tip3_currency = (TextView) findViewById(R.id.tip3_currency);
        tip3_value = (TextView) findViewById(R.id.tip3_value);
        exact_tip_section = (LinearLayout) findViewById(R.id.exact_tip_section);
        exact_tip_button = (Button) findViewById(R.id.exact_tip_button);
        no_tip_button = (Button) findViewById(R.id.no_tip_button);
        tip1percent_section.setOnClickListener(tip1BtnListener);
        tip2percent_section.setOnClickListener(tip2BtnListener);
        tip3percent_section.setOnClickListener(tip3BtnListener);
        exact_tip_button.setOnClickListener(exactTipBtnListener);
        no_tip_button.setOnClickListener(noTipBtnListener);
        initializePage();

    }

    /**
     * Both amount extras must parse as long values, otherwise Long.parseLong below throws
     * NumberFormatException. A missing or empty initial amount falls back to amount_in_cent.
     */
    public void initializePage() {
        setting = new Setting(TranxTipsA.this);
        currency.setText(setting.currency_code);
        tip1_currency.setText(setting.currency_code);
        tip2_currency.setText(setting.currency_code);
        tip3_currency.setText(setting.currency_code);

        Intent intent = getIntent();
        String header_text = "";
        initial_amount_in_cent = intent.getStringExtra("initial_amount_in_cent");
        amount_in_cent = intent.getStringExtra("amount_in_cent");

        if (initial_amount_in_cent == null || TextUtils.isEmpty(initial_amount_in_cent))
            initial_amount_in_cent = amount_in_cent;

        header_text = intent.getStringExtra("header_text");
        
        ccname = intent.getStringExtra("ccname");
        ccnum = intent.getStringExtra("ccnum");
        card_type = intent.getStringExtra("card_type");
        reader = intent.getStringExtra("reader");
        // Null reader and card_type become empty strings, so the contentEquals call below can run
        // on an absent card_type.
        if(reader==null)
        	reader="";
        if(card_type==null)
        	card_type="";
        // A card_type of exactly "cash" takes the cash path, and only then are the cash-specific
        // extras read.
        if(card_type.contentEquals("cash"))
        {
            isCash=true;
        	amount = intent.getStringExtra("amount");
            total_amount = intent.getStringExtra("total_amount");
            tax = intent.getStringExtra("tax");
            ref1 = intent.getStringExtra("ref1");
            ref2 = intent.getStringExtra("ref2");
            ref3 = intent.getStringExtra("ref3");
            ref4 = intent.getStringExtra("ref4");      	
        	
        }
        else
        {
        	if(header_text.equalsIgnoreCase(getResources().getString(R.string.card_menu)))
        		isCard=true;
        }
        Helper.initActionBar(this, header_text);
        
        // This local amount shadows the amount field, so the cash amount read above is not changed
        // by the display formatting.
        String amount = Helper.formatNumberToCurrency(amount_in_cent, setting.currency_code);
        amountDisplayText.setText(amount);

        if (setting.isTaxEnabled()) {
            payment_tax_field.setVisibility(View.VISIBLE);
            payment_tax_section.setBackgroundColor(getResources().getColor(R.color.tax_field_on));
            // The tax ratio is shown followed by a percent sign, and only when tax is enabled in
            // the settings.
            Double taxRatio = setting.getTaxRatio();
            String tax = Helper.formatTrim(taxRatio, setting.currency_code);
            including_tax_field_rate.setText(tax + "%");
        }

        if (setting.isExactTipEnabled()) {
            exact_tip_section.setVisibility(View.VISIBLE);
         }

        // The rates are sorted in ascending order, so tip1 is always the smallest and tip3 the
        // largest, whatever order the settings hold them in. Rates are fractions, for example 0.15
        // is shown as 15%.
        ArrayList<Float> tipArray = new ArrayList<Float>();
        tipArray.add(setting.getTip1Rate());
        tipArray.add(setting.getTip2Rate());
        tipArray.add(setting.getTip3Rate());
        Collections.sort(tipArray);

        Long initialamount = Long.parseLong(initial_amount_in_cent);
        Long chargeAmount = Long.parseLong(amount_in_cent);

        // A zero or negative base falls back to the charge. For example, a base of 0 with a charge
        // of 1000 cents gives a 15% tip of 150 cents.
        if (initialamount <= 0)
            initialamount = chargeAmount;


        //min
        tip1_percent.setText(Math.round(tipArray.get(0) * 100) + "%");
        // The rate is rounded to the whole percent the label shows before it is applied. The
        // result is rounded to the nearest cent. For example, 1234 cents at 15% gives
        // 1234 * 15 / 100 = 185.1, which becomes 185. The tip is based on initialamount but added
        // to chargeAmount.
        Long tip1Amount = Math.round(initialamount * Math.round(tipArray.get(0) * 100) / 100d);
        tip1_in_cent = String.valueOf(tip1Amount);
        tip1_total_in_cent = String.valueOf(chargeAmount + tip1Amount);
        String tip1Total = Helper.formatNumberToCurrency(tip1_total_in_cent, setting.currency_code);
        tip1_value.setText(tip1Total);

		//mid
		tip2_percent.setText(Math.round(tipArray.get(1) * 100) + "%");
        // The middle rate is handled the same way. For example, a base of 1000, a charge of 1100
        // and 20% give a tip of 200 and a displayed total of 1300 cents.
        Long tip2Amount = Math.round(initialamount * Math.round((tipArray.get(1)) * 100) / 100d);
        tip2_in_cent = String.valueOf(tip2Amount);
        tip2_total_in_cent = String.valueOf(chargeAmount + tip2Amount);
        String tip2Total = Helper.formatNumberToCurrency(tip2_total_in_cent, setting.currency_code);
        tip2_value.setText(tip2Total);

        //max
        tip3_percent.setText(Math.round((tipArray.get(2)) * 100) + "%");
        // The largest rate is computed the same way as the two before it.
        Long tip3Amount = Math.round(initialamount * Math.round((tipArray.get(2)) * 100) / 100d);
        tip3_in_cent = String.valueOf(tip3Amount);
        tip3_total_in_cent = String.valueOf(chargeAmount + tip3Amount);
        String tip3Total = Helper.formatNumberToCurrency(tip3_total_in_cent, setting.currency_code);
        tip3_value.setText(tip3Total);
    }

    /**
     * Home finishes the activity without setting a result, so the caller receives RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {

            /* Respond to the action bar's Up/Home button */
        case android.R.id.home:
            finish();
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;

        }
        return ret;

    }

    /**
     * Each tip listener reads its cents string when clicked, so it uses whatever initializePage
     * last computed.
     */
    private View.OnClickListener tip1BtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showNextPage(tip1_in_cent);
        }
    };

    private View.OnClickListener tip2BtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            showNextPage(tip2_in_cent);

        }
    };

    private View.OnClickListener tip3BtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            showNextPage(tip3_in_cent);

        }
    };

    private View.OnClickListener exactTipBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

			 showAddTipDialog();

         }
    };

    /**
     * An empty string means no tip, and showNextPage turns it into an empty tip value.
     */
    private View.OnClickListener noTipBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showNextPage("");


        }
    };


    /**
     * Builds a modal dialog whose field is reformatted as currency while the user types. On
     * confirm, the separators are stripped again and the digits go to showNextPage as cents.
     */
    private void showAddTipDialog()
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.addtip_dialog, null);
        final EditText tip = (EditText) view.findViewById(R.id.tip);
        tip.setHint(Helper.formatNumberToCurrency("0", setting.currency_code));
        TextView currency = (TextView) view.findViewById(R.id.currency);
        currency.setText(setting.currency_code);
        tip.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The field is reformatted on a short insert, on a deletion and on a
                // multi-character insert into an empty range. A replacement, where both before and
                // count are at least one, is skipped. The setText below is such a replacement of
                // the whole text, so the reformatting does not trigger itself again.
                boolean flagsChanged = false;

                if(s.length() != 0)
                    if (count <= 1 && before ==0)
                        flagsChanged = true;
                    else if (count<1 && before>=1)
                        flagsChanged = true;
                    else if(count> 1 && before ==0 )
                        flagsChanged = true;

                if (flagsChanged) {

                    // Separators are stripped to get the raw digit string, which is then formatted
                    // again with the currency code.
                    String amount_in_cent= Helper.removeSeparator(s.toString());
                    CharSequence amount = Helper.formatNumberToCurrency(amount_in_cent, setting.currency_code);
                    tip.setText(amount);

                    // setText resets the cursor, so it is moved back to the end so that the next
                    // keystroke appends.
                    Editable etext = tip.getText();
                    Selection.setSelection(etext, tip.length());


                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        builder.setView(view).setTitle(R.string.tip_dlg_add_tip)
                .setPositiveButton(R.string.add_tip_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        exacttip_in_cent= Helper.removeSeparator(tip.getText().toString());
                        showNextPage(exacttip_in_cent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });
        // With cancelable off, the back key and touches outside the dialog do not dismiss it, so
        // only the two buttons close it.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        // Asks for the soft keyboard to be shown as soon as the dialog opens, so the tip can be
        // typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

    }

    /**
     * Converts the cents string into the tip field through Helper.formatNumberWithDecimal, or into
     * an empty string when none is given. The tip field is what onActivityResult later returns.
     * The branch then follows isCash, then isCard, then the signature path.
     */
    public void showNextPage(String tip_amount_in_cent)
    {

        if(tip_amount_in_cent!=null&&!TextUtils.isEmpty(tip_amount_in_cent))
            tip= Helper.formatNumberWithDecimal(String.valueOf(tip_amount_in_cent));
        else
            tip= "";
        if (isCash)
        {

                // If the amount, tip and tax together exceed the limit, this activity returns
                // RESULT_OK with exceed_max set instead of opening the cash screen.
                if(Helper.isAmountExceed(Helper.processTotalAmount(amount, tip, tax)))
                {
                    Intent intent = new Intent();
                    intent.putExtra("exceed_max", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else
                {
                    Intent rintent = new Intent(TranxTipsA.this, TranxCashA.class);
                    rintent.putExtra("tax", tax);
                    rintent.putExtra("tip", tip);
                    rintent.putExtra("amount", amount);
                    // The tip is added to total_amount with an empty tax argument, while amount is
                    // passed on without the tip.
                    rintent.putExtra("total_amount", Helper.processTotalAmount(total_amount, tip, ""));
                    rintent.putExtra("ref1", ref1);
                    rintent.putExtra("ref2", ref2);
                    rintent.putExtra("ref3", ref3);
                    rintent.putExtra("ref4", ref4);
                    startActivityForResult(rintent,
                            GlobalVariables.RequestCode.cash_dialog_intent
                                    .ordinal());
                }



        }
        else if(isCard)
        {
            // The card path passes only the action-bar flag and no amounts or tip.
            Intent rintent = new Intent(TranxTipsA.this,
            SendingReceiptActivity.class);

            rintent.putExtra("show_actionbar", true);
            startActivityForResult(rintent,
                    GlobalVariables.RequestCode.receipt_dialog_intent
                            .ordinal());

        }
        else
        {
            // This path asks for a signature. The amount sent excludes the tip, which is passed
            // separately.
            Intent rintent = new Intent(TranxTipsA.this,
            SendingReceiptActivity.class);

            rintent.putExtra("show_actionbar", true);
            rintent.putExtra("show_signature", true);
            rintent.putExtra("amount", Helper.formatNumberToCurrency(amount_in_cent, setting.currency_code));
            rintent.putExtra("tip", tip);

            rintent.putExtra("ccname", ccname );
            rintent.putExtra("ccnum", ccnum);
            rintent.putExtra("card_type", card_type);
            startActivityForResult(rintent,
                    GlobalVariables.RequestCode.receipt_dialog_intent
                            .ordinal());

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is turned back into the enum by ordinal, matching the ordinal used when
        // each screen was started.
        Log.d("onActivityResult requestCode", String.valueOf(requestCode));
        switch (GlobalVariables.RequestCode.values()[requestCode]) {
            case receipt_dialog_intent:

                // Only an OK result finishes this activity. Any other result leaves the tip screen
                // open so another tip can be chosen. The signature is forwarded only when it is
                // non-empty.
                if (resultCode == RESULT_OK) {

                    Intent intent = new Intent();

                    String signature = data.getStringExtra("signature");
                    if(!TextUtils.isEmpty(signature))
                        intent.putExtra("signature", signature);

                    String customer_email = data
                            .getStringExtra("customer_email");
                    String mobile = data.getStringExtra("mobile");
                    intent.putExtra("customer_email", customer_email);
                    intent.putExtra("mobile", mobile);

                    intent.putExtra("tip", tip);

                    setResult(RESULT_OK, intent);
                    finish();

                }
                break;
            case cash_dialog_intent:

                // A confirmed cash screen is passed up as RESULT_OK with no extras.
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && !getResources().getBoolean(R.bool.is_tablet)) {
        }
    }

    /**
     * Phones, and devices below Honeycomb, are locked to sensor portrait. Tablets on Honeycomb or
     * later may rotate freely. The orientation is requested before super.onResume runs.
     */
    @Override
    public void onResume() {
        Log.d("TranxTipsA", "onResume");
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getResources().getBoolean(
                R.bool.is_tablet)))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        super.onResume();
    }


}

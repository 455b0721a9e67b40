/*
 * Coordinates card, manual-entry, ACH and cash payments between the app's PaymentListener, three
 * reader wrappers (USB, audio and Bluetooth) and the VelsafenInterface SDK. A start method records
 * the command and, for a void or refund, copies the selected history entry into fields. It then
 * either hands control to the connected reader or builds a request map and calls makeTransaction,
 * which passes the map to the SDK on the UI thread. SDK and reader callbacks route the host reply
 * by reader type, may send it back to the reader for EMV completion or start a reversal, and
 * finally save the result to history and show it. Because this state lives in fields of one shared
 * instance, init must run before any processing and setListener before any result arrives.
 */
package com.lanmenex.swiffpay.device;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.listener.PaymentListener;
import com.lanmenex.swiffpay.listener.ReaderListener;
import com.lanmenex.swiffpay.listener.ReaderStatusListener;
import com.lanmenex.swiffpay.model.History;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.ChargeSlipInterfaceListener;
import com.velsafen.sdk.DBModel;
import com.velsafen.sdk.GeoLocationInterfaceListener;
import com.velsafen.sdk.NetworkTaskInterfaceListener;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.TransactionInterfaceListener;
import com.velsafen.sdk.VerifyServerInterfaceListener;
import com.velsafen.sdk.SendSignatureInterfaceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PaymentController implements ReaderListener, TransactionInterfaceListener, ChargeSlipInterfaceListener, NetworkTaskInterfaceListener, SendSignatureInterfaceListener, GeoLocationInterfaceListener, VerifyServerInterfaceListener
{
    /**
     * One shared instance, created lazily by getInstance; every field below is shared state that
     * carries one transaction from its start method through the SDK and reader callbacks.
     */
    private static PaymentController instance = null;
    /**
     * Supplies amounts, tip, tax, references, PIN and the current history entry, and receives
     * every dialog, message and result; most paths call it without a null check, so it must be set
     * before processing starts.
     */
    PaymentListener paymentListener;
    ReaderStatusListener readerStatusListener;
    /**
     * Cast to Activity for SDK calls and for runOnUiThread, so the context passed to init has to
     * be an Activity or those casts throw ClassCastException.
     */
    Context context;
    private USBReader usbReader;
    private AudioReader audioReader;
    private BluetoothReaderDevice bluetoothReader;
    /**
     * Set by setSignature and copied into the request by makeTransaction only for commands that
     * take a card-present signature and only when isSignatureAfter is off.
     */
    private String signature;
    private String inter_app_extra;
    /**
     * These four fields are copied from the selected History entry on void or refund, and
     * makeTransaction sends them only for those two commands; query_transaction_ref also picks the
     * history row that saveToHistory marks voided.
     */
    private String transaction_ref;
    private String transaction_num;
    private String query_transaction_ref;
    private String order_info;
    /**
     * Holds the host reply of an EMV transaction until the reader reports its final outcome in
     * onReceiveReaderResult. It starts as an empty map, so isEmpty and get work before any reply,
     * and showTransactionDialog clears it.
     */
    private HashMap<String, String> approvedResult = new HashMap<String, String>();
    /**
     * A non-null value is a pending decline or reversal reply, and onReceiveReaderResult shows it
     * in preference to the reader's own result; showTransactionDialog resets it to null.
     */
    private HashMap<String, String> declineResult = null;
    /**
     * The code compares this against "pay", "cash", "void" and "refund". It is overwritten by each
     * start method and read again by later callbacks and by saveToHistory, so a new start during a
     * pending transaction changes how that transaction's result is routed.
     */
    private String command;
    /**
     * AIDs kept in the same order as the labels passed to showAIDList, so the index the user picks
     * in selectAid addresses the matching AID.
     */
    private ArrayList<String> AIDList = new ArrayList<String>();
    /**
     * One-shot flags, set by the manual and ACH start methods and cleared by
     * onReceiveTransactionResult before it routes the reply.
     */
    private boolean isManualKeyIn = false;
    private boolean isACH = false;
    /**
     * Gate for requestChargeSlip: when false, no charge slip request is sent for any result path.
     */
    private boolean sendChargeSlip = false;
    /**
     * An empty string means the card type is still unknown; it is filled from the history entry,
     * from a typed card number, or from the reply's cc_number in onReceiveTransactionResult.
     */
    private String card_type = "";
    private String history_id = "";
    private String local_mid = "";
    /**
     * Set to "card" when a reader flow starts. onReaderConnected reports a mid-transaction
     * disconnect only while this equals "card" (ignoring case).
     */
    private String transaction_mode = "";
    /**
     * Set together with sms by setRecipient, and sent as "email" and "mobile" in the card request
     * and as customer_email and mobile in the EMV request.
     */
    private String email = "";
    private String sms = "";

    /**
     * The last request map, reused by continueProcessing and by processReversal. processReversal
     * adds is_reversal and order_info to this same map, and onReceiveMakeTransaction replaces it
     * with the SDK's params when a signature is needed.
     */
    private HashMap<String, String> lastTransactionData;
    /**
     * True while the signature page is up; it is cleared by setSignature, by the timeout task and
     * by onReceiveReaderResult, and each of these stops or ignores the timer so the page is left
     * only once.
     */
    public boolean isSignaturePageShowing = false;
    /**
     * Reported by the reader wrappers through setReaderConnected; it decides which wrapper handles
     * connection checks, AID selection, processing start and the host reply.
     */
    private GlobalVariables.ReaderType readerConnected = GlobalVariables.ReaderType.none;
    /**
     * Set by processReversal so that the next host reply is handled as a reversal reply. standard
     * comes from a lost server connection or a reader outside its online phase, and reader comes
     * from a reader-side decline or requestReversal.
     */
    private GlobalVariables.ReversalType reversalType = GlobalVariables.ReversalType.none;

    /**
     * Decided by onReceiveMakeTransaction and forced true for EMV. showTransactionDialog uses it
     * only when the result map has no requireSignature entry of its own.
     */
    private boolean requireSignature;
    //Timer for signature time out
    private Timer userResponseTimer;

    /**
     * Lazily creates the single controller; callers still have to call init on it before starting
     * any transaction.
     */
    public static PaymentController getInstance()
    {
        if(instance == null)
        {
            instance = new PaymentController();
        }
        return instance;
    }

    private PaymentController()
    {

    }

    /**
     * Setting has to be created before initReaders, because the audio reader is built with
     * setting.reader.
     */
    public void init(Context context)
    {
        setting = new Setting(context);
        this.context = context;
        initReaders();
    }

    /**
     * Re-created in startProcessing and refreshed in makeTransaction, saveToHistory and
     * onReaderConnected, so changes to the settings take effect on the next transaction.
     */
    Setting setting;

    /**
     * A null readerStatusCallback leaves the existing reader status listener in place, while the
     * payment listener is replaced unconditionally, including by null.
     */
    public void setListener(PaymentListener paymentCallback, ReaderStatusListener readerStatusCallback)
    {
        paymentListener = paymentCallback;
        if(readerStatusCallback != null)
        {
            readerStatusListener = readerStatusCallback;
        }
    }

    public void setReaderStatusListener(ReaderStatusListener callback)
    {
        readerStatusListener = callback;
    }

    /**
     * Builds a new wrapper for each of the three reader kinds, handing each one this controller as
     * its ReaderListener; calling it again replaces the earlier wrappers.
     */
    public void initReaders()
    {
        initAudioReaders(setting.reader);
        initBluetoothReaders();
        initUSBReader();
    }

    private void initAudioReaders(String reader) {
        audioReader = new AudioReader(context, this, reader);
    }

    private void initBluetoothReaders()
    {
        bluetoothReader = new BluetoothReaderDevice(context, this);
    }

    private void initUSBReader()
    {
        usbReader = new USBReader(context, this);
    }

    /**
     * Merges the reader or form params with listener values and current settings into the key set
     * the SDK expects. It stores the map as lastTransactionData and then submits it on the UI
     * thread, so the result arrives later through the SDK callbacks.
     */
    private void makeTransaction(HashMap<String, String> params)
    {
        setting.refresh();
        final String amount_in_cent = paymentListener.getAmount();

        final HashMap<String,String> transactionData = new HashMap<String,String>();
        transactionData.put("command", command);
        transactionData.put("mid", setting.mid);
        transactionData.put("payment_gateway", "PLG");
        transactionData.put("pg_mid", paymentListener.getMerchantAcctID());
        transactionData.put("pg_setting1", paymentListener.getMerchantSubID());
        transactionData.put("pg_setting2", paymentListener.getMerchantPIN());
        transactionData.put("ccname", params.get("ccname"));
        transactionData.put("ccnum", params.get("ccnum"));
        transactionData.put("expiry_yyyy", params.get("expiry_yyyy"));
        transactionData.put("expiry_mm", params.get("expiry_mm"));
        transactionData.put("currency_code", setting.currency_code);
        // The amount is taken from the listener in cents and formatted for the configured currency
        // code through Helper.
        transactionData.put("amount", Helper.formatNumberToCurrency(amount_in_cent,
                setting.currency_code));

        // A tip is sent only for "pay" and only when tipping is enabled and the listener returns a
        // non-empty tip; tax and tax rate are sent for "pay" and "cash" when tax is enabled.
        if(setting.isTipEnabled())
        {
            String tip = paymentListener.getTip();
            if(tip != null && !TextUtils.isEmpty(tip) && command.equals("pay")) {
                transactionData.put("tip", Helper.formatNumberToCurrency(tip, setting.currency_code));
            }
        }
        if(setting.isTaxEnabled() && ( command.equals("pay") || command.equals("cash")))
        {
            String tax = paymentListener.getTax();
            if(tax != null && !TextUtils.isEmpty(tax))
            {
                transactionData.put("tax_amount", tax);
            }
            String taxRate = paymentListener.getTaxRate();
            if(taxRate != null && !TextUtils.isEmpty(taxRate))
            {
                transactionData.put("tax_rate", taxRate);
            }
        }
        transactionData.put("ref1", paymentListener.getRef1());
        transactionData.put("ref2", paymentListener.getRef2());
        transactionData.put("ref3", paymentListener.getRef3());
        transactionData.put("ref4", paymentListener.getRef4());
        transactionData.put("email", email);
        transactionData.put("mobile", sms);

        //void permission
        if(command.equals("pay") || command.equals("cash") ||
                (command.equals("void") && VelsafenInterface.getInstance().getCardPresentVoid().trim().equals("1")) ||
                (command.equals("refund") && setting.isCardPresentRefund)) {
            // When isSignatureAfter is set, the signature is left out of this request even for the
            // commands listed above.
            if(!setting.isSignatureAfter){
                transactionData.put("signature", signature);
            }
        }

        transactionData.put("extra", inter_app_extra);

        // mode and emvData travel together: emvData is copied only when the params carry a mode
        // key.
        if(params.containsKey("mode")){
            transactionData.put("mode", params.get("mode"));
            transactionData.put("emvData", params.get("emvData"));
        }

        // The reader named by the params takes priority; otherwise the reader configured in
        // settings is reported.
        if(params.containsKey("reader")) {
            transactionData.put("reader", params.get("reader"));
        }else{
            transactionData.put("reader", setting.reader);
        }

        if(params.containsKey("fallback_msr")){
            transactionData.put("fallback_msr", "1");
        }

        // Track data is sent only as a pair: if either the ksn or the cipher_text is empty,
        // neither is added. The PIN pair below follows the same rule.
        if(!TextUtils.isEmpty(params.get("ksn")) && !TextUtils.isEmpty(params.get("cipher_text"))) {
            transactionData.put("ksn", params.get("ksn"));
            transactionData.put("cipher_text", params.get("cipher_text"));
        }

        if(!TextUtils.isEmpty(params.get("pin_ksn")) && !TextUtils.isEmpty(params.get("pin_cipher_text"))) {
            transactionData.put("pin_ksn", params.get("pin_ksn"));
            transactionData.put("pin_cipher_text", params.get("pin_cipher_text"));
        }

        if(setting.geo_loc_enable){
            transactionData.put("use_geo_location", "1");
        }

        // The original transaction's references go out only for refund or void, compared here
        // without regard to case.
        if(command.equalsIgnoreCase("refund") || command.equalsIgnoreCase("void")) {
            transactionData.put("transaction_ref", transaction_ref);
            transactionData.put("transaction_num", transaction_num);
            transactionData.put("query_transaction_ref", query_transaction_ref);
            transactionData.put("order_info", order_info);
            transactionData.put("history_id", history_id);
            transactionData.put("local_mid", local_mid);
        }

        if(params.containsKey("acctname")) {
            transactionData.put("acctname", params.get("acctname"));
        }
        if(params.containsKey("ckacct")) {
            transactionData.put("ckacct", params.get("ckacct"));
        }
        if(params.containsKey("ckaba")) {
            transactionData.put("ckaba", params.get("ckaba"));
        }
        if(params.containsKey("processing_type")) {
            transactionData.put("processing_type", params.get("processing_type"));
        }

        // Saved before the asynchronous submit so that a later reversal or continueProcessing can
        // resend the same request.
        lastTransactionData = transactionData;
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                VelsafenInterface.getInstance().makeTransaction((Activity)context,PaymentController.this,PaymentController.this, PaymentController.this, transactionData);
            }
        });
    }

    /**
     * Builds the EMV request as an ampersand-joined key=value string rather than a map, appending
     * each value as it is. The SDK receives it together with the listener's PIN and the reader
     * named in params.
     */
    private void makeEmvTransaction(HashMap<String, String> params)
    {
        String amount_in_cent = paymentListener.getAmount();
        String tip = Helper.removeSeparator(paymentListener.getTip());

        String transactionData = "mid=" + setting.mid;
        transactionData = transactionData + "&provider_name=" + VelsafenInterface.getInstance().getProviderName();
        // A ksn is appended only when the params contain one of exactly 20 characters; any other
        // length is dropped silently.
        if(params.containsKey("ksn"))
            if(params.get("ksn").length() == 20)
                transactionData = transactionData + "&ksn=" + params.get("ksn");

        transactionData = transactionData + "&command=" + command;
        // A fresh order_info is made by concatenating mid, device id and the current milliseconds;
        // for example, mid "M1", device "D9" and 123456 ms give "M1D9123456".
        transactionData = transactionData + "&order_info=" + setting.mid + VelsafenInterface.getInstance().getDeviceId(context) + System.currentTimeMillis();
        transactionData = transactionData + "&amount=" + amount_in_cent;
        transactionData = transactionData + "&ref_1=" + paymentListener.getRef1();
        transactionData = transactionData + "&ref_2=" + paymentListener.getRef2();
        transactionData = transactionData + "&ref_3=" + paymentListener.getRef3();
        transactionData = transactionData + "&ref_4=" + paymentListener.getRef4();
        transactionData = transactionData + "&customer_email=" + email;
        transactionData = transactionData + "&mobile=" + sms;
        transactionData = transactionData + "&send_notification_in_bg=2";

        // The tip has its separators removed first and is sent only for "pay" with tipping
        // enabled, formatted through Helper.formatNumberToDecimal.
        if(setting.isTipEnabled() && tip != null && !TextUtils.isEmpty(tip) && command.equals("pay"))
        {
            transactionData = transactionData + "&tip=" + Helper.formatNumberToDecimal(tip);
        }
        if(setting.isTaxEnabled() && ( command.equals("pay") || command.equals("cash")))
        {
            String tax = paymentListener.getTax();
            if(tax != null && !TextUtils.isEmpty(tax))
            {
               transactionData = transactionData + "&tax_amount=" + tax;
            }
            String taxRate = paymentListener.getTaxRate();
            if(taxRate != null && !TextUtils.isEmpty(taxRate))
            {
                transactionData = transactionData + "&tax_rate=" + taxRate;
            }
        }

        // Device id and nonce are added only when the device is activated with FGS.
        if(VelsafenInterface.getInstance().isActivatedWithFGS(context)){
            transactionData = transactionData + "&device_id=" + VelsafenInterface.getInstance().getDeviceId(context);
            transactionData = transactionData + "&device_nonce=" + String.valueOf(setting.useNonce());
        }

        transactionData = transactionData + "&random_no=" + Helper.randomNumber();
        VelsafenInterface.getInstance().makeEmvTransaction((Activity)context, this,this, transactionData, paymentListener.getPin(), params.get("reader"));
    }


    /**
     * Maps each reader type to the wrapper that can check it. For none, or any type without a
     * case, it reports "not connected" straight to readerStatusListener, which therefore must be
     * set.
     */
    public void checkReaderConnection()
    {
        switch (readerConnected){
            case ibank:
                usbReader.checkReader();
                break;
            case magswipeonly:
            case bbpos:
                audioReader.checkReader();
                break;
            case miura:
            case ST100:
                bluetoothReader.checkReader();
                break;
            default:
                readerStatusListener.readerConnected(false);
                break;
        }
    }

    public AudioReader getAudioReader()
    {
        return audioReader;
    }

    public USBReader getUSBReader()
    {
        return usbReader;
    }

    public BluetoothReaderDevice getBluetoothReader()
    {
        return bluetoothReader;
    }

    @Override
    public PaymentListener getPaymentListener()
    {
        return paymentListener;
    }

    @Override
    public void setReaderConnected(GlobalVariables.ReaderType readerType)
    {
        this.readerConnected = readerType;
    }

    @Override
    public GlobalVariables.ReaderType getReaderConnected()
    {
        return readerConnected;
    }

    /**
     * PIN entry is forwarded only to the bbpos audio reader; for any other reader type the PIN is
     * ignored.
     */
    public void sendPin(String pin)
    {
        if(readerConnected == GlobalVariables.ReaderType.bbpos)
        {
            audioReader.sendPin(pin);
        }
    }

    /**
     * Stops the signature timeout before storing the signature, so that the timer cannot send the
     * user back to the main screen after a signature has arrived.
     */
    public void setSignature(String signature)
    {
        if(isSignaturePageShowing){
            stopTimeoutTimer();
            isSignaturePageShowing = false;
        }
        this.signature = signature;
    }

    public void setSendChargeSlip(boolean sendchargeslip){
        sendChargeSlip = sendchargeslip;
    }

    public void setRecipient(String email, String sms)
    {
        this.email = email;
        this.sms = sms;
    }

    /**
     * The index must be valid for AIDList as filled by onReceiveSelectAIDCommand. ibank readers
     * and bbpos readers on the web kernel send the chosen AID to the network with command "05";
     * miura and other bbpos readers take the index; other reader types ignore the call.
     */
    public void selectAid(int index)
    {
        switch (readerConnected)
        {
            case ibank:
                VelsafenInterface.getInstance().sendPlainDataToNetwork(Helper.commandToSend("05", AIDList.get(index)));
                break;
            case miura:
                bluetoothReader.selectAid(index);
                break;
            case bbpos:
                if(audioReader.isWebKernel){
                    VelsafenInterface.getInstance().sendPlainDataToNetwork(Helper.commandToSend("05", AIDList.get(index)));
                }else{
                    audioReader.selectAid(index);
                }
                break;
        }
    }
    
    /**
     * Re-reads settings, records the command and shows a prompt, swipe-or-chip for "pay" on ST100
     * or miura readers and processing otherwise. A void or refund copies the original's data from
     * the current history entry. If that command does not need the card present, it goes to the
     * no-card path without using a reader; otherwise the connected reader's wrapper takes over.
     */
    public void startProcessing(String command)
    {
        setting = new Setting(context);
        this.command = command;
        //display appropriate message (ST100/Miura readers -> swipe or chip)
        if(command.equals("pay") && (readerConnected == GlobalVariables.ReaderType.ST100 || readerConnected == GlobalVariables.ReaderType.miura)){
            paymentListener.showMessageOnDialog(context.getResources().getString(R.string.msg_swipe_or_chip));
        }else{
            paymentListener.showMessageOnDialog(context.getResources().getString(R.string.msg_processing));
        }
        
        card_type = "";
        transaction_mode = "card";
        // For void and refund, query_transaction_ref is set to the same transaction_ref;
        // saveToHistory later uses it to mark the original entry voided.
        if(command.equals("void") || command.equals("refund")) {
            History history = paymentListener.getCurrentHistory();
            transaction_ref = history.transaction_ref;
            transaction_num = history.transaction_num;
            query_transaction_ref = history.transaction_ref;
            order_info =  history.order_info;
            history_id =  history.history_id;
            local_mid = history.local_mid;
            card_type = history.card_type;
            transaction_mode = history.transaction_mode;

            // Void follows the SDK's card-present-void value, where only "1" after trimming
            // requires the card; refund follows the local isCardPresentRefund setting.
            if(command.equals("void"))
            {
                if(!VelsafenInterface.getInstance().getCardPresentVoid().trim().equals("1")) {
                    startProcessingVoidNoCard();
                    return;
                }
            }else {
                if(!setting.isCardPresentRefund){
                    startProcessingRefundNoCard();
                    return;
                }
            }
        }else{
            // A new sale is booked under the merchant the listener currently has selected.
            local_mid = paymentListener.getCurrentMerchantLocalId();
        }

        // Each case starts the reader's own flow, which reports back through
        // onReceiveMakeTransaction or onReceiveMakeEmvTransaction; none shows the
        // reader-disconnected error instead.
        switch (readerConnected)
        {
            case ibank:
                usbReader.startProcessing();
                break;
            case miura:
                bluetoothReader.startProcessing(setting.currency_code);
                break;
            case bbpos:
            case magswipeonly:
                audioReader.startProcessing(setting.currency_code);
                break;
            case ST100:
                bluetoothReader.startProcessing(setting.currency_code);
                break;
            case none:
                startProcessingNoReader();
                break;
        }
    }

    /**
     * Sends typed card details straight to makeTransaction without a reader. Only void is sent to
     * the no-card path here; a refund goes ahead with the typed card whatever isCardPresentRefund
     * says.
     */
    public void startProcessingManualKeyIn(String command, String ccnum, String ccname, String expiry_mm, String expiry_yyyy, String ref1, String ref2, String ref3, String ref4)
    {
        paymentListener.showMessageOnDialog(context.getResources().getString(R.string.msg_processing));
        this.command = command;
        // Set before the request so that onReceiveTransactionResult routes the reply to
        // processManualKeyInResult, whatever reader type is connected.
        isManualKeyIn = true;

        card_type = "";
        transaction_mode = "";
        if(command.equals("void") || command.equals("refund")) {
            History history = paymentListener.getCurrentHistory();
            transaction_ref = history.transaction_ref;
            transaction_num = history.transaction_num;
            query_transaction_ref = history.transaction_ref;
            order_info =  history.order_info;
            history_id =  history.history_id;
            local_mid = history.local_mid;

            if(command.equals("void"))
            {
                if(!VelsafenInterface.getInstance().getCardPresentVoid().trim().equals("1")) {
                    startProcessingVoidNoCard();
                    return;
                }
            }
        }else{
            local_mid = paymentListener.getCurrentMerchantLocalId();
        }
        // The card type is worked out from the typed number and later written into the result by
        // processManualKeyInResult.
        card_type = Helper.getCardType(ccnum);
        HashMap<String,String> transactionData = new HashMap<String,String>();
        transactionData.put("ccname", ccname);
        transactionData.put("ccnum", ccnum);
        transactionData.put("expiry_yyyy", expiry_yyyy);
        transactionData.put("expiry_mm", expiry_mm);
        transactionData.put("ref_1", ref1);
        transactionData.put("ref_2", ref2);
        transactionData.put("ref_3", ref3);
        transactionData.put("ref_4", ref4);
        this.makeTransaction(transactionData);
    }

    /**
     * Submits a bank-account payment by reusing the card request, with an empty card number, fixed
     * placeholder expiry values and processing_type "ACH". isACH makes the reply go to
     * processACHResult.
     */
    public void startProcessingACH(String command, String acctName, String acctNum, String acctABA)
    {
        paymentListener.showMessageOnDialog(context.getResources().getString(R.string.msg_processing));
        this.command = command;
        isACH = true;

        if(command.equals("void") || command.equals("refund")) {
            History history = paymentListener.getCurrentHistory();
            transaction_ref = history.transaction_ref;
            transaction_num = history.transaction_num;
            query_transaction_ref = history.transaction_ref;
            order_info =  history.order_info;
            history_id =  history.history_id;
            local_mid = history.local_mid;

            if(command.equals("void"))
            {
                if(!VelsafenInterface.getInstance().getCardPresentVoid().trim().equals("1")) {
                    startProcessingVoidNoCard();
                    return;
                }
            }
        }else{
            local_mid = paymentListener.getCurrentMerchantLocalId();
        }

        HashMap<String,String> transactionData = new HashMap<String,String>();
        transactionData.put("ccnum", "");
        transactionData.put("ccname", acctName);
        transactionData.put("acctname", acctName);
        transactionData.put("ckacct", acctNum);
        transactionData.put("ckaba", acctABA);
        transactionData.put("processing_type", "ACH");
        transactionData.put("expiry_yyyy", "xxxx");
        transactionData.put("expiry_mm", "xx");
        this.makeTransaction(transactionData);
    }

    /**
     * Records a cash sale locally without contacting the SDK. The response code "0" makes
     * saveToHistory store it as settled, and saveToHistory also overwrites "type" with the current
     * command.
     */
    public void startProcessingCash(String command)
    {
        this.command = command;
        HashMap<String,String> cashTransaction = new HashMap<String,String>();
        String amount_in_cent = paymentListener.getAmount();
        String initial_amount_in_cent = paymentListener.getInitialAmount();
        String time = Helper.getCurrentDeviceTime();
        cashTransaction.put("type", command);
        cashTransaction.put("transaction_response_code", "0");
        cashTransaction.put("amount", Helper.formatNumberToCurrency(amount_in_cent, setting.currency_code));
        cashTransaction.put("initial_amount", Helper.formatNumberToCurrency(initial_amount_in_cent, setting.currency_code));
        cashTransaction.put("order_info", setting.mid + VelsafenInterface.getInstance().getDeviceId(context) + System.currentTimeMillis());
        if(setting.isTipEnabled())
        {
            // The tip is stored only when tipping is enabled and the separator-stripped value is
            // non-empty.
            String tip_in_cent = Helper.removeSeparator(paymentListener.getTip());
            if(tip_in_cent != null && !TextUtils.isEmpty(tip_in_cent))
            {
                cashTransaction.put("tip", Helper.formatNumberToCurrency(tip_in_cent, setting.currency_code));
            }
        }
        cashTransaction.put("currency", setting.currency_code);
        cashTransaction.put("type", "cash");
        cashTransaction.put("device_time", time);
        cashTransaction.put("transaction_mode", "cash");
        cashTransaction.put("transaction_time", time);
        cashTransaction.put("ref_1", paymentListener.getRef1());
        cashTransaction.put("ref_2", paymentListener.getRef2());
        cashTransaction.put("ref_3", paymentListener.getRef3());
        cashTransaction.put("ref_4", paymentListener.getRef4());

        cashTransaction.put("card_type", "cash");
        saveToHistory(cashTransaction);
    }

    /**
     * Reached from startProcessing when no reader is connected: the processing dialog is closed
     * and the disconnected error shown, and no request is sent.
     */
    private void startProcessingNoReader()
    {
        paymentListener.dismissDialog();
        paymentListener.showMsg("", context.getResources().getString(R.string.error_reader_disconnected));
    }

    /**
     * Builds a void from the stored history card name and number with empty expiry fields, so no
     * card is read. makeTransaction adds the original's references because the command is "void".
     */
    private void startProcessingVoidNoCard()
    {
        HashMap<String,String> transactionData = new HashMap<String,String>();
        History history = paymentListener.getCurrentHistory();
        transactionData.put("ccname", history.ccname);
        transactionData.put("ccnum", history.ccnum);
        transactionData.put("expiry_yyyy", "");
        transactionData.put("expiry_mm", "");
        transactionData.put("local_mid", history.local_mid);
        this.makeTransaction(transactionData);
    }

    /**
     * Builds a refund in the same way from stored history data; this path is used only when
     * isCardPresentRefund is off.
     */
    private void startProcessingRefundNoCard()
    {
        HashMap<String,String> transactionData = new HashMap<String,String>();
        History history = paymentListener.getCurrentHistory();
        transactionData.put("ccname", history.ccname);
        transactionData.put("ccnum", history.ccnum);
        transactionData.put("expiry_yyyy", "");
        transactionData.put("expiry_mm", "");
        transactionData.put("local_mid", history.local_mid);
        this.makeTransaction(transactionData);
    }

    public void processPaymentResult()
    {

    }

    @Override
    public void onReceiveSendSignatureResult(HashMap<String, String> result) {
        //not used
    }

    /**
     * A missing connection only closes the dialog. A connection closed with an error also tells
     * the user which service is down.
     */
    @Override
    public void onReceiveNetworkStatus(int result) {
        Log.d("PaymentController", "onReceiveNetworkStatus = " + result);
        if(result == NETWORK_NOT_CONNECTED)
        {
            paymentListener.dismissDialog();
        }
        //3 = webkernel down
        if(result == NETWORK_CLOSE_WITH_ERROR)
        {
            paymentListener.dismissDialog();
            paymentListener.showMsg(context.getString(R.string.error), context.getString(R.string.webkernel_down));
        }
    }

    @Override
    public void onReceiveParsedTransactionResponse(
            HashMap<String, String> result) {
        // The network task is closed before the result is handled, so the handler starts with no
        // open connection.
        VelsafenInterface.getInstance().disconnectNetworkTask((Activity)context);
        onReceiveTransactionResult(result);
    }

    /**
     * Each entry must hold an AID and a hex label separated by a space. The AID is kept for
     * selectAid, and the decoded label is what the user sees.
     */
    @Override
    public void onReceiveSelectAIDCommand(List<String> newAIDList) {
        ArrayList<String> arraylist = new ArrayList<String>();
        AIDList.clear();
        for(int i=0; i<newAIDList.size(); i++)
        {
            // An entry with no space leaves tokens with one element, and tokens[1] then throws
            // ArrayIndexOutOfBoundsException.
            String[] tokens = newAIDList.get(i).split(" ");
            AIDList.add(tokens[0]);
            arraylist.add(Helper.convertHexToString(tokens[1]));
        }
        // The labels are passed in the same order as AIDList, which is what makes the index given
        // to selectAid line up.
        paymentListener.showAIDList(arraylist);
    }

    @Override
    public void onReceiveChargeSlipResult(HashMap<String, String> result) {
    }

    @Override
    public void onReceiveFailedVerifyFgsPin(int errorCode) {
        // Closes the processing dialog before Helper shows the error for the failed FGS PIN check.
        paymentListener.dismissDialog();
        Helper.showFgsFailedError(context, errorCode);
    }

    @Override
    public void onReceivePassVerifyFgsPin(boolean passed) {
    }

    @Override
    public void onReceiveTransactionResult(HashMap<String, String> result) {
        Log.d("PaymentController", "onReceiveTransactionResult");
        Log.d("PaymentController", "isManualKeyIn:" + isManualKeyIn);
        Log.d("PaymentController", "isACH:" + isACH);
        // The one-shot flags are copied into locals and reset first, so the next transaction
        // starts clean whichever branch handles this reply.
        boolean manual_keyin = false;
        boolean ach = false;
        if(isManualKeyIn)
        {
            manual_keyin = true;
            isManualKeyIn = false;
        }
        if(isACH)
        {
            ach = true;
            isACH = false;
        }

        //no connection to the server: reverse the transaction
        if(result.get("transaction_message").equalsIgnoreCase("Unable to connect to the server"))
        {
            // The same request is resent as a reversal with the reply's order_info; its reply
            // comes back through this method and is recognised by reversalType.
            processReversal(result.get("order_info"), GlobalVariables.ReversalType.standard);
        }else if(result.get("transaction_response_code").equalsIgnoreCase("-998"))
        {
            // A "-998" code closes the dialog and shows a host timeout message, with no save to
            // history.
            paymentListener.dismissDialog();
            paymentListener.showMsg("-100", context.getResources().getString(R.string.error_host_timeout));
        }else{
            //check for special condition for void no card
            if(command.equals("void") && !VelsafenInterface.getInstance().getCardPresentVoid().trim().equals("1"))
            {
                // The no-card void and refund checks come before the manual and ACH checks, so
                // such a command is handled here even when it started from manual entry or ACH.
                processVoidNoCardResult(result);
            }else if(command.equals("refund") && !setting.isCardPresentRefund){
                processRefundNoCardResult(result);
            }else{
                //manual key in process is same for all card readers
                if(manual_keyin) {
                    processManualKeyInResult(result);
                }else if(ach) {
                    processACHResult(result);
                }else{
                    // Card reader replies fill the card type from cc_number only when no type is
                    // known yet, for example from a history entry.
                    if((card_type == null || TextUtils.isEmpty(card_type)) && result.containsKey("cc_number")){
                        card_type = Helper.getCardType(result.get("cc_number"));
                    }
                    result.put("card_type", card_type);
                    result.put("transaction_mode", "card");

                    Log.d("readerConnected", readerConnected.name());
                    // Reader type none has no case here, so its reply is neither saved nor shown.
                    switch (readerConnected)
                    {
                        case ibank:
                            processIBankResult(result);
                            break;
                        case magswipeonly:
                            procesMagSwipeOnlyResult(result);
                            break;
                        case bbpos:
                            processBBPOSResult(result);
                            break;
                        case miura:
                            processMiuraResult(result);
                            break;
                        case ST100:
                            processST100Result(result);
                            break;
                    }
                }
            }
        }
    }

    /**
     * ibank replies go straight to history and the dialog, and any pending reversal state is
     * dropped.
     */
    private void processIBankResult(HashMap<String, String> result)
    {
        Log.d("PaymentController", "processIBankResult");
        reversalType = GlobalVariables.ReversalType.none;
        saveToHistory(result);
        showTransactionDialog(result);
        paymentListener.dismissDialog();
    }

    /**
     * Turns lastTransactionData into a reversal request and records the type, so the reader
     * handler treats the next reply as a reversal reply. Unlike makeTransaction, it calls the SDK
     * on the current thread, and lastTransactionData must already be set.
     */
    private void processReversal(String orderInfo, GlobalVariables.ReversalType type)
    {
        Log.d("PaymentController", "processReversal");
        lastTransactionData.put("is_reversal", "1");
        lastTransactionData.put("order_info", orderInfo);
        reversalType = type;
        VelsafenInterface.getInstance().makeTransaction((Activity)context,PaymentController.this,PaymentController.this, PaymentController.this,lastTransactionData);
    }

    private void processVoidNoCardResult(HashMap<String, String> result)
    {
        // A standard reversal flag is cleared here because this path has no reader to return the
        // reversal reply to.
        if(reversalType == GlobalVariables.ReversalType.standard)
        {
            reversalType = GlobalVariables.ReversalType.none;
        }
        // Whether a no-card void asks for a signature depends on isVoidWithSignature: "1" when
        // set, "0" otherwise. This value then takes priority over requireSignature in
        // showTransactionDialog.
        String requireSignatureValue = "";
        if(setting.isVoidWithSignature) {
            requireSignatureValue = "1";
        }else {
            requireSignatureValue = "0";
        }
        Log.d("requireSignature", requireSignatureValue);
        result.put("requireSignature", requireSignatureValue);
        result.put("card_type", card_type);
        result.put("transaction_mode", transaction_mode);
        // The charge slip is requested before the result is saved and shown, using the
        // transaction_ref in the reply.
        requestChargeSlip(result);
        paymentListener.dismissDialog();
        saveToHistory(result);
        showTransactionDialog(result);
    }

    /**
     * Same as the no-card void result except that no requireSignature is set, so
     * showTransactionDialog uses the requireSignature field.
     */
    private  void processRefundNoCardResult(HashMap<String, String> result) {
        result.put("card_type", card_type);
        result.put("transaction_mode", transaction_mode);
        requestChargeSlip(result);
        paymentListener.dismissDialog();
        saveToHistory(result);
        showTransactionDialog(result);
    }

    /**
     * Swipe-only readers have no EMV completion step, so the reply is saved and shown at once.
     */
    private void procesMagSwipeOnlyResult(HashMap<String, String> result)
    {
        Log.d("PaymentController", "procesMagSwipeOnlyResult");
        reversalType = GlobalVariables.ReversalType.standard;
        saveToHistory(result);
        showTransactionDialog(result);
        paymentListener.dismissDialog();
    }


    /**
     * Handles bbpos replies. A reversal reply is held as declineResult; for a reader-side EMV flow
     * it is either returned to the reader with empty data, and shown later by
     * onReceiveReaderResult, or shown now. A normal EMV reply outside the web kernel is parked in
     * approvedResult or declineResult and its ARC, IAD and IS are sent to the reader. Web-kernel
     * and non-EMV replies are shown at once.
     */
    private void processBBPOSResult(HashMap<String, String> result)
    {
        Log.d("PaymentController", "processBBPos");
        String response_code = result.get("transaction_response_code");
        String message = result.get("transaction_message");
        if(reversalType != GlobalVariables.ReversalType.none){
            declineResult = result;
            // The reader completion step applies only to EMV transactions that run on the reader
            // itself; web-kernel and swipe transactions are settled here.
            if(audioReader.isEmvTransaction && !audioReader.isWebKernel) {
                if (reversalType == GlobalVariables.ReversalType.standard) {
                    audioReader.sendOnlineProcessingResult("", "", "");
                }else if(reversalType == GlobalVariables.ReversalType.reader){
                    saveToHistory(result);
                    showTransactionDialog(result);
                    paymentListener.dismissDialog();
                }
            }else{
                saveToHistory(result);
                showTransactionDialog(result);
                paymentListener.dismissDialog();
            }
            // Reset after either branch, so only one reply is treated as a reversal reply.
            reversalType = GlobalVariables.ReversalType.none;
        }else{
            if (audioReader.isEmvTransaction) {
                //check if it is a web kernel transaction
                if(audioReader.isWebKernel){
                    paymentListener.dismissDialog();
                    saveToHistory(result);
                    showTransactionDialog(result);
                }else {
                    //check if transaction approve or decline
                    if (response_code.equalsIgnoreCase("0")) {
                        // Parked until the reader confirms; onReceiveReaderResult then merges the
                        // reader's data into it or reverses it.
                        approvedResult = result;
                    } else {
                        declineResult = result;
                    }

                    String ARC = result.get("ARC");
                    String IAD = result.get("IAD");
                    String IS = result.get("IS");
                    // The reader's final verdict comes back through onReceiveReaderResult, not
                    // through this method.
                    audioReader.sendOnlineProcessingResult(ARC, IAD, IS);
                }
            } else {
                saveToHistory(result);
                showTransactionDialog(result);
                paymentListener.dismissDialog();
            }
        }
    }

    /**
     * Handles miura replies in the same way as bbpos for EMV. For swipe it handles a PIN request
     * and shows approved or declined text on the reader. A reversal reply, when standard, is
     * returned to the reader with empty data and shown later through declineResult; otherwise it
     * is shown now.
     */
    private void processMiuraResult(HashMap<String, String> result)
    {
        Log.d("PaymentController", "processMiuraResult");
        String response_code = result.get("transaction_response_code");
        if(reversalType != GlobalVariables.ReversalType.none){
            declineResult = result;
            if (reversalType == GlobalVariables.ReversalType.standard) {
                bluetoothReader.sendOnlineProcessingResult("", "", "", false);
            }else{
                saveToHistory(result);
                showTransactionDialog(result);
                paymentListener.dismissDialog();
            }
            reversalType = GlobalVariables.ReversalType.none;

        }else{
            String ARC = result.get("ARC");
            String IS = result.get("IS");
            String IAD = result.get("IAD");
            if(bluetoothReader.isEmvTransaction){
                if (response_code.equalsIgnoreCase("0"))
                {
                    approvedResult = result;
                } else {
                    declineResult = result;
                }
                // The host data can only be handed over while the reader is still in its online
                // phase. Otherwise the transaction is reversed using the order_info of this
                // result.
                if(bluetoothReader.bluetoothPhase == BluetoothReaderDevice.emvLvl2Phase.online){
                    bluetoothReader.sendOnlineProcessingResult(ARC, IAD, IS, bluetoothReader.isEmvTransaction);
                }else{
                    processReversal(result.get("order_info"), GlobalVariables.ReversalType.standard);
                }
            }else{
                // A "-840" code makes the reader ask for a PIN block for the card type in the
                // reply; nothing is saved yet, and the PIN leads to another request.
                if(response_code.equalsIgnoreCase("-840")){
                    bluetoothReader.askPinBlock(result.get("card_type"), setting.currency_code);
                }else{
                    // Only an approved swipe reply triggers a charge slip request.
                    if (response_code.equals("0")) {
                        requestChargeSlip(result);
                        bluetoothReader.writeText(context.getResources().getString(R.string.map_transaction_approved));
                    } else {
                        bluetoothReader.writeText(context.getResources().getString(R.string.map_transaction_declined));
                    }

                    //send the card status to the reader after the result message has been shown
                    Thread t = new Thread() {
                        // The 3-second sleep runs on a separate thread, so the save and dialog
                        // below are not delayed.
                        public void run() {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            bluetoothReader.sendCardStatus();
                        }
                    };
                    t.start();

                    saveToHistory(result);
                    showTransactionDialog(result);
                    paymentListener.dismissDialog();
                }
            }
        }
    }

    /**
     * Handles ST100 replies like miura, except that EMV host data is always sent to the reader
     * without checking its phase. For swipe, the reader receives a fixed ARC value picked by
     * approval and then the result is saved and shown.
     */
    private void processST100Result(HashMap<String, String> result)
    {
        Log.d("PaymentController", "procesST100Result");
        String response_code = result.get("transaction_response_code");
        String message = result.get("transaction_message");
        if(reversalType != GlobalVariables.ReversalType.none){
            declineResult = result;
            if (reversalType == GlobalVariables.ReversalType.standard) {
                bluetoothReader.sendOnlineProcessingResult("", "", "", false);
            }else{
                saveToHistory(result);
                showTransactionDialog(result);
                paymentListener.dismissDialog();
            }
            reversalType = GlobalVariables.ReversalType.none;

        }else{
            String ARC = result.get("ARC");
            String IS = result.get("IS");
            String IAD = result.get("IAD");
            if(bluetoothReader.isEmvTransaction){
                if (response_code.equalsIgnoreCase("0"))
                {
                    approvedResult = result;
                } else {
                    declineResult = result;
                }

                bluetoothReader.sendOnlineProcessingResult(ARC, IAD, IS, bluetoothReader.isEmvTransaction);


            }else{
                if(response_code.equalsIgnoreCase("-840")){
                    bluetoothReader.askPinBlock(result.get("card_type"), setting.currency_code);
                }else{
                    if (response_code.equals("0")) {
                        requestChargeSlip(result);
                        // "3030" is sent for an approved reply and "3531" for any other; IAD and
                        // IS are still the values taken from the reply.
                        ARC = "3030";
                    } else {
                        ARC = "3531";
                    }
                    bluetoothReader.sendOnlineProcessingResult(ARC, IAD, IS, bluetoothReader.isEmvTransaction);

                    saveToHistory(result);
                    showTransactionDialog(result);
                    paymentListener.dismissDialog();
                }
            }
        }
    }

    /**
     * Typed-card replies get the card type worked out from the typed number. transaction_mode is
     * emptied only when that type is unknown; otherwise the reply's own value stays.
     */
    private void processManualKeyInResult(HashMap<String, String> result) {
        Log.d("processManualKeyInResult", result.toString());
        result.put("card_type", card_type);
        if(TextUtils.isEmpty(card_type)) {
            result.put("transaction_mode", "");
        }
        requestChargeSlip(result);
        paymentListener.dismissDialog();
        saveToHistory(result);
        showTransactionDialog(result);
    }

    /**
     * ACH replies are labelled "ach" for both card type and mode, whatever the reply contains.
     */
    private void processACHResult(HashMap<String, String> result) {
        Log.d("processACHResult", result.toString());
        result.put("card_type", "ach");
        result.put("transaction_mode", "ach");
        requestChargeSlip(result);
        paymentListener.dismissDialog();
        saveToHistory(result);
        showTransactionDialog(result);
    }

    /**
     * Adds status, tax, reference labels, user and merchant data to the map, changing it in place,
     * and writes history. A successful void marks the original entry voided through
     * query_transaction_ref and adds no row; pay, refund and cash insert a new History row. The
     * map must contain transaction_response_code or the equalsIgnoreCase calls throw.
     */
    private void saveToHistory(HashMap<String,String> transaction)
    {
        setting.refresh();
        Log.d("saveToHistory", transaction.toString());
        DBModel db = DBModel.getInstance(context);
        transaction.put("type", command);
        if(command.equals("void") && transaction.get("transaction_response_code").equalsIgnoreCase("0")) {
            History.voidTransaction(db.getDatabase(true), query_transaction_ref);
        }
        // Code "0" gives "settled" for cash and "approved" for every other command; any other code
        // gives "declined". For example, refund with "5" is stored as declined.
        if(transaction.get("transaction_response_code").equalsIgnoreCase("0")) {
            if (command.equals("cash")) {
                transaction.put("status", "settled");
            } else {
                transaction.put("status", "approved");
            }
        }else {
            transaction.put("status", "declined");
        }

        if(setting.isTaxEnabled() && ( command.equals("pay") || command.equals("cash")))
        {
            String tax = paymentListener.getTax();
            if(tax != null && !TextUtils.isEmpty(tax))
            {
                transaction.put("tax", tax);
            }

            String taxRate = paymentListener.getTaxRate();
            if(taxRate != null && !TextUtils.isEmpty(taxRate))
            {
                transaction.put("tax_rate", taxRate);
            }
        }
        transaction.put("ref1_label", setting.ref1);
        transaction.put("ref2_label", setting.ref2);
        transaction.put("ref3_label", setting.ref3);
        transaction.put("ref4_label", setting.ref4);
        // merchant_id and terminal_id come from the pg_mid and pg_setting1 entries of this map, so
        // they stay null unless the map carries those keys.
        transaction.put("merchant_id", transaction.get("pg_mid"));
        transaction.put("terminal_id", transaction.get("pg_setting1"));
        Log.d("user", String.valueOf(VelsafenInterface.getInstance().getUserAccountIndex()));
        transaction.put("user", String.valueOf(VelsafenInterface.getInstance().getUserAccountIndex()));
        transaction.put("local_mid", local_mid);
        
        // Void has no insert here, so a declined void changes no history at all.
        if(command.equals("pay") || command.equals("refund") || command.equals("cash")) {
            History h = new History(transaction);
            h.saveToDB(db.getDatabase(true));
        }
    }

    private void showTransactionDialog(HashMap<String,String> result)
    {
        Log.d("showTransactionDialog", result.toString());
        // A requireSignature already in the result, such as from a no-card void or the reader,
        // takes priority over the field.
        if(!result.containsKey("requireSignature")){
            result.put("requireSignature", (requireSignature)?"1" : "0");
        }
        paymentListener.showTransactionDialog(result);
        // Clears per-transaction state after the listener is called: the audio reader's chip
        // failure count and both parked host replies. audioReader must exist, so init must have
        // run.
        audioReader.chipFailureCount = 0;
        approvedResult.clear();
        declineResult = null;
    }

    /**
     * Does nothing when the map is null or sendChargeSlip is off. Otherwise it records the reply's
     * transaction_ref as the SDK's last reference and asks for the slip by mid, reference and
     * device id.
     */
    private void requestChargeSlip(HashMap<String,String> result)
    {
        if(result != null && sendChargeSlip) {
            HashMap<String, String> requestChargeSlipData = new HashMap<String, String>();
            requestChargeSlipData.put("mid", setting.mid);
            requestChargeSlipData.put("transaction_ref", result.get("transaction_ref"));
            requestChargeSlipData.put("device_id", VelsafenInterface.getInstance().getDeviceId(context));
            VelsafenInterface.getInstance().setLastTransactionRef(result.get("transaction_ref"));
            VelsafenInterface.getInstance().requestChargeSlip((Activity) context, this, requestChargeSlipData, this);
        }
    }

    /**
     * The SDK or a reader hands over card data here before submission. A signature is skipped only
     * when requireSignature is present and equal to "0", so a missing key means a signature is
     * needed. In that case the params are stored and the signature page is shown, and
     * continueProcessing submits them later.
     */
    @Override
    public void onReceiveMakeTransaction(HashMap<String, String> params) {
        if (params.containsKey("requireSignature") && params.get("requireSignature").equals("0")) {
            //signature not require
            requireSignature = false;
        } else {
            //if no requireSignature, set to yes
            requireSignature = true;
        }
        if (requireSignature) {
            lastTransactionData = params;
            paymentListener.dismissDialog();
            // The auto-timeout covers only swipe transactions on ST100 or miura readers; other
            // readers wait with no time limit.
            if((readerConnected == GlobalVariables.ReaderType.ST100 || readerConnected == GlobalVariables.ReaderType.miura) && (!bluetoothReader.isEmvTransaction)){
                startTimeoutTimer(GlobalVariables.USER_RESPONSE_TIMEOUT);
            }
            isSignaturePageShowing = true;
            paymentListener.onRequestSignature(params);
        } else {
            //if not require signature then call make transaction
            makeTransaction(params);
        }
    }

    @Override
    public void onReceiveMakeEmvTransaction(HashMap<String, String> params) {
        // EMV flows always treat a signature as required for the result dialog, unless the result
        // itself says otherwise.
        requireSignature = true;
        makeEmvTransaction(params);
    }

    /**
     * Handles the reader's final EMV verdict after the host reply was sent back to it. A parked
     * decline is shown first. A reader approval is merged into the parked host approval, or
     * reported as an offline decline if there was none. A reader decline reverses a host approval,
     * shows a host decline, or is shown on its own.
     */
    @Override
    public void onReceiveReaderResult(HashMap<String, String> result)
    {
        if(declineResult != null)
        {
            saveToHistory(declineResult);
            showTransactionDialog(declineResult);
            paymentListener.dismissDialog();
            declineResult = null;
        }else
        if(result.get("transaction_response_code").equalsIgnoreCase("0"))
        {
            if(!TextUtils.isEmpty(approvedResult.get("transaction_ref")))
            {
                // The reader's values replace host values with the same key, for example
                // requireSignature, before saving.
                approvedResult.putAll(result);

                //request the charge slip here when no signature is required
                if (!TextUtils.isEmpty(result.get("requireSignature")) && result.get("requireSignature").equals("0")) {
                    // Only when the reader says no signature is needed is the slip requested here.
                    requestChargeSlip(approvedResult);
                }

                saveToHistory(approvedResult);
                showTransactionDialog(approvedResult);
                paymentListener.dismissDialog();

            }else{
                // A reader approval without a host transaction_ref is stored and shown as a
                // declined-offline result with code "-100".
                result.put("transaction_message", context.getResources().getString(R.string.recp_declined_offline));
                result.put("transaction_response_code", "-100");
                saveToHistory(result);
                showTransactionDialog(result);
            }
        }else{
            Log.d("approvedResult", approvedResult.toString());
            // A blank reader decline message is replaced by the declined-offline text.
            if(TextUtils.isEmpty(result.get("transaction_message")))
            {
                result.put("transaction_message", context.getResources().getString(R.string.recp_declined_offline));
            }
            if(!approvedResult.isEmpty())
            {
                if(approvedResult.get("transaction_response_code").equalsIgnoreCase("0"))
                {
                    // Example: the host approved with order_info "X" and then the reader declined;
                    // processReversal("X", reader) resends the request, and the reader handler
                    // shows that reversal reply directly.
                    processReversal(approvedResult.get("order_info"), GlobalVariables.ReversalType.reader);
                }else{
                    saveToHistory(approvedResult);
                    showTransactionDialog(approvedResult);
                    paymentListener.dismissDialog();
                }
            }else{
                // With no host reply, a decline that comes while the signature page is open counts
                // as a timeout: the page is left and nothing is saved.
                if(isSignaturePageShowing){
                    isSignaturePageShowing = false;
                    stopTimeoutTimer();
                    Helper.goBackToMain(context); //auto timeout
                }else{
                    saveToHistory(result);
                    showTransactionDialog(result);
                }
                paymentListener.dismissDialog();
            }
        }
    }

    @Override
    public void onReceiveErrorMsg(int errorCode) {
        // Location failures close the processing dialog and show the message Helper maps to the
        // code.
        paymentListener.dismissDialog();
        paymentListener.showDialog("", Helper.getGeoErrorMessage(context, errorCode));
    }

    @Override
    public void onReceiveVerifyError(int errorCode) {
        // Without a network connection, the no-internet message replaces the message mapped to the
        // code.
        if(!VelsafenInterface.getInstance().isNetworkAvailable(context)){
            paymentListener.showCloseDialog("", context.getResources().getString(R.string.error_no_internet));
        }else{
            paymentListener.showCloseDialog("", Helper.getVerifyErrorMessage(context, errorCode));
        }

    }

    @Override
    public void onReceiveVerifyServerResponse(int responseCode) {
        paymentListener.showCloseDialog("", Helper.getVerifyServerErrorMsg(context, responseCode));
    }

    /**
     * Only acts when a status listener is set. A disconnect while the processing dialog is up for
     * a card transaction is reported, but only when the command needs the card present; pay and
     * cash pass both tests.
     */
    @Override
    public void onReaderConnected(boolean isConnected) {
        if(readerStatusListener != null)
        {
            readerStatusListener.readerConnected(isConnected);

            //disconnect while processing
            if(!isConnected && paymentListener.isProcessingShowing() && transaction_mode != null && transaction_mode.equalsIgnoreCase("card"))
            {
                // Refreshed so that the refund check below uses the current isCardPresentRefund
                // value.
                setting.refresh();
                //only when the transaction needs the card present
                if((!command.equals("void") || VelsafenInterface.getInstance().getCardPresentVoid().trim().equals("1")) && (!command.equals("refund") || setting.isCardPresentRefund)) {
                    paymentListener.dismissDialog();
                    paymentListener.showMsg("", context.getResources().getString(R.string.error_reader_disconnected));
                }
            }
        }
    }

    public void continueProcessing()
    {
        paymentListener.showMessageOnDialog(context.getResources().getString(R.string.msg_processing));
        // Resubmits the params stored by onReceiveMakeTransaction, to which makeTransaction now
        // adds the signature set through setSignature.
        makeTransaction(lastTransactionData);
    }

    @Override
    public void requestReversal() {
        // Reader-initiated reversal of the parked host approval; approvedResult must still contain
        // its order_info.
        processReversal(approvedResult.get("order_info"), GlobalVariables.ReversalType.reader);
    }

    /**
     * Safe to call with no timer running; it cancels the timer and drops it so that a later start
     * creates a new one.
     */
    private void stopTimeoutTimer(){
        if (userResponseTimer != null) {
            userResponseTimer.cancel();
            userResponseTimer = null;
        }
    }

    private void startTimeoutTimer(long delay){
        //Timer task for time out
        if (userResponseTimer != null) {
            // Any earlier timer is cancelled first, so only one timeout can be pending.
            userResponseTimer.cancel();
            userResponseTimer = null;
        }

        userResponseTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread and acts only if the page is still open,
                // so a signature or reader result that came first wins.
                if (isSignaturePageShowing) {
                    isSignaturePageShowing = false;
                    Helper.goBackToMain(context); //auto timeout
                    if (bluetoothReader != null) {
                        // After leaving the page on timeout, the Bluetooth reader is told with
                        // serial status 6.
                        bluetoothReader.onReceiveSerialStatus(6);
                    }

                }
            }
        };
        // One-shot schedule: after the delay the task runs once and is not repeated.
        userResponseTimer.schedule(timerTask, delay);
    }
}

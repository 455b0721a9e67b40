/*
 * Callbacks a payment screen implements so payment code can drive its UI and read the current
 * transaction inputs. The first group shows messages, dialogs, PIN and signature prompts, reader
 * status, battery level and AID choices. The second group returns amount, tax, tip, PIN, merchant
 * identifiers, four reference fields and the current History.
 */
package com.lanmenex.swiffpay.listener;

import android.content.DialogInterface;

import com.lanmenex.swiffpay.model.History;

import java.util.ArrayList;
import java.util.HashMap;

public interface PaymentListener {
    public void showMsg(String title, String text);
    public void showMessageOnDialog(String text);
    public void onRequestPinEntry();
    public void onRequestSignature(HashMap<String, String>signature_data);
    public void readerConnected(boolean bConnected);
    public void showReaderError();
    public void showReaderSyncFail();
    public void showBatteryLevel(int percentage);
    public void showTransactionDialog(HashMap<String, String> dialog_data);
    public void showAIDList(ArrayList<String> aidList);
    public void dismissDialog();
    public void showDialog(String title, String text);
    public void showBluetooth();
    /**
     * Overload that lets the caller supply its own confirm and cancel handlers and button
     * captions.
     */
    public void showDialog(String title, String text, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancel, String action_title, String cancel_title);
    public void showCloseDialog(String title, String text);
    
    public String getInitialAmount();
    public String getAmount();
    public String getPin();
    public String getTax();
    public String getTaxRate();
    public String getTip();
    public String getMerchantPIN();
    public String getMerchantAcctID();
    public String getMerchantSubID();
    public String getCurrentMerchantLocalId();
    
    public String getRef1();
    public String getRef2();
    public String getRef3();
    public String getRef4();
    public History getCurrentHistory();
	public boolean isProcessingShowing();
}

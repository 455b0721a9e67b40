/*
 * Contract between card-reader code and its host. Connection state is reported and stored as a
 * GlobalVariables.ReaderType, and reader and transaction results arrive as string maps.
 * getPaymentListener gives access to the payment UI callbacks.
 */
package com.lanmenex.swiffpay.listener;

import com.lanmenex.swiffpay.utils.GlobalVariables;

import java.util.HashMap;

public interface ReaderListener {
    public void onReaderConnected(boolean connected);
    public void onReceiveReaderResult(HashMap<String, String> response);
    public GlobalVariables.ReaderType getReaderConnected();
    public void setReaderConnected(GlobalVariables.ReaderType reader_type);
    public void onReceiveMakeEmvTransaction(HashMap<String, String> transaction);
    public void requestReversal();
    public void onReceiveMakeTransaction(HashMap<String, String> transaction);
    public PaymentListener getPaymentListener();
}

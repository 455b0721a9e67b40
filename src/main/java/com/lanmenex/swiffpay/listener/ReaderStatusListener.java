package com.lanmenex.swiffpay.listener;

/**
 * Narrow callback for code that only needs reader connection changes.
 */
public interface ReaderStatusListener {
    /*bConnected tells whether a reader is connected*/
    public void readerConnected(boolean bConnected);
}

/*
 * Single callback fired when a signature has been received.
 */
package com.lanmenex.swiffpay.listener;

public interface SignatureListener {
    public void onReceiveSignature();
}

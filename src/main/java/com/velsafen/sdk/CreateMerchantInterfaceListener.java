package com.velsafen.sdk;

/**
 * Receives the result of creating a merchant: the same two results as a registration.
 */
public interface CreateMerchantInterfaceListener extends RegisterMerchantInterfaceListener {
}

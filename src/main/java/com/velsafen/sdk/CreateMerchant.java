/*
 * A RegisterMerchant built with the path merchant/create, so the request, the reply handling and
 * the listener calls are all those of RegisterMerchant.
 */
package com.velsafen.sdk;

import android.app.Activity;

import java.util.HashMap;

/**
 * CreateMerchant sends the details of a new merchant and tells its listener whether the server
 * created it.
 */
final class CreateMerchant extends RegisterMerchant {

	public CreateMerchant(Activity activity, CreateMerchantInterfaceListener listener,
			HashMap<String, String> merchant) {
		super(listener, merchant, "merchant/create");
	}
}

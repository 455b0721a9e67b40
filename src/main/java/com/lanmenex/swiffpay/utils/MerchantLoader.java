package com.lanmenex.swiffpay.utils;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.lanmenex.swiffpay.model.Merchant;
import com.velsafen.sdk.MerchantDBModel;
import com.velsafen.sdk.MerchantInfo;

import java.util.List;

/**
 * Custom loader that loads asynchronously data from Local database
 * 
 */
public class MerchantLoader extends AsyncTaskLoader<List<MerchantInfo>> {
	private Context context;

	public MerchantLoader(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * (1) A task that performs the asynchronous load
	 */

	@Override
	public List<MerchantInfo> loadInBackground() {

		// Create corresponding merchant
		MerchantDBModel db = MerchantDBModel.getInstance(context);
		Cursor merchant_cursor = db.getMerchants();
		// Rows are turned into MerchantInfo objects through Merchant.initWithCursor, matching the
		// loader's declared result type.
		List<MerchantInfo> entries = Merchant.initWithCursor(merchant_cursor);

		return entries;
	}

	/**
	 * (2) Deliver the results to the registered listener
	 */

	@Override
	public void deliverResult(List<MerchantInfo> data) {
		// The release hook runs only for a non-null result on a reset loader. The listener
		// receives the result only while started.
		if (isReset()) {
			if (data != null) {
				onReleaseResources(data);
			}
		}
		if (isStarted()) {
			super.deliverResult(data);
		}

	}

	/**
	 * (3) Implement the Loader's state-dependent behavior
	 */

	protected void onReleaseResources(List<MerchantInfo> data) {

		// nothing to do
	}

}

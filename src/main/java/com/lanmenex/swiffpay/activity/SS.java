package com.lanmenex.swiffpay.activity;

import android.app.Activity;
import android.os.Bundle;

import com.synemex.direct.R;

/**
 * Launcher screen: shows the splash logo. Merchant setup returns here as the task's root.
 */
public class SS extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
	}
}

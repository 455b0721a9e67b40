/*
 * Acts as a pass-through entry point: it shows a placeholder layout, starts Main with query_reader
 * set to "1", then finishes itself.
 */
package com.lanmenex.swiffpay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.synemex.direct.R;

public class DVA extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstance){
		Log.i("DVA", "CREATE");
		super.onCreate(savedInstance);
		this.setContentView(R.layout.fake);
		Intent intent = new Intent(this,Main.class);
		intent.putExtra("query_reader", "1");
		// With CLEAR_TOP and SINGLE_TOP, an existing Main has the activities above it removed and
		// gets this intent through onNewIntent instead of a new copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		
		this.finish();
	}

}

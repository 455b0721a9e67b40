/*
 * A DateSlider built on the monthyeardateslider layout whose title shows the current slider time
 * as a month and a year after the localized title string.
 */
package com.lanmenex.swiffpay.dateslider;

import android.content.Context;

import com.synemex.direct.R;

import java.util.Calendar;

public class MonthYearDateSlider extends DateSlider {
	public MonthYearDateSlider(Context context, OnDateSetListener callback, java.util.Calendar time) {
		this(context, callback, time, null, null);
	}

	public MonthYearDateSlider(Context context, OnDateSetListener callBack, java.util.Calendar initialTime, java.util.Calendar minTime, java.util.Calendar maxTime){
		super(context, R.layout.monthyeardateslider, callBack, initialTime, minTime, maxTime);
	}

	@Override
	protected void setTitle() {
		if(mTitleText != null){
			java.util.Calendar time = getTime();
			// Both format arguments are the same Calendar: %tB gives the full month name and %tY
			// the four-digit year, each in the default locale.
			mTitleText.setText(getContext().getString(R.string.dateSliderTitle) + String.format(": %tB %tY", time, time));
		}
	}
}

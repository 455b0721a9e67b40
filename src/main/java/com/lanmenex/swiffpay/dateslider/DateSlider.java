/*
 * Holds a date in a dialog. The constructor copies the initial time, or now when none is given,
 * and clamps it to the optional minimum and then the maximum. onCreate loads the caller's layout,
 * which must contain the title text and the OK and Cancel buttons under the dateSlider ids, and
 * then fills the title. OK passes the held Calendar itself to the listener and dismisses; Cancel
 * only dismisses.
 */
package com.lanmenex.swiffpay.dateslider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.synemex.direct.R;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Date dialog on a layout that holds a title and OK and Cancel buttons. The time starts at the
 * initial one, kept within the optional minimum and maximum; OK hands it to the listener.
 * Subclasses fill the title from getTime() in setTitle().
 */
public class DateSlider extends Dialog {

	public interface OnDateSetListener {
		void onDateSet(DateSlider view, Calendar selectedDate);
	}

	protected TextView mTitleText;
	private Calendar mTime;
	private int mLayoutId;
	private OnDateSetListener mListener;

	public DateSlider(Context context, int layoutId, OnDateSetListener listener, Calendar initialTime, Calendar minTime, Calendar maxTime) {
		super(context);
		mLayoutId = layoutId;
		mListener = listener;
		mTime = Calendar.getInstance();
		if (initialTime != null) {
			// Copying the millis leaves the caller's Calendar untouched. With an initial time of
			// day 1 and a minimum of day 5, the dialog starts at day 5.
			mTime.setTimeInMillis(initialTime.getTimeInMillis());
		}
		if (minTime != null && mTime.before(minTime)) {
			mTime.setTimeInMillis(minTime.getTimeInMillis());
		}
		if (maxTime != null && mTime.after(maxTime)) {
			mTime.setTimeInMillis(maxTime.getTimeInMillis());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or the request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(mLayoutId);
		mTitleText = (TextView) findViewById(R.id.dateSliderTitleText);
		((Button) findViewById(R.id.dateSliderOkButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onDateSet(DateSlider.this, mTime);
				}
				dismiss();
			}
		});
		((Button) findViewById(R.id.dateSliderCancelButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setTitle();
	}

	/**
	 * Shows the time as a date in the locale's medium form.
	 */
	protected void setTitle() {
		if (mTitleText != null) {
			mTitleText.setText(DateFormat.getDateInstance().format(mTime.getTime()));
		}
	}

	/**
	 * This is the held instance, not a copy, so a subclass or caller that changes it changes what
	 * OK reports.
	 */
	public Calendar getTime() {
		return mTime;
	}
}

package com.lanmenex.swiffpay.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.synemex.direct.R;

import java.util.ArrayList;

/**
 * Spinner adapter whose closed view shows the dial code and whose drop-down shows the country
 * name. Items come from mCountryCodeList, not from ArrayAdapter's own storage.
 */
public class CountryCodeAdapter extends ArrayAdapter<DiallingCountryCode> {
	
	private Context context = null;
	
	private ArrayList<DiallingCountryCode> mCountryCodeList;
	
	/**
	 * Default list. US and Canada both use "+1", so the closed spinner looks the same for either.
	 */
	public CountryCodeAdapter(Context context, int textViewResourceID) {
		super(context, textViewResourceID);
		this.context = context;
		
		ArrayList<DiallingCountryCode> countrycode_list = new ArrayList<DiallingCountryCode>();
		countrycode_list.add(new DiallingCountryCode("US", "+1"));
		countrycode_list.add(new DiallingCountryCode("Canada", "+1"));
		countrycode_list.add(new DiallingCountryCode("Brazil", "+55"));
		countrycode_list.add(new DiallingCountryCode("Mexico", "+52"));
		countrycode_list.add(new DiallingCountryCode("Ecuador", "+593"));
		countrycode_list.add(new DiallingCountryCode("Costa Rica", "+506"));
		
		mCountryCodeList = countrycode_list;
	}
	
	/**
	 * Keeps the caller's list as given. A null list yields a count of zero.
	 */
	public CountryCodeAdapter(Context context, int textViewResourceID, ArrayList<DiallingCountryCode> countryCodeList) {
		super(context, textViewResourceID);
		this.context = context;
		this.mCountryCodeList = countryCodeList;
	}

	//Gets the count of result items
	@Override
	public int getCount() {
		int count=0;
		if (this.mCountryCodeList!=null) {
			count = mCountryCodeList.size();
		}
		return count;
	}

	//Gets the item at given position
	@Override
	public DiallingCountryCode getItem(int position) {
		DiallingCountryCode option =null;
		if (this.mCountryCodeList!=null) {
			// A position outside the list throws IndexOutOfBoundsException.
			option = mCountryCodeList.get(position);
		}
		return option;
	}

	//Gets the id at given position
	@Override
	public long getItemId(int position) {
		// The id is the position, so it is not stable if the list changes.
		return position;
	}

	//Gets the view representation for the spinner
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// A recycled view is cast to TextView. If the item is null, it keeps its previous text.
		if(convertView==null)
			convertView = new TextView(context);

		if (mCountryCodeList!=null) {
			//Gets the result item
			DiallingCountryCode option = mCountryCodeList.get(position);

			if (option!=null) {
				//Sets the text size, color & padding of the text view
				((TextView) convertView).setTextAppearance(context, R.style.spinner_text_style_header);
				//Centers the text in the view
				((TextView) convertView).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				//Sets the text in the view
				((TextView) convertView).setText(option.code);
			}
		}

		return convertView;

	}

	//Gets the view representation of the result item 
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		if (convertView==null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// The root of simple_list_item_1 is a TextView, which the cast below relies on.
			convertView =  (View) inflater.inflate(android.R.layout.simple_list_item_1, null);
		}

		if (mCountryCodeList!=null) {
			//Gets the result item
			DiallingCountryCode option = mCountryCodeList.get(position);

			if (option!=null) {
				//Sets the text in the view
				((TextView) convertView).setText(option.country);
			}
		}

		return convertView;
	}
}

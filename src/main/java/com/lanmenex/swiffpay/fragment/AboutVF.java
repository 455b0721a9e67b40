/*
 * Shows the about screen, which has two underlined labels in the link colour. A click on either
 * label opens PrivacyPolicyA with a "header" extra that holds the title of the page. That title is
 * the only difference between the two launches.
 */
package com.lanmenex.swiffpay.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.activity.PrivacyPolicyA;

public class AboutVF extends Fragment{
	
	TextView terms_of_use;
	TextView privacy;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.info, container, false);
		
		terms_of_use = (TextView) rootView.findViewById(R.id.terms_of_use);
		privacy = (TextView) rootView.findViewById(R.id.privacy);

		
		// Wrapping the text in a u tag and passing it through Html.fromHtml underlines it, and the
		// default link colour makes a plain TextView look like a link.
		String strTermsOfUse = "<u>" + this.getResources().getString(R.string.label_termsofuse) + "</u>";
		terms_of_use.setText(Html.fromHtml(strTermsOfUse));
		terms_of_use.setTextColor(terms_of_use.getLinkTextColors().getDefaultColor());
		
		String strPrivacy = "<u>" + this.getResources().getString(R.string.label_privacy) + "</u>";
		privacy.setText(Html.fromHtml(strPrivacy));
		privacy.setTextColor(privacy.getLinkTextColors().getDefaultColor());

		
		terms_of_use.setOnClickListener(termsOfUseButtonListener);
		privacy.setOnClickListener(privacyButtonListener);

		return rootView;
	}

	

	
	/**
	 * Opens the same activity as the privacy listener; only the header string, the terms-of-use
	 * label, tells the two apart.
	 */
	private View.OnClickListener termsOfUseButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getActivity(), PrivacyPolicyA.class);
			i.putExtra("header", getActivity().getResources().getString(R.string.label_termsofuse));
			startActivity(i);
		}
	};
	
	
	private View.OnClickListener privacyButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			Intent i = new Intent(getActivity(), PrivacyPolicyA.class);
			i.putExtra("header", getActivity().getResources().getString(R.string.label_privacy));
			startActivity(i);
		}
	};
	
}

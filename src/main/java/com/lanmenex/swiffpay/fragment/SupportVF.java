/*
 * Shows the Support page. onCreateView inflates the layout, makes the FAQ text open
 * GlobalVariables.FAQ_URL through an ACTION_VIEW intent, and fills the label. initializePage can
 * run again later and does nothing until the view exists.
 */
package com.lanmenex.swiffpay.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.utils.GlobalVariables;

/**
 * The drawer's Support page: a short help text and a link that opens the FAQ page in the
 * browser.
 */
public class SupportVF extends Fragment {

	TextView faq;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.support, container, false);

		faq = (TextView) rootView.findViewById(R.id.faq);
		faq.setOnClickListener(faqButtonListener);
		initializePage();

		return rootView;
	}

	/**
	 * Shows the FAQ label styled as a link. Main calls it each time the page is selected; before
	 * the view exists there is nothing to fill.
	 */
	public void initializePage() {
		if (faq == null) {
			return;
		}
		String strFaq = "<u>" + getResources().getString(R.string.label_faq) + "</u>";
		faq.setText(Html.fromHtml(strFaq));
		// Underlined HTML alone keeps the normal text color, so the view's default link color is
		// applied to make the label look like a link.
		faq.setTextColor(faq.getLinkTextColors().getDefaultColor());
	}

	private View.OnClickListener faqButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The browser or any other app that handles ACTION_VIEW for that URL receives the
			// intent.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalVariables.FAQ_URL)));
		}
	};
}

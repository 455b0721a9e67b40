/*
 * Shows either the privacy policy or the terms of use, picking the web address from the "header"
 * title extra. With no network it only shows an error dialog. Otherwise a delayed runnable starts
 * a background Jsoup fetch that keeps just the div#main part of the page and loads that HTML into
 * the WebView on the UI thread. AppWebViewClient reveals the WebView and hides the progress
 * section once the page finishes. The html and mime fields are written by the fetch thread and
 * read again by the client, which reloads the same content whenever a link is followed.
 */
package com.lanmenex.swiffpay.activity;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.VelsafenInterface;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class PrivacyPolicyA extends ActionBarActivity {

	WebView privacy_webview;
	private Handler handler;
	private String url;
	private String html;
	private String mime;
	LinearLayout progressBarLoadingSection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_policy_view);

		// An absent or empty title falls back to the privacy label; only a case-insensitive match
		// with the terms-of-use label selects the terms URL, and any other title gets the privacy
		// URL.
		String header_title = getIntent().getStringExtra("header");
		if (TextUtils.isEmpty(header_title)) {
			header_title = getResources().getString(R.string.label_privacy);
		}
		Helper.initActionBar(this, header_title);

		if (header_title.equalsIgnoreCase(getResources().getString(
				R.string.label_termsofuse))) {
			url = GlobalVariables.TERMS_USE_URL;
		} else {
			url = GlobalVariables.PRIVACY_POLICY_URL;
		}

		privacy_webview = (WebView) findViewById(R.id.privacy_webview);
		progressBarLoadingSection = (LinearLayout) findViewById(R.id.progressBarLoadingSection);

		// The WebView stays hidden behind the progress section until onPageFinished.
		privacy_webview.setVisibility(View.GONE);
		progressBarLoadingSection.setVisibility(View.VISIBLE);

		if (!VelsafenInterface.getInstance().isNetworkAvailable(this)) {
			Helper.showDialog(this, "",
					getResources().getString(R.string.error_no_internet));
		} else {
			privacy_webview.setWebViewClient(new AppWebViewClient(
					progressBarLoadingSection));
			if (handler == null) {
				handler = new Handler();
			}
			// Posting the load lets onCreate return first; the runnable then starts the fetch 50 ms
			// later.
			handler.postDelayed(loadPageHandler, 50);
		}
	}

	/**
	 * Runs on the main thread, because the Handler was created in onCreate.
	 */
	private Runnable loadPageHandler = new Runnable() {

		@Override
		public void run() {

			// The fetch blocks, so it runs on a thread of its own; the page is shown on this one.
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadPrivacyPage(url);
				}
			}).start();
		}
	};

	private void loadPrivacyPage(String url) {
		try {
			Document doc;
			Connection conn = Jsoup.connect(url);
			// The timeout is five seconds; a timeout or any other failure lands in the catch
			// below.
			conn.timeout(5 * 1000);
			doc = conn.get();
			// Only elements matching div#main are kept, so a page without that element yields
			// empty HTML.
			Elements ele = doc.select("div#main");

			html = ele.toString();
			mime = "text/html; charset=UTF-8";

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The charset is carried in the MIME string, and the encoding argument is
					// null.
					privacy_webview.loadData(html, mime, null);
				}
			});
			return;
		} catch (Exception e) {
			e.printStackTrace();
			// A failed fetch drops the progress indicator and says so, unless the screen is gone.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBarLoadingSection.setVisibility(View.GONE);
					if (!isFinishing()) {
						Helper.showDialog(PrivacyPolicyA.this, "",
								getResources().getString(R.string.error_connection));
					}
				}
			});
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {

		boolean result = false;
		switch (menuitem.getItemId()) {

		// The action bar's home button closes the screen; other items go to the default handler.
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(menuitem);
		}

		return result;

	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	public class AppWebViewClient extends WebViewClient {

		private LinearLayout progressBarSection;

		public AppWebViewClient(LinearLayout progressBarSection) {
			this.progressBarSection = progressBarSection;
			// Shows the progress section again as soon as the client is made.
			this.progressBarSection.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Every navigation is replaced by reloading the extracted HTML, and returning true
			// tells the WebView the load was handled, so the view never leaves that content.
			view.loadData(html, mime, null);

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			privacy_webview.setVisibility(View.VISIBLE);
			progressBarSection.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// On a load error both the progress section and the WebView are hidden.
			progressBarSection.setVisibility(View.GONE);
			privacy_webview.setVisibility(View.GONE);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	};

	@Override
	protected void onResume() {

		// Same orientation rule as the receipt screen: tablets on Honeycomb or later are left
		// free, and other devices are held to sensor portrait.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& this.getResources().getBoolean(R.bool.is_tablet)) {
			/* Do nothing. */
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		super.onResume();
	}
}

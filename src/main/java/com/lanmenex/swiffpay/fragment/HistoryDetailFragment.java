/*
 * Shows one transaction History in a detail pane and decides which follow-up actions are offered
 * for it. The list fragment calls setHistory, which maps the record's values onto the view through
 * Helper, makes the pane visible and then runs setButtons. setButtons combines the response code,
 * type and status of the record with Setting flags and the SDK refund flag to choose which buttons
 * to show. The void, refund and receipt actions each start an activity for a result with their own
 * request code. setHistory and clear call getView, so they need this fragment's view to exist
 * already.
 */
package com.lanmenex.swiffpay.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.activity.SendingReceiptActivity;
import com.lanmenex.swiffpay.activity.TranxRefundA;
import com.lanmenex.swiffpay.activity.TranxVoidA;
import com.lanmenex.swiffpay.model.History;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.VelsafenInterface;

public class HistoryDetailFragment extends Fragment {
	private Button void_btn, refund_btn, cash_refund_btn;
	private ImageView receipt_btn;
	private History h;
	private Setting setting;

	/**
	 * Request codes given to startActivityForResult; each one marks which launched activity a
	 * returned result belongs to.
	 */
	private final static int void_intent_code = 10, 
			refund_intent_code = 11,
			cash_refund_intent_code = 12,
			charge_slip_intent_code = 13;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded once here; setButtons refreshes it before reading any flag.
		setting = new Setting(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The pane stays hidden until setHistory supplies a record.
		clear(true);
	}

	private View.OnClickListener receiptButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showSendReceiptPage();
			
		}
	};

	private View.OnClickListener voidButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getActivity(), TranxVoidA.class);
			i.putExtra("command", "void");
			i.putExtra("History", h);
			startActivityForResult(i, void_intent_code);
		
		}
	};

	private View.OnClickListener refundButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		
			Intent i = new Intent(getActivity(), TranxRefundA.class);
			i.putExtra("command", "refund");
			i.putExtra("History", h);
			startActivityForResult(i, refund_intent_code);
			
		}
	};

	private View.OnClickListener cashRefundButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		}
	};
	
	/**
	 * Hides all three action buttons first and then shows only those the rules allow. For example,
	 * a pay record that is "approved", with void_supported and void_enable both true, shows void
	 * alone; the same record once "settled", with refund_supported and refund_enable true, shows
	 * refund alone.
	 */
	private void setButtons(){
		// Re-read on every call, so settings changed while this fragment was alive still take
		// effect.
		setting.refresh();
		getView().findViewById(R.id.void_btn).setVisibility(View.GONE);
		getView().findViewById(R.id.refund_btn).setVisibility(View.GONE);
		getView().findViewById(R.id.cash_refund_btn).setVisibility(View.GONE);
		// Only response code "0" counts as a success; any other code hides the receipt and leaves
		// every action hidden.
		if(h.response_code.equalsIgnoreCase("0")){
			receipt_btn.setVisibility(View.VISIBLE);
			receipt_btn.setOnClickListener(receiptButtonListener);
			if(h.type.equalsIgnoreCase("pay")){
				if(h.status.equalsIgnoreCase("settled")){
					if(setting.refund_supported && setting.refund_enable){
						getView().findViewById(R.id.refund_btn).setVisibility(View.VISIBLE);
					}
				} else if(!h.status.equalsIgnoreCase("voided") && !h.status.equalsIgnoreCase("refunded")){
					if(setting.void_supported)
						getView().findViewById(R.id.void_btn).setVisibility(View.VISIBLE);
				}
			
			} else if(h.type.equalsIgnoreCase("refund")){
				// For refund records, "settled" and "approved" only hide buttons again; any other
				// status offers refund when both the SDK flag and the setting allow it.
				if(h.status.equalsIgnoreCase("settled")){
					getView().findViewById(R.id.refund_btn).setVisibility(View.GONE);
				} else if(h.status.equalsIgnoreCase("approved")){
					getView().findViewById(R.id.refund_btn).setVisibility(View.GONE);
					getView().findViewById(R.id.void_btn).setVisibility(View.GONE);
				} else{
					if(VelsafenInterface.getInstance().getRefundEnable() && setting.refund_enable){
						getView().findViewById(R.id.refund_btn).setVisibility(View.VISIBLE);
					}
					
				}
			}
			else if(h.type.equalsIgnoreCase("void")){
				if(h.status.equalsIgnoreCase("approved") || h.status.equalsIgnoreCase("settled")){
					getView().findViewById(R.id.void_btn).setVisibility(View.GONE);
				} else{
					if(setting.void_supported)
						getView().findViewById(R.id.void_btn).setVisibility(View.VISIBLE);
					else
						getView().findViewById(R.id.void_btn).setVisibility(View.GONE);
				}
			
			} else if(h.type.equalsIgnoreCase("cash")){
				// Only an approved cash record shows the cash-refund button.
				if(h.status.equalsIgnoreCase("approved")){
					getView().findViewById(R.id.cash_refund_btn).setVisibility(View.VISIBLE);
				} else
					getView().findViewById(R.id.cash_refund_btn).setVisibility(View.GONE);
			}
		
		} else{
			receipt_btn.setVisibility(View.GONE);
		}
		// These final checks override everything above; for example, a void record in a status
		// that would show void stays hidden when void_enable is false.
		void_btn.setOnClickListener(voidButtonListener);
		refund_btn.setOnClickListener(refundButtonListener);
		if(!setting.void_enable)
			void_btn.setVisibility(View.GONE);
		if(!setting.refund_enable)
			refund_btn.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.historyview_detail_tablet,
				container, false);

		void_btn = (Button) view.findViewById(R.id.void_btn);
		refund_btn = (Button) view.findViewById(R.id.refund_btn);
		cash_refund_btn = (Button) view.findViewById(R.id.cash_refund_btn);
		receipt_btn = (ImageView) view.findViewById(R.id.receipt);
		return view;
	}

	@Override
	public void onResume() {
		Log.d("HistoryDetailFragment", "onResume");
		TextView text = (TextView) getView().findViewById(
				R.id.transaction_result);
		text.setText("");
		text = (TextView) getView().findViewById(R.id.transaction_msg);
		text.setText("");

		
		// Each resume clears the result texts and hides the action buttons until setButtons runs
		// again.
		void_btn.setVisibility(View.GONE);
		refund_btn.setVisibility(View.GONE);
		cash_refund_btn.setVisibility(View.GONE);
		super.onResume();
	}

	/**
	 * A null history hides the whole pane instead of showing an empty record.
	 */
	public void setHistory(History h, Setting s) {
		if (h != null) {
			this.h = h;

			Helper.mappingHistoryValue(h, getView());

			
			clear(false);
			setButtons();
		} else
			clear(true);
	}

	public void clear(boolean hide) {
		if (hide)
			getView().setVisibility(View.GONE);
		else
			getView().setVisibility(View.VISIBLE);
	}

	private void showSendReceiptPage(){
		Intent i = new Intent(getActivity(), SendingReceiptActivity.class);
		// The receipt screen gets the reference, TSI, TC, amount and tip of the record, plus retry
		// set to true.
		i.putExtra("transaction_ref", h.transaction_ref);
		i.putExtra("TSI", h.tsi);
		i.putExtra("TC", h.tc);
		i.putExtra("amount", h.amount);
		i.putExtra("tip", h.tip);
		i.putExtra("retry", true);
		startActivityForResult(i, charge_slip_intent_code);
	}
	
}

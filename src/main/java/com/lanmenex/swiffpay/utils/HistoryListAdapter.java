/*
 * Shows one transaction history record per list row. setData empties the adapter, adds each record
 * and keeps the list. getView inflates or reuses a row and fills date, amount, masked card number,
 * reference and mode through Helper. It then colors the amount and card number by response code
 * and sets a status label from the record's type and status. The adapter's own item copy gives the
 * row count, while getView reads the kept list by the same position.
 */
package com.lanmenex.swiffpay.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.model.History;

import java.util.List;

public class HistoryListAdapter extends ArrayAdapter<History> {

    /**
     * Same order as the items added in setData, so a position indexes both alike.
     */
    private List<History> histories = null;
    Context con;
    
    public HistoryListAdapter(Context context) {
        super(context, R.layout.historyview_cell);
        con = context;
    }

    /**
     * Each add notifies observers by default, so a long list triggers a refresh per record. With
     * null the adapter is only emptied and the previous list stays in histories, but the empty
     * count means no row reads it.
     */
    public void setData(List<History> histories) {
        clear();
        if(histories != null) {
    		for (int i = 0; i < histories.size(); i++) {
    			History h = histories.get(i);
    			add(h);
    		}
    		this.histories = histories;
    	}
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row keeps its old text and colors until overwritten below.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // No parent is passed, so the cell layout's root layout parameters are not applied
            // from a parent.
            v = vi.inflate(R.layout.historyview_cell, null);
        }
        
        if(histories != null){
        	History h = histories.get(position);
        	if(h != null){
        		TextView	  	h_date 		  	    = (TextView) v.findViewById(R.id.history_cell_date);
        		TextView	  	h_amount 	 	    = (TextView) v.findViewById(R.id.history_cell_amount);
        		TextView	  	h_ccname 	 	    = (TextView) v.findViewById(R.id.history_cell_ccname);
        		TextView      	h_ccnum 	 	    = (TextView) v.findViewById(R.id.history_cell_ccnum);
        		TextView      	h_settled 	 	    = (TextView) v.findViewById(R.id.history_settled);
        		TextView      	h_trans_ref 	 	= (TextView) v.findViewById(R.id.history_cell_trans_ref);
        		TextView      	h_trans_mode 	 	= (TextView) v.findViewById(R.id.history_cell_transaction_mode);
        		TextView		h_chargeslip	    = (TextView) v.findViewById(R.id.require_charge_slip);
        		
        		String amount = Helper.formatNumberToCurrency(h.amount, h.currency_code);
        		
        		// Voids and refunds get a leading minus; with the currency code prepended below,
        		// the row reads code, space, minus, then the formatted amount.
        		if(h.type.equalsIgnoreCase(GlobalVariables.TYPE_VOID) || h.type.equalsIgnoreCase(GlobalVariables.TYPE_REFUND)) amount = "-"+amount;
        		
        		h_date	      .setText(Helper.formatDisplayDate(h.transaction_date));
        		h_amount      .setText(h.currency_code + " " + amount);
        		h_ccname	  .setText(h.ccname);
            	
        		// Masking runs only on a non-empty number; null or empty is passed through as is.
        		if(!TextUtils.isEmpty(h.ccnum)){
            		h_ccnum   .setText(Helper.maskCCNum(h.ccnum));
            	}else{
            		h_ccnum	  .setText(h.ccnum);
            	}
     
        		h_trans_ref	  .setText(h.transaction_ref);
        		h_trans_mode   .setText(Helper.getTransactionMode(con, h.transaction_mode, h.card_type)); 
        		// Cleared on every row, so a recycled row never shows a charge-slip text.
        		h_chargeslip   .setText("");
        		
        		// Only a response code of "0" counts as approved; any other value, such as "05",
        		// colors amount and number with the decline color.
        		if(h.response_code.equalsIgnoreCase("0")){
        			h_amount.setTextColor(con.getResources().getColor(R.color.approve));
        			h_ccnum.setTextColor(con.getResources().getColor(R.color.approve));
        		}else{
        			h_amount.setTextColor(con.getResources().getColor(R.color.decline));
        			h_ccnum.setTextColor(con.getResources().getColor(R.color.decline));
        		}
        		
        		// Cleared first so that type and status pairs not handled below show no label on a
        		// recycled row.
        		h_settled     .setText("");
        		// Type and status are compared ignoring case; a payment shows a label only when
        		// settled or voided.
        		if(h.type.equalsIgnoreCase(GlobalVariables.TYPE_PAYMENT)){
        			if(h.status.equalsIgnoreCase(GlobalVariables.STATUS_SETTLED)){
        				h_settled     .setText(con.getResources().getString(R.string.map_settled));
        				h_settled.setTextColor(con.getResources().getColor(R.color.approve));
        			}else if(h.status.equalsIgnoreCase(GlobalVariables.STATUS_APPROVED)){
        				h_settled     .setText("");
        			}else if(h.status.equalsIgnoreCase(GlobalVariables.STATUS_DECLINED)){
        				h_settled     .setText("");
                	}else if(h.status.equalsIgnoreCase(GlobalVariables.STATUS_VOIDED)){
                		h_settled     .setText(con.getResources().getString(R.string.map_void));
                		h_settled.setTextColor(con.getResources().getColor(R.color.approve));
                	}
        		}else if(h.type.equalsIgnoreCase(GlobalVariables.TYPE_VOID)){
        			// A void shows success, failure or settled, each with its own string and
        			// color.
        			if(h.status.equalsIgnoreCase(GlobalVariables.STATUS_APPROVED)){
        				h_settled     .setText(con.getResources().getString(R.string.map_void_successful));
        				h_settled.setTextColor(con.getResources().getColor(R.color.approve));
        			}else if(h.status.equalsIgnoreCase(GlobalVariables.STATUS_DECLINED)){
        				h_settled     .setText(con.getResources().getString(R.string.map_void_fail));
        				h_settled.setTextColor(con.getResources().getColor(R.color.decline));
        			}else if(h.status.equalsIgnoreCase(GlobalVariables.STATUS_SETTLED)){
        				h_settled     .setText(con.getResources().getString(R.string.map_void_settled));
        				h_settled.setTextColor(con.getResources().getColor(R.color.approve));
        			}
        		
        		}else if(h.type.equalsIgnoreCase(GlobalVariables.TYPE_REFUND)){
        			// Refunds follow the same three-status pattern as voids.
        			if(h.status.equalsIgnoreCase(GlobalVariables.STATUS_APPROVED)){
        				h_settled     .setText(con.getResources().getString(R.string.map_refund_successful));
        				h_settled.setTextColor(con.getResources().getColor(R.color.approve));
        			}else if(h.status.equalsIgnoreCase(GlobalVariables.STATUS_DECLINED)){
        				h_settled     .setText(con.getResources().getString(R.string.map_refund_declined));
        				h_settled.setTextColor(con.getResources().getColor(R.color.decline));
        			}else if(h.status.equalsIgnoreCase(GlobalVariables.STATUS_SETTLED)){
        				h_settled     .setText(con.getResources().getString(R.string.map_refund_settled));
        				h_settled.setTextColor(con.getResources().getColor(R.color.approve));
        			}
        		}else if(h.type.equalsIgnoreCase(GlobalVariables.TYPE_CASH_PAYMENT)){
        			// Cash payments show the settled label only when settled; approved leaves it
        			// empty.
        			if(h.status.equalsIgnoreCase(GlobalVariables.STATUS_APPROVED)) h_settled.setText("");
        			else if(h.status.equalsIgnoreCase(GlobalVariables.STATUS_SETTLED)){
        				h_settled.setText(con.getResources().getString(R.string.map_settled));
        				h_settled.setTextColor(con.getResources().getColor(R.color.approve));
        			}
        		}
        	}        	
        }
        
        return v;
    }    
}

/*
 * Runs the transaction history screen. It hosts a list fragment and, if the layout has a detail
 * container, a detail fragment, and it offers buttons to clear the history and to settle unsettled
 * transactions. refreshHistory counts the history rows to decide whether to show the empty view
 * and the reset button, and it tells the host activity through OnHistoryClearListener when no rows
 * remain. The settle button appears only when unsettled rows exist and settlement is enabled in
 * Setting. Settlement goes through a staff and PIN dialog and then
 * VelsafenInterface.makeSettlement; its result comes back in onReceiveSettlementResponse.
 * exportTheDB writes the history table to a CSV file and shares it through a FileProvider URI.
 */
package com.lanmenex.swiffpay.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.model.History;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.DatabaseHandler;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.DBModel;
import com.velsafen.sdk.SettlementInterfaceListener;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VerifyServerInterfaceListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Serves as both the settlement listener and the server-verification listener, so passing this
 * twice to makeSettlement routes both kinds of callback back to this fragment.
 */
public class HistoryVF extends Fragment implements SettlementInterfaceListener,VerifyServerInterfaceListener {
	private HistoryListFragment historyList = null;
	/**
	 * Stays null when the layout has no history_detail container; the list fragment is then given
	 * null as its detail fragment.
	 */
	private HistoryDetailFragment historyDetail = null;
	private Spinner userspinner;
	/**
	 * Holds the row count from the last refreshHistory. It stays 0 until the first refresh, so
	 * isHistoryEmpty reports true before then.
	 */
	private int numberOfRecords;
	/**
	 * Rebuilt in onResume and refreshHistory. validateSettleConfirmDialog reads staffPinLength
	 * from this instance.
	 */
	private Setting setting;
	private LinearLayout no_record;
	/**
	 * Assigned only in exportTheDB and closed in its finally block.
	 */
	SQLiteDatabase database;
	private Button reset_btn,settle_btn, export_btn;
	File exportFile;
	/**
	 * The host activity, cast in onAttach; refreshHistory calls it when the history is empty.
	 */
	OnHistoryClearListener mCallback;
	
	public interface OnHistoryClearListener {
        public void onReceivedHistoryCleared();
        public void onReceiveHistoryAdded();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.v("HVF","onCreateView");
		View rootView = inflater.inflate(R.layout.historyview, container, false);
		no_record = (LinearLayout) rootView.findViewById(R.id.no_record_view);
		reset_btn = (Button) rootView.findViewById(R.id.reset_btn);
		settle_btn = (Button) rootView.findViewById(R.id.settle_btn);
		reset_btn.setOnClickListener(resetBtnListener);
		settle_btn.setOnClickListener(settleBtnListener);
		
		FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
        // The detail fragment is created only if the inflated view contains a history_detail
        // container.
        if (rootView.findViewById(R.id.history_detail) != null) {
            historyDetail = new HistoryDetailFragment();
            ft.add(R.id.history_detail, historyDetail);
        }
        
        historyList = new HistoryListFragment();
        historyList.setDetailFragment(historyDetail);
        ft.add(R.id.history_list, historyList);
        // Both child fragments are added in one transaction on the activity's fragment manager, so
        // historyList is assigned before onResume calls startLoadHistories.
        ft.commit();
        
		return rootView;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // A host that does not implement OnHistoryClearListener fails here at attach time, not
        // later when refreshHistory calls mCallback.
        try {
            mCallback = (OnHistoryClearListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHistoryClearListener");
        }
    }
	
	@Override
    public void onResume() {
		Log.i("HVF", "ON RESUME");
	    super.onResume();
	    // Reloads the list and rebuilds Setting. If auto settlement is on, it passes the writable
	    // database and GlobalVariables.SETTLEMENT_MINUTES to History.settledAutoTransaction. This
	    // method does not call refreshHistory, so the button visibility and numberOfRecords are
	    // not updated here.
	    historyList.startLoadHistories();
	    setting = new Setting(getActivity());
	    if (setting.isAutoSettlement()){
	    	 History.settledAutoTransaction(DBModel.getInstance(getActivity().getApplication()).getDatabase(true), GlobalVariables.SETTLEMENT_MINUTES);
	    }
    }
	
	public void refreshHistory(){
		setting = new Setting(getActivity());
		historyList.startLoadHistories();
		
		// Any exception in the counting block is swallowed. The reset button and empty view then
		// keep their previous state, while the settle-button check below still runs.
		DBModel db = DBModel.getInstance(getActivity().getApplication());
		try{
			Cursor history_cursor = (Cursor) db.getHistory();
			Log.d("HistoryVF", String.valueOf(history_cursor.getCount()));
			numberOfRecords = history_cursor.getCount();
			if(history_cursor != null) {
		        // With 0 rows, the reset button is hidden, the empty view is shown and the host is
		        // notified. With 3 rows, for example, the reset button is shown and the empty view
		        // is hidden.
		        if(history_cursor.getCount() == 0) {
		        	reset_btn.setVisibility(View.GONE);
		        	no_record.setVisibility(View.VISIBLE);
		        	mCallback.onReceivedHistoryCleared();	
		        }else{
		        	reset_btn.setVisibility(View.VISIBLE);
		        	no_record.setVisibility(View.GONE);
		        }
		    }
			// The cursor is used only for its count and is closed right after.
			history_cursor.close();
		}catch(Exception e){
			e.getStackTrace();
		}
		
	
		// Both conditions are required. For example, unsettled rows with settlement disabled still
		// hide the button.
		if(History.unsettledTransactionExist(db.getDatabase(false)) && setting.isSettlementEnabled()){
			settle_btn.setVisibility(View.VISIBLE);
		}else{
			settle_btn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns true for any count of zero or less, which includes the initial value before any
	 * refresh.
	 */
	public boolean isHistoryEmpty(){
    	if(numberOfRecords<=0){
    		return true;
    	}else{
    		return false;
    	}
    }
	
	//Reset History
	private View.OnClickListener resetBtnListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Helper.showDialogWithCancel(getActivity(), getResources().getString(R.string.header_clear_history), 
					getResources().getString(R.string.alert_clear_history_msg), resetOkBtnListener,getResources().getString(R.string.reset_btn));
		}
	};
	
	/**
	 * Confirming the reset dialog deletes all history through the writable database.
	 * refreshHistory then finds 0 rows, hides the reset button and notifies the host.
	 */
	private DialogInterface.OnClickListener resetOkBtnListener = 	new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{	
			DBModel db = DBModel.getInstance(getActivity().getApplication());
			History.deleteHistory(db.getDatabase(true));
			refreshHistory();
		}
	};
	
	/**
	 * The checks run in order and only the first failure is shown. A staff index below 0 means the
	 * spinner has no selection. Otherwise the PIN length must equal setting.staffPinLength
	 * exactly: with a required length of 6, a 4-digit PIN shows the length error formatted with 6.
	 */
	private boolean validateSettleConfirmDialog(int staffIndex,String staffpin){
		boolean isValid = false;
		String errorMsg;
		
		if(staffIndex < 0){
			Helper.showDialog(getActivity(), getResources().getString(R.string.error),
					getResources().getString(R.string.error_no_staff_name)) ;
		}else if(staffpin.length() != setting.staffPinLength){
			errorMsg = String.format(getResources().getString(R.string.error_staffpin_length), setting.staffPinLength);
			Helper.showDialog(getActivity(), getResources().getString(R.string.error),
					errorMsg) ;
		}else{
			isValid = true;
		}
		
		return isValid;
	}
	
	// SETTLEMENT
		private View.OnClickListener settleBtnListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSettlementConfirmationDialog();
			}
		};
		
		/**
		 * Builds the staff dialog from DatabaseHandler.getAllLabels. The spinner position, not the
		 * label text, is later passed to the SDK as the account index.
		 */
		private void showSettlementConfirmationDialog(){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			// Get the layout inflater
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View inflatedView = inflater.inflate(R.layout.staffpin_dialog, null);
			final Spinner staffname = (Spinner) inflatedView.findViewById(R.id.staff_name);
			final EditText staffpin = (EditText) inflatedView.findViewById(R.id.staff_pin);
			
			DatabaseHandler db = new DatabaseHandler(getActivity().getApplicationContext());
		    List<String> labels = db.getAllLabels();
		    
			for(int i=0;i<labels.size();i++){
				Log.d("list["+i+"]", labels.get(i));
			}
			
			// Creating adapter for spinner
	        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
	                R.layout.staff_spinner_item, labels);
	       
	        // Drop down layout style - list view with radio button
	     dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	     
	     // attaching data adapter to spinner
	     staffname.setAdapter(dataAdapter);
	     // Preselects the first staff entry. With an empty label list the spinner has no
	     // selection, and validation then reports the missing staff name.
	     staffname.setSelection(0);
			
			 // Set the inflated layout for the dialog
			builder.setView(inflatedView)
			.setTitle(R.string.header_confirm_settlement)
			.setMessage(R.string.alert_confirm_settlement)
			.setPositiveButton(R.string.history_settlement_btn, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int id) {
					// The positive button closes the dialog even when validation fails, so the
					// user must press settle again to retry.
					boolean isValid = validateSettleConfirmDialog(staffname.getSelectedItemPosition(), staffpin.getText().toString());
					if(isValid){
						// The processing dialog stays up until onReceiveSettlementResponse or
						// onReceiveFailedVerifyFgsPin dismisses it.
						Helper.showProcessingDialog(getActivity());
						sendSettlementRequest(staffname.getSelectedItemPosition(),staffpin.getText().toString());
					}
			}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
			}
			});
		
			
			builder.show();
		}
		
		/**
		 * Reads the merchant id from a fresh Setting and sends it with the PIN. The staff account
		 * is selected on the shared VelsafenInterface instance before makeSettlement, because the
		 * request uses that selection.
		 */
		private void sendSettlementRequest(int staff_index,String pin){
			Setting setting = new Setting(getActivity());
			HashMap<String, String> params;
			params = new HashMap<String, String>();
			params.put("mid", setting.mid);
			params.put("staff_pin", pin);
			VelsafenInterface velsafenInt = VelsafenInterface.getInstance();
			velsafenInt.setUserAccountWithIndex(staff_index);
			velsafenInt.makeSettlement(getActivity(),this,this, params);
		}
		
		/**
		 * The file name holds only the date, so a second export on the same day reuses the name
		 * and FileOutputStream overwrites the earlier contents.
		 */
		public void exportTheDB() throws IOException { 
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
			String timeStamp = sdf.format(cal.getTime());
			    try { 
			    	Log.v("HVA", "before file created");
			        exportFile = new File(getActivity().getCacheDir(), "Export_"+timeStamp+".csv");
			         exportFile.createNewFile();
			         Log.v("HVA", "file created");
			        FileOutputStream fOut = new FileOutputStream(exportFile);
			        OutputStreamWriter csvWriter =  new OutputStreamWriter(fOut); 
			        //Write headers
			        csvWriter.append("Type,Status,Response Code,Response Message,Currency Code,Amount,Transaction Date,Transaction Number,Transaction Ref.,Name,Card Number,Order Info,Auth Code,Transaction Mode");
			         csvWriter.append("\n");
			        DBModel db = DBModel.getInstance(getActivity().getApplication());
			        
			        database =  db.getDatabase(false);
			        // Rows are exported newest first, by descending id.
			        String sql = "SELECT * FROM history ORDER by id DESC";
			        Cursor c = database.rawQuery(sql, null);
			       
			        if (c != null ) {
			               if  (c.moveToFirst()) {
			                     do {
			                          String type = c.getString(c.getColumnIndex("type"));
			                          String status = c.getString(c.getColumnIndex("status"));
			                          String response_code = c.getString(c.getColumnIndex("response_code"));
			                          String response_msg = c.getString(c.getColumnIndex("response_msg"));
			                          String currency_code = c.getString(c.getColumnIndex("currency_code"));
			                          String amount = c.getString(c.getColumnIndex("amount"));
			                          String transaction_date = c.getString(c.getColumnIndex("transaction_date"));
			                          String transaction_num = c.getString(c.getColumnIndex("transaction_num"));
			                          String transaction_ref = c.getString(c.getColumnIndex("transaction_ref"));
			                          String ccname = c.getString(c.getColumnIndex("ccname"));
			                          String ccnum = c.getString(c.getColumnIndex("ccnum"));
			                          // The card number passes through Helper.maskCCNum before it
			                          // is written.
			                          ccnum = Helper.maskCCNum(ccnum);
			                          String order_info = c.getString(c.getColumnIndex("order_info"));
			                          String auth_code = c.getString(c.getColumnIndex("auth_code"));
			                          String transaction_mode = c.getString(c.getColumnIndex("transaction_mode"));
			                           // Values are written in the same order as the header
			                           // columns.
			                           csvWriter.append(type+","+status+","+response_code+","+response_msg+","+currency_code+","+amount+","+transaction_date+","+transaction_num+","+transaction_ref+","+ccname+","+ccnum+","+order_info+","+auth_code+","+transaction_mode);
			                           csvWriter.append("\n");
			                     }while (c.moveToNext());
			               }
			               c.close();
			               // Closing the writer flushes the buffered text to the file before the
			               // finally block shares it.
			               csvWriter.close();
			               fOut.close();
			        }
			        
			      } 
			     
			    catch (SQLiteException se) { 
			         
			        Log.e(getClass().getSimpleName(),   "Could not create or Open the database"); 
			      } 
			     finally { 
			    	    Log.v("HVA", "before sample DB close");
			          database.close(); 
			          
			          // The authority string must match a FileProvider that the app declares, or
			          // getUriForFile throws.
			          Uri exportUri = FileProvider.getUriForFile(getActivity(), "com.synemex.direct.export", exportFile);
			          
			    		Intent sendIntent = new Intent(Intent.ACTION_SEND);
			    		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
			    		sendIntent.putExtra(Intent.EXTRA_STREAM, exportUri);
			    		// Lets the receiving app read the content URI without broader file access.
			    		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    		sendIntent.setType("text/html");
			    		startActivity(sendIntent);
			          
			     } 
			 }

		@Override
		public void onReceiveFailedVerifyFgsPin(int errorCode) {
			Helper.dismissDialog();
			Helper.showFgsFailedError(getActivity(), errorCode);	
		}

		@Override
		public void onReceiveSettlementResponse(HashMap<String, String> result) {
			Helper.dismissDialog();
			String response_code  = result.get("transaction_response_code");
			String msg = result.get("transaction_message");
			// The code "0" means success. All rows are then marked settled and refreshHistory
			// hides the settle button, since no unsettled rows remain. Any other code is shown as
			// the dialog title with the returned message.
			if(response_code.equalsIgnoreCase("0")){
				Helper.showDialog(getActivity(), "",getResources().getString(R.string.settle_success));
				DBModel db = DBModel.getInstance(getActivity().getApplication());
				History.settledAllTransaction(db.getDatabase(true));
				refreshHistory();
			}else{
				Helper.showDialog(getActivity(), response_code, msg);
			}
		}
		
		@Override
		public void onReceiveVerifyServerResponse(int responseCode) {
			// Builds the message from the response code through Helper.getVerifyServerErrorMsg.
			Helper.showCustomCloseAppDialog(getActivity(), "", Helper.getVerifyServerErrorMsg(getActivity(), responseCode));	
		}
}

/*
 * Lists merchants by name from a List of MerchantInfo that can be given at construction, set later
 * or left null. A null list counts as zero rows, and getItem returns null for it, so the adapter
 * can be attached before any data is set.
 */
package com.lanmenex.swiffpay.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synemex.direct.R;
import com.velsafen.sdk.MerchantInfo;

import java.util.List;

public class MerchantListViewAdapter extends BaseAdapter{

	private List<MerchantInfo> merchantList;
	
	private LayoutInflater mInflater = null;

	public MerchantListViewAdapter(Context context)
	{
		merchantList = null;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public MerchantListViewAdapter(Context context, List<MerchantInfo> merchantlist)
	{
		merchantList = merchantlist;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Only swaps the reference; the ListView shows the new rows once notifyDataSetChanged is
	 * called on this adapter.
	 */
	public void setData(List<MerchantInfo> merchantlist)
	{
		merchantList = merchantlist;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.merchantlist_item, null);
		}
		
		if(merchantList!=null){
			
			MerchantInfo merchantInfo = merchantList.get(position);
			// A null entry leaves the row's earlier name in place.
			if(merchantInfo!=null)
			{
				((TextView)convertView.findViewById(R.id.merchantitem_name)).setText(merchantInfo.getMerchantName());
			}
		}
		
		return convertView;
	}

	@Override
	public int getCount() {
		int size = 0;
		if(merchantList!=null){
			
			size = merchantList.size();
		}
		return size;
	}

	@Override
	public MerchantInfo getItem(int position) {
		MerchantInfo merchantInfo = null;
		if(merchantList!=null){
			merchantInfo = merchantList.get(position);
		}
		return merchantInfo;
	}

	/**
	 * The id is the position, so an item's id changes when the list is reordered.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
}

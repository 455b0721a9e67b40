/*
 * Shows staff members as rows with their full name and a link icon for users whose id is in the
 * linked-user list. getView inflates a row or reuses one and writes firstname and lastname joined
 * by a space. It then sets the icon visible or gone from a contains check on the user's id.
 */
package com.lanmenex.swiffpay.utils;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synemex.direct.R;
import com.velsafen.sdk.UserInfo;

import java.util.ArrayList;

public class StaffListViewAdapter extends BaseAdapter{

	private ArrayList<UserInfo> staffList;

	private ArrayList<String> linkedUserList;

	Context con;

	private LayoutInflater mInflater = null;

	public StaffListViewAdapter(Context context, ArrayList<UserInfo> list, ArrayList<String> linkuserlist)
	{
		staffList = list;
		linkedUserList = linkuserlist;
		con = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d("StaffListView", "getView()");
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.stafflist_item, null);
		}

		if(staffList!=null){

			UserInfo userInfo = staffList.get(position);
			if(userInfo!=null)
			{
				((TextView)convertView.findViewById(R.id.staffname)).setText(userInfo.firstname + " " + userInfo.lastname);
				// With a null linked list the icon's visibility is not touched, so a recycled row
				// keeps the state its previous user left.
				if(linkedUserList!=null){

					if(linkedUserList!=null && linkedUserList.contains(userInfo.userid)){

						convertView.findViewById(R.id.icon_link).setVisibility(View.VISIBLE);
					}else{
						convertView.findViewById(R.id.icon_link).setVisibility(View.GONE);
					}
				}
			}
		}

		return convertView;
	}

	@Override
	public int getCount() {
		return staffList.size();
	}

	/**
	 * Returns the position, not the UserInfo.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}

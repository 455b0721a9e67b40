/*
 * Fills a list of card reader rows from a list of reader keys and marks the selected one with a
 * check icon. The constructor builds a key-to-label map from string resources once. getView looks
 * each key up in that map and falls back to the raw key. It sets a header and image for two reader
 * kinds and shows the check when the key equals selectedAudioReader.
 */
package com.lanmenex.swiffpay.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synemex.direct.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ReaderListViewAdapter extends BaseAdapter{

	private ArrayList<String> readerList;
	private HashMap<String, String> readersMap;
	/**
	 * It is public and read on each getView, so a new value shows up when rows are next bound.
	 */
	public String selectedAudioReader;

	Context con;

	private LayoutInflater mInflater = null;

	public ReaderListViewAdapter(Context context, ArrayList<String> list, String selectedReader)
	{
		readersMap = initializeReaderMap(context);
		readerList = list;
		selectedAudioReader = selectedReader;
		con = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Six fixed keys map to localized labels, and any other key reads back null.
	 */
	private HashMap<String, String> initializeReaderMap(Context context)
	{
		HashMap<String, String> readerMap = new HashMap<String, String>();
		
		readerMap.put("st100", context.getResources().getString(R.string.st100_label));
		readerMap.put("miura", context.getResources().getString(R.string.miura_label));
		readerMap.put("bbpos", context.getResources().getString(R.string.bbpos_label));
		readerMap.put("unimag", context.getResources().getString(R.string.unimag_label));
		readerMap.put("goldenseed", context.getResources().getString(R.string.goldenseed_label));
		readerMap.put("ibank", context.getResources().getString(R.string.ibank_label));
		
		return readerMap;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d("ReaderListView", "getView()");
		// Only a null convertView is inflated. A recycled row is reused, and each of its views is
		// set again below.
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.readerlist_item, null);
		}

		if(readerList!=null){

			String readerName = readerList.get(position);
			// A null entry leaves the row as inflated or recycled, keeping its earlier texts,
			// image and check state.
			if(readerName!=null)
			{
				String readerLabel = readersMap.get(readerName);
				// Example: the key "xyz" has no map entry, so the row shows "xyz". A mapped key
				// whose label is empty falls back the same way.
				if(readerLabel == null || (TextUtils.isEmpty(readerLabel)))
				{
					readerLabel = readerName;
				}
				
				// Header and image are matched case-insensitively, unlike the label lookup and the
				// selection check. Only these two readers set them; other readers clear them.
				if(readerName.equalsIgnoreCase("unimag"))
				{
					((TextView)convertView.findViewById(R.id.readerheader)).setText(con.getResources().getString(R.string.audio_readers_label));
					((ImageView)convertView.findViewById(R.id.reader_image)).setImageDrawable(con.getResources().getDrawable(R.drawable.reader_unimag));
				}else if(readerName.equalsIgnoreCase("bbpos"))
				{
					((TextView)convertView.findViewById(R.id.readerheader)).setText(con.getResources().getString(R.string.duo_readers_label));
					((ImageView)convertView.findViewById(R.id.reader_image)).setImageDrawable(con.getResources().getDrawable(R.drawable.reader_duo));
				}else
				{
					((TextView)convertView.findViewById(R.id.readerheader)).setText("");
					((ImageView)convertView.findViewById(R.id.reader_image)).setImageDrawable(null);
				}
				
				((TextView)convertView.findViewById(R.id.readername)).setText(readerLabel);

				// A null selectedAudioReader never matches, so no row is checked.
				if(readerName.equals(selectedAudioReader)){
					convertView.findViewById(R.id.icon_check).setVisibility(View.VISIBLE);
				}else{
					convertView.findViewById(R.id.icon_check).setVisibility(View.GONE);
				}
			}
		}

		return convertView;
	}

	/**
	 * The row count is the size of readerList, which must be non-null here.
	 */
	@Override
	public int getCount() {
		return readerList.size();
	}

	/**
	 * Returns the position as an Integer, not the reader key.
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

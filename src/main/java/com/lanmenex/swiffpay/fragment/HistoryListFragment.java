/*
 * Lists transaction histories that HistoryLoader loads through the LoaderManager, and sends a
 * selected row to one of two places. If setDetailFragment was called before onActivityCreated, the
 * list works in dual-pane mode and selections fill the embedded HistoryDetailFragment. Otherwise
 * each selection opens the HVDA activity. Loading starts only when startLoadHistories is called.
 * onLoadFinished stores the list and feeds the adapter, and onLoaderReset drops it. The index of
 * the checked row is kept across saved instance state.
 */
package com.lanmenex.swiffpay.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.lanmenex.swiffpay.activity.HVDA;
import com.lanmenex.swiffpay.model.History;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.HistoryListAdapter;
import com.lanmenex.swiffpay.utils.HistoryLoader;

import java.util.List;

public class HistoryListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<List<History>> {
	private HistoryListAdapter mAdapter;
	private HistoryDetailFragment historyDetail;
	private boolean mDualPane = false;
	/**
	 * Index of the selected row; it is saved under "curChoice" and reset to 0 after each load.
	 */
	private int mCurCheckPosition = 0;
	private List<History> histories;

	public void setDetailFragment(HistoryDetailFragment f) {
		historyDetail = f;
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		Log.d("HISTORY", "ON ACTIVITY CREATE");
		mAdapter = new HistoryListAdapter(getActivity());
		setListAdapter(mAdapter);
		histories = null;
		setRetainInstance(true);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		// Dual-pane mode is decided here, once, so setDetailFragment has to be called before this
		// point for it to apply.
		mDualPane = historyDetail != null;
		
		if (savedState != null) {
			mCurCheckPosition = savedState.getInt("curChoice", 0);
		}

		if (mDualPane) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			if (histories != null) {
				showDetails(mCurCheckPosition);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("HISTORY", "ON RESUME");

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("curChoice", mCurCheckPosition);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		showDetails(position);
	}

	@Override
	public Loader<List<History>> onCreateLoader(int id, Bundle args) {
		return new HistoryLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<History>> loader,
			List<History> histories) {
		Log.d("HistoryListFragment", "onLoadFinished");
		this.histories = histories;
		mAdapter.setData(histories);
		mAdapter.notifyDataSetChanged();
		setListShown(true);
		if (isResumed())
			setListShown(true);
		else
			setListShownNoAnimation(true);

		// Unchecks the old row and resets the index to 0, so a reload drops the previous
		// selection.
		getListView().setItemChecked(mCurCheckPosition, false);
		mCurCheckPosition = 0;
	}

	@Override
	public void onLoaderReset(Loader<List<History>> loader) {
		Log.d("HistoryListFragment", "onLoaderReset");
		histories = null;
		mAdapter.setData(null);
	}

	public void startLoadHistories() {
		setListShown(false);
		// initLoader reuses loader id 0 if it already exists, and forceLoad then starts a fresh
		// query on every call.
		getLoaderManager().initLoader(0, null, this).forceLoad();

		if (mDualPane) {
			// The stored list is dropped and the detail pane hidden while a reload runs, so no old
			// record stays on screen.
			histories = null;
			historyDetail.clear(true);
		}
	}

	public void showDetails(int index) {
		Log.d("showDetails", index + "");
		mCurCheckPosition = index;

		if (mDualPane) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			getListView().setItemChecked(index, true);
			setSelection(index);

			// Before a load finishes, histories is null, so a dual-pane selection only highlights
			// the row.
			if (histories != null && historyDetail != null) {
				Setting s = new Setting(getActivity());
				historyDetail.setHistory(histories.get(index), s);
			}

		} else {
			// The index comes from the list click, so it refers to the same position in the loaded
			// list that the adapter shows.
			History h = histories.get(index);

			Intent intent = new Intent(getActivity(),
					HVDA.class);
			intent.putExtra("history", h);
			startActivity(intent);
		}
	}
}

/*
 * Binds a voided payment row and then a refunded one through HistoryListAdapter. The second bind
 * reuses the view returned for the first, so the check shows whether the adapter clears a status
 * label that the earlier row set.
 */
package com.lanmenex.swiffpay.utils;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.lanmenex.swiffpay.model.History;
import com.synemex.direct.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * History list rows, bound one after another into the same recycled view.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryListAdapterTest {

	@Test
	public void recycledRowShowsOnlyItsOwnStatus() {
		Application app = RuntimeEnvironment.getApplication();
		History voided = new History();
		voided.status = GlobalVariables.STATUS_VOIDED;
		History refunded = new History();
		refunded.status = GlobalVariables.STATUS_REFUNDED;
		// Both entries share type, response code, currency and amount, so only their status
		// differs between the two binds.
		for (History h : new History[]{voided, refunded}) {
			h.type = GlobalVariables.TYPE_PAYMENT;
			h.response_code = "0";
			h.currency_code = "USD";
			h.amount = "1000";
		}
		HistoryListAdapter adapter = new HistoryListAdapter(app);
		adapter.setData(Arrays.asList(voided, refunded));
		// With no view to convert, the adapter inflates a new row, and this row shows the void
		// label.
		View row = adapter.getView(0, null, null);
		assertEquals(app.getString(R.string.map_void), ((TextView) row.findViewById(R.id.history_settled)).getText().toString());
		// Passing row as the view to convert makes the adapter rebind it. An empty label shows
		// that the refunded row resets history_settled rather than leaving map_void in place.
		assertEquals("", ((TextView) adapter.getView(1, row, null).findViewById(R.id.history_settled)).getText().toString());
	}
}

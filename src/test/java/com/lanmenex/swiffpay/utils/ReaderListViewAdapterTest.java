/*
 * Builds ReaderListViewAdapter over two audio readers, with "goldenseed" as its third argument. It
 * binds row 0 into a new view and then row 1 into that same view. Row 0 carries the section
 * header, and row 1 must show only its own name, with the header text and the image left from row
 * 0 cleared.
 */
package com.lanmenex.swiffpay.utils;

import android.app.Application;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synemex.direct.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Audio reader rows, bound one after another into the same recycled view.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderListViewAdapterTest {

	@Test
	public void recycledRowDropsTheNamedReadersHeaderAndImage() {
		Application app = RuntimeEnvironment.getApplication();
		// The list is passed as a new modifiable ArrayList, not the fixed-size list from
		// Arrays.asList.
		ReaderListViewAdapter adapter = new ReaderListViewAdapter(app, new ArrayList<String>(Arrays.asList("unimag", "goldenseed")), "goldenseed");
		View row = adapter.getView(0, null, null);
		// Only the first row carries the audio readers header.
		assertEquals(app.getString(R.string.audio_readers_label), ((TextView) row.findViewById(R.id.readerheader)).getText().toString());
		// The returned view is ignored and the checks read row. They pass only if the adapter
		// fills the view it is given instead of returning a new one.
		adapter.getView(1, row, null);
		assertEquals(app.getString(R.string.goldenseed_label), ((TextView) row.findViewById(R.id.readername)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.readerheader)).getText().toString());
		// Row 1 must have no drawable, so any image set for row 0 has to be removed, not kept.
		assertNull(((ImageView) row.findViewById(R.id.reader_image)).getDrawable());
	}
}

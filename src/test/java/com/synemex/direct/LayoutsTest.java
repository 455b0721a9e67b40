/*
 * Reads every layout id of the generated R.layout class by reflection and inflates each one under
 * an AppCompat light theme. It fails with the name of the first layout that throws, and then
 * checks that a reasonable number of layouts were covered.
 */
package com.synemex.direct;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/**
 * Inflates every layout in R.layout (the app's and the support library's) under the app's theme.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		// The support library's layouts and widgets resolve AppCompat theme attributes, so they
		// need an AppCompat theme rather than the bare application context.
		ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
				android.support.v7.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
		LayoutInflater inflater = LayoutInflater.from(context);
		// getFields returns the public static int fields of R.layout, so f.getInt(null) reads each
		// layout id.
		Field[] layouts = R.layout.class.getFields();
		for (Field f : layouts) {
			try {
				// Inflated into a parent, so that the support library's <merge> layouts inflate too.
				inflater.inflate(f.getInt(null), new FrameLayout(context), true);
			} catch (RuntimeException e) {
				// InflateException is a RuntimeException, so any inflation failure is rethrown
				// with the name of the layout that caused it.
				throw new AssertionError("layout " + f.getName(), e);
			}
		}
		// This guards against a pass that inflates nothing because R.layout yielded few or no
		// fields.
		assertTrue(layouts.length > 40);
	}
}

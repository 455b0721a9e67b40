/*
 * Inserts staff labels through one DatabaseHandler and through a second one opened between its
 * inserts, then reads them all through a third, so the order and duplicate checks cover rows that
 * are only in the database and are held by no single instance.
 */
package com.lanmenex.swiffpay.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * Staff labels: a spinner position is the SDK account index, so order and duplicates must hold,
 * also across handlers opened later (as Setting, StaffManageA and Staffpinform each open one).
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

	@Test
	public void labelsComeBackInInsertionOrderWithDuplicates() {
		DatabaseHandler first = new DatabaseHandler(RuntimeEnvironment.getApplication());
		// The table must be empty at first, because Robolectric gives each test a new application
		// with its own files.
		assertEquals(0, first.getAllLabels().size());
		first.insertLabel("Owner");
		first.insertLabel("Zed");
		// This insert comes between two of the first handler's inserts, so the final list shows
		// whether separately opened handlers all append to one table in order.
		new DatabaseHandler(RuntimeEnvironment.getApplication()).insertLabel("Amy");
		// A label that is already present is stored again rather than skipped, so "Zed" must
		// appear twice.
		first.insertLabel("Zed");
		assertEquals(Arrays.asList("Owner", "Zed", "Amy", "Zed"),
				new DatabaseHandler(RuntimeEnvironment.getApplication()).getAllLabels());
	}
}

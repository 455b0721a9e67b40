/*
 * Checks CardTypeChecker's brand detection over a table of card numbers (prefix ranges, length
 * limits, masked digits and null), and the receipt icon it sets on an ImageView for each stored
 * brand name, read back as the drawable's resource id.
 */
package com.lanmenex.swiffpay.utils;

import android.widget.ImageView;

import com.synemex.direct.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Card brands by prefix and length, and the receipt icon for a stored brand name.
 */
@RunWith(RobolectricTestRunner.class)
public class CardTypeCheckerTest {

	@Test
	public void brandsFollowPrefixesWithinTwelveToNineteenDigits() {
		// Lengths 12 and 19 pass, while 11 and 20 give "". Range edges: 3528 and 3589 are jcb but
		// 3527 and 3590 are not; 622126 and 622925 are discover but 622125 and 622926 are not; 644
		// and 649 are discover, 643 is not.
		String[][] cases = {
				{"4111111111111111", "visa"}, {"4111xxxxxxxx1111", "visa"},
				{"411111111111", "visa"}, {"4111111111111111111", "visa"},
				{"41111111111", ""}, {"41111111111111111111", ""}, {null, ""},
				{"5500000000000004", "mastercard"}, {"5105105105105100", "mastercard"}, {"5600000000000000", ""},
				{"340000000000009", "amex"}, {"378282246310005", "amex"}, {"3600000000000000", ""},
				{"3528000000000000", "jcb"}, {"3589000000000000", "jcb"}, {"3527000000000000", ""}, {"3590000000000000", ""},
				{"6011111111111117", "discover"}, {"6500000000000002", "discover"}, {"6440000000000000", "discover"},
				{"6490000000000000", "discover"}, {"6221260000000000", "discover"}, {"6229250000000000", "discover"},
				{"6221250000000000", ""}, {"6229260000000000", ""}, {"6430000000000000", ""},
				{"1234567890123456", ""}};
		for (String[] c : cases) {
			// The number is the failure message.
			assertEquals(c[0], c[1], CardTypeChecker.getCardType(c[0]));
		}
	}

	@Test
	public void receiptIconFollowsTheExactBrandName() {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		// Matching is exact and case-sensitive: "VISA" gets the unknown icon, as do "" and null.
		String[] names = {"visa", "mastercard", "amex", "jcb", "discover", "cash", "ach", "VISA", "", null};
		int[] icons = {R.drawable.icon_visa, R.drawable.icon_mastercard, R.drawable.icon_amex, R.drawable.icon_jcb,
				R.drawable.icon_discover, R.drawable.icon_receipt_cash, R.drawable.icon_receipt_ach,
				R.drawable.icon_unknown_cc, R.drawable.icon_unknown_cc, R.drawable.icon_unknown_cc};
		for (int i = 0; i < names.length; i++) {
			CardTypeChecker.setCardTypeImage(view, names[i]);
			// String.valueOf turns null into "null" for the failure message.
			assertEquals(String.valueOf(names[i]), icons[i], shadowOf(view.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void maskedNumbersWithoutABrandGiveNoType() {
		// Unlike the lowercase-masked visa number above, these uppercase-masked numbers get no
		// brand, even the one starting 6011.
		for (String number : new String[]{"3XXXXXXXXXXX0000", "6011XXXXXXXX1117"}) {
			assertEquals(number, "", CardTypeChecker.getCardType(number));
		}
	}
}

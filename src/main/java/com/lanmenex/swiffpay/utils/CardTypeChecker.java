/*
 * Classifies a card number by its leading digits and picks a drawable for a card-type name. Both
 * public methods fill one static list of matchers on first use, in the order cash, ACH, Visa,
 * Amex, Mastercard, JCB, Discover. getCardType returns the type string of the first matcher that
 * accepts the number. setCardTypeImage maps such a string back to its matcher's icon, so the two
 * calls share the list and its names.
 */
package com.lanmenex.swiffpay.utils;

import android.text.TextUtils;
import android.widget.ImageView;

import com.synemex.direct.R;

import java.util.ArrayList;
import java.util.Iterator;

public class CardTypeChecker {
	/**
	 * Shared by every caller; it starts empty and is filled lazily by the first call to either
	 * public method.
	 */
	private static ArrayList<CardType> cardTypes = new ArrayList<CardType>();
	
	public static void initializeCardTypes(){
		cardTypes.add(new Cash());
		cardTypes.add(new ACH());
		cardTypes.add(new Visa());
		cardTypes.add(new Amex());
		cardTypes.add(new Mastercard());
		cardTypes.add(new JCB());
		cardTypes.add(new Discover());	 
	}
	
	/**
	 * Returns an empty string when the number is null, outside 12 to 19 characters, or matched by
	 * no entry. Otherwise the first match in list order wins, e.g. "4111111111111111" reaches Visa
	 * and returns "visa".
	 */
	public static String getCardType(String ccnum){
		String card_type = "";
		
		if(cardTypes == null || cardTypes.size() <= 0)
			initializeCardTypes();
		
		// The 12-character minimum also guarantees that the six-character prefix reads in Discover
		// and JCB have enough input. "cash" and "ach" are too short to pass, so those entries
		// serve only the image lookup.
		if(ccnum != null && !TextUtils.isEmpty(ccnum) &&  ccnum.length() >= 12 && ccnum.length() <= 19){  
			Iterator<CardType> types = cardTypes.iterator();
			while (types.hasNext()){
				CardType type = types.next();
				if (type.matches(ccnum)){
					card_type = type.cardType();
					break;
				}
			}
		}
		return card_type;
	}
	
	public static void setCardTypeImage(ImageView cardTypeImage, String card_type){
		if(cardTypes == null || cardTypes.size() <= 0)
			initializeCardTypes();
		
		// Kept when the name is null, empty or matches no entry.
		int cardImage = R.drawable.icon_unknown_cc;
		
		if(card_type != null && !TextUtils.isEmpty(card_type)){
			for (CardType type : cardTypes){
				// Exact, case-sensitive compare, so "Visa" falls back to the unknown icon.
				if (card_type.contentEquals(type.cardType())){
					cardImage = type.cardImage();
					break;
				}
			}
		}
		cardTypeImage.setImageResource(cardImage);
	}
	
	public interface CardType { boolean matches(String card); String cardType(); int cardImage(); }
	
	private static class Visa        implements CardType { 
		private static final String PREFIX = "4";
		
		@Override public boolean matches(String card) {
	    	return card.substring(0,1).equals(PREFIX);
	    	
	    }
	    
		@Override public String cardType() { return "visa"; }
   		@Override public int    cardImage(){ return R.drawable.icon_visa;}
	}
	
	private static class Mastercard  implements CardType { 
		private static final String PREFIX = "50,51,52,53,54,55,";
		@Override public boolean matches(String card) {
			// Appending the comma keeps a two-digit prefix from matching across entries: "51..."
			// gives "51,", which is found in the list, while "41..." gives "41,", which is not.
			String checkPrefix = card.substring(0,2) + ",";
			if( PREFIX.indexOf(checkPrefix) != -1)
				return true;
			else
				return false;
		}
	    @Override public String cardType() { return "mastercard"; }
	    @Override public int    cardImage(){ return R.drawable.icon_mastercard;}
	}
	
	private static class Amex        implements CardType { 
		private static final String PREFIX = "34,37,";
		
		@Override public boolean matches(String card) {
			// Same comma scheme as Mastercard: "3782..." yields "37," and matches.
			String checkPrefix = card.substring(0,2) + ",";
			if( PREFIX.indexOf(checkPrefix) != -1)
				return true;
			else
				return false;
			}
		
        @Override public String cardType() { return "amex"; }
   		@Override public int    cardImage(){ return R.drawable.icon_amex;}
	}
	
	private static class JCB         implements CardType { 
		/**
		 * Both bounds are inclusive.
		 */
		private static final int PREFIX_MIN = 3528;
		private static final int PREFIX_MAX = 3589;
		
		@Override public boolean matches(String card) {
			 boolean isJCB = false;
			 //for JCB test cards with letters
			 if(TextUtils.isDigitsOnly(card.substring(0, 4))){
				 // Only four leading digits are parsed, so a masked or spaced number is no JCB.
				 // Example: "3530" gives 3530, which lies within 3528-3589.
				 int cardPrefix = Integer.parseInt(card.substring(0,4));
				 if( cardPrefix >= PREFIX_MIN && 
					 cardPrefix <= PREFIX_MAX){
					 isJCB = true; 
				 } 
			 }
			 return isJCB;
		}
		
		@Override public String cardType() { return "jcb"; }
	    @Override public int    cardImage(){ return R.drawable.icon_jcb;}
	}
	
	private static class Discover    implements CardType { 
		private static final String PREFIX2 = "65";
		private static final String PREFIX4 = "6011";
		private static final int PREFIX_MIN3 = 644;
		private static final int PREFIX_MAX3 = 649;
		private static final int PREFIX_MIN6 = 622126;
		private static final int PREFIX_MAX6 = 622925;
		
		@Override public boolean matches(String card) { 
			boolean isDiscover = false;
			//for Discover test cards with letters
			if(TextUtils.isDigitsOnly(card.substring(0, 6))){
				// All six leading characters must be digits before any test, so a masked "65" or
				// "6011" number is no Discover. Example: "622500" falls within 622126-622925.
				int cardPrefix6 = Integer.parseInt(card.substring(0,6));
				int cardPrefix3 = Integer.parseInt(card.substring(0,3));
				// Any one test suffices; e.g. "644000..." has three-digit prefix 644, inside
				// 644-649, and "6011..." matches the four-character string.
				if(card.substring(0,2).equals(PREFIX2) ||
				   card.substring(0,4).equals(PREFIX4) ||
				   (cardPrefix3 >= PREFIX_MIN3 && cardPrefix3 <= PREFIX_MAX3) ||
				   (cardPrefix6 >= PREFIX_MIN6 && cardPrefix6 <= PREFIX_MAX6)
						 ){
					 isDiscover = true;
				}
			}
			return isDiscover;
		}
		
		@Override public String cardType() { return "discover"; }
   		@Override public int    cardImage(){ return R.drawable.icon_discover;}
	}
	
	private static class Cash        implements CardType { 
		@Override public boolean matches(String card) {
			// Matches only the literal lowercase word, not a number.
			return card.contentEquals("cash");
			}
		
        @Override public String cardType() { return "cash"; }
   		@Override public int    cardImage(){ return R.drawable.icon_receipt_cash;}
	}
	private static class ACH        implements CardType { 
		@Override public boolean matches(String card) {
			return card.contentEquals("ach");
			}
		
		@Override public String cardType() { return "ach"; }
   		@Override public int    cardImage(){ return R.drawable.icon_receipt_ach;}
	}
}

/*
 * Holds five merchant strings and moves them across Android Parcels. writeToParcel writes them as
 * one string array in a fixed order, and the Parcel constructor, reached through CREATOR, reads
 * them back by index in that same order.
 */
package com.velsafen.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class MerchantInfo implements Parcelable{
	
	private String id;
    private String merchantName;
    private String acctID;
    private String subID;
    private String merchantPIN;

    /**
     * Fields start as empty strings rather than null, so getters return non-null values until a
     * setter stores null.
     */
    public MerchantInfo() {
    	id = "";
        merchantName = "";
        acctID = "";
        subID = "";
        merchantPIN = "";
    }
    
    public String getID() {
		return this.id;
	}
	
	public void setID(final String v) { 
		this.id = v;		
	}
	
	public String getMerchantName() {
		return merchantName;
	}
	public void setMerchantName(final String s) {
		merchantName = s;
	}
	
	public String getAcctID() {
		return acctID;
	}
	public void setAcctID(final String s) {
		acctID = s;
	}
	
	public String getSubID() {
		return subID;
	}
	public void setSubID(final String s) {
		subID = s;
	}
	
	public String getMerchantPIN() {
		return merchantPIN;
	}
	public void setMerchantPIN(final String s) {
		merchantPIN = s;
	}

    @Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the indexes read in MerchantInfo(Parcel), so adding a field
		// means changing both places and the array size of five.
		dest.writeStringArray(new String[] {this.id,
        		this.merchantName,
        		this.acctID,
        		this.subID,
        		this.merchantPIN});
		
	}
	
	
	 public static final Parcelable.Creator CREATOR =
	            new Parcelable.Creator() {
	                public MerchantInfo createFromParcel(Parcel in) {
	                    return new MerchantInfo(in);
	                }

	                public MerchantInfo[] newArray(int size) {
	                    return new MerchantInfo[size];
	                }
	            };

	    public MerchantInfo(Parcel in) {
	        // readStringArray needs an array of the written length, so this size must stay at
	        // five.
	        String[] data = new String[5];

	        in.readStringArray(data);
	        this.id = data[0];
	        this.merchantName = data[1];
	        this.acctID = data[2];
	        this.subID = data[3];
	        this.merchantPIN = data[4];
	    }
	
	
	
	

}

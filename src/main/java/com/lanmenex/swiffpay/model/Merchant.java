/*
 * Keeps one MerchantInfo and maps it to rows of the merchants table in an SQLCipher database. An
 * instance is built from explicit values, from an existing MerchantInfo, or from the first table
 * row via initWithDB. saveToDB inserts it as a new row, and updateDB rewrites the row whose id
 * matches. initWithCursor is a separate static reader that turns every row of a cursor into a
 * list.
 */
package com.lanmenex.swiffpay.model;

import android.database.Cursor;
import net.sqlcipher.SQLException;
import android.util.Log;

import com.velsafen.sdk.MerchantInfo;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class Merchant {
    private MerchantInfo merchantInfo;

	public Merchant(String id, String gatewayMerchantName, String acctID, String subID, String merchantPIN){
		MerchantInfo merchantInfo = new MerchantInfo();
		merchantInfo.setID(id);
		merchantInfo.setMerchantName(gatewayMerchantName);
		merchantInfo.setAcctID(acctID);
		merchantInfo.setSubID(subID);
		merchantInfo.setMerchantPIN(merchantPIN);
        this.merchantInfo = merchantInfo;
    }

    public Merchant(MerchantInfo merchant_details) {
        this.merchantInfo = merchant_details;
    }
	
	/**
	 * Clearing the info means an empty table leaves getMerchantInfo returning null after
	 * initWithDB.
	 */
	private void reset(){
		merchantInfo = null;
	}
	
	public Merchant initWithDB(SQLiteDatabase db){
		reset();
		
        // Only the first row, the one with the lowest id, is loaded; the cursor is closed in
        // finally even if reading throws.
        String sql = "SELECT * FROM merchants ORDER by id ASC";
        Cursor c = db.rawQuery(sql, null);
        try {
            this.initWithDB(c);
        } finally {
            c.close();
        }
		return this;
	}
	
	/**
	 * Fills from the cursor's first row and returns the info; a null or empty cursor leaves the
	 * info unchanged, which is null when called from initWithDB(SQLiteDatabase). The cursor is not
	 * closed here.
	 */
	public MerchantInfo initWithDB(Cursor c){
		if(c != null){
            if(c.moveToPosition(0)){
                // reset() clears the info, so a fresh one is needed before loading
                if(merchantInfo == null){
                    merchantInfo = new MerchantInfo();
                }
                merchantInfo.setID(c.getString(c.getColumnIndex("id")));
                merchantInfo.setMerchantName(c.getString(c.getColumnIndex("merchantname")));
                merchantInfo.setAcctID(c.getString(c.getColumnIndex("acct_id")));
                merchantInfo.setSubID(c.getString(c.getColumnIndex("sub_id")));
                merchantInfo.setMerchantPIN(c.getString(c.getColumnIndex("pin")));
			}
		}
		return merchantInfo;
	}
	
	/**
	 * A null cursor gives an empty list; a non-null cursor is closed afterwards, so the caller
	 * must not reuse it.
	 */
	public static List<MerchantInfo> initWithCursor(Cursor c){
		List<MerchantInfo> merchants = new ArrayList<>();
		
		if(c != null){
			for(int i=0; i < c.getCount(); i++){
				c.moveToPosition(i);
                MerchantInfo m = new MerchantInfo();
                // Reads the key from an _id column, unlike initWithDB which reads id, so the query
                // must expose that name.
                m.setID(c.getString(c.getColumnIndex("_id")));
                m.setMerchantName(c.getString(c.getColumnIndex("merchantname")));
                m.setAcctID(c.getString(c.getColumnIndex("acct_id")));
                m.setSubID(c.getString(c.getColumnIndex("sub_id")));
                m.setMerchantPIN(c.getString(c.getColumnIndex("pin")));
				merchants.add(m);
			}
			c.close();
		}
		return merchants;
	}
	
	/**
	 * Inserts without an id column and stores null fields as empty strings; returns false on
	 * SQLException. merchantInfo must be non-null.
	 */
	public boolean saveToDB(SQLiteDatabase db){
		boolean ret = true;
		
		try{
			String sql;
			String merchantname = (merchantInfo.getMerchantName()!=null)? merchantInfo.getMerchantName() : "";
			String acct_id = (merchantInfo.getAcctID()!=null)? merchantInfo.getAcctID() : "";
			String sub_id = (merchantInfo.getSubID()!=null)? merchantInfo.getSubID() : "";
			String pin = (merchantInfo.getMerchantPIN()!=null)? merchantInfo.getMerchantPIN() : "";
			sql = "INSERT INTO merchants (merchantname,acct_id,sub_id,pin) VALUES (?,?,?,?)";
			Log.d("Merchant", "save to db, sql:" + sql);
			
			db.execSQL(sql, new Object[]{merchantname, acct_id, sub_id, pin});
		}catch(SQLException e){
			Log.e("Merchant:saveToDB", e.getMessage());
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Matches the row by the info's id, which is not defaulted like the other fields; an id with
	 * no matching row updates nothing and still returns true.
	 */
	public boolean updateDB(SQLiteDatabase db){
		boolean ret = true;
		
		try{
			String sql;
            String id = merchantInfo.getID();
			String merchantname = (merchantInfo.getMerchantName()!= null)? merchantInfo.getMerchantName() : "";
			String acct_id = (merchantInfo.getAcctID()!=null)? merchantInfo.getAcctID() : "";
			String sub_id = (merchantInfo.getSubID()!=null)? merchantInfo.getSubID() : "";
			String pin = (merchantInfo.getMerchantPIN()!=null)? merchantInfo.getMerchantPIN() : "";
			sql = "UPDATE merchants SET merchantname=?, acct_id=?, sub_id=?, pin=? WHERE id=?";
			Log.i("Merchant", "updateDB, sql:" + sql);
			db.execSQL(sql, new Object[]{merchantname, acct_id, sub_id, pin, id});
		}catch(SQLException e){
			Log.e("Merchant:updateDB", e.getMessage());
			ret = false;
		}
		
		return ret;
	}

    public MerchantInfo getMerchantInfo() {
        return merchantInfo;
    }
}

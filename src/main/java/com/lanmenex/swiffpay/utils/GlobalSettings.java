/*
 * Keeps one lazily created instance per process. save() builds a SecurePreferences store on the
 * held context and commits an editor with no edits, returning the commit result.
 */
package com.lanmenex.swiffpay.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.velsafen.sdk.SecurePreferences;

public class GlobalSettings {
	
	public static final String PREFS_NAME = "com.lanmenex.PrefsFile";
    
    private static GlobalSettings instance = null;
	
	
	private Context context = null;
	
	private GlobalSettings(Context context) {
		super();
		this.context = context;
	}
	
	public boolean save() {
		
	    SharedPreferences settings = new SecurePreferences(context);

	    SharedPreferences.Editor editor = settings.edit();
	    
	    return editor.commit();
	}
	
	public static GlobalSettings getInstance(Context context) {
        if (instance == null) {
            // Storing the application context avoids holding an activity.
            instance = new GlobalSettings(context.getApplicationContext());
        }
        return instance;
    }
	
}

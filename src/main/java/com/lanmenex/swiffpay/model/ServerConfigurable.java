/*
 * Holds app-wide menu colors and logo bitmaps in static fields, and loads logo images from APK
 * assets or the app's private file storage. The constructor overwrites the two menu background
 * colors from resources, while the text colors keep their literal values. setResources fills
 * menu_logo from the private file named by menu_logo_path, which saveImageToInternalStorage writes
 * and fileExist can test.
 */
package com.lanmenex.swiffpay.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.synemex.direct.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ServerConfigurable {
	private Context context;
    /**
     * Static, so all instances and callers share the last loaded bitmaps; splash_logo is not
     * assigned in this class.
     */
    public static Bitmap menu_logo, splash_logo;
    public static String menu_logo_path = "menu_logo.png";
    public static String splash_logo_path = "menu_logo.png";

    public static int menu_not_selected = 0xFF575757;
    public static int menu_selected = 0xFF09AEC2;

    public static int menu_txt_selected = 0xFFFFFFFF;
    public static int menu_txt_not_selected = 0xFF999999;

    
	public ServerConfigurable(Context context) {
		this.context = context;
		init();
	}
	
	private void init() {
        menu_not_selected = context.getResources().getColor(R.color.menu_not_selected);
        menu_selected = context.getResources().getColor(R.color.menu_selected);
	}
	
	public void setResources() {
        ServerConfigurable.menu_logo = getImageBitmap(menu_logo_path);
	}
	
	/**
	 * Reads from the APK's bundled assets, not private storage; returns null when the asset cannot
	 * be opened or decoded.
	 */
	public Bitmap loadFromAssets(String image_url) {
	    AssetManager assetManager = context.getAssets();
	    Bitmap bitmap = null;
	    InputStream inputStream = null;
		
        try {
            inputStream = assetManager.open(image_url);
    	    bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        		try {
				if ( inputStream != null )
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
		return bitmap;
	}
	
	/**
	 * Writes the bitmap as PNG into the app's private files, replacing any file with that name;
	 * any exception is logged and gives false.
	 */
	public boolean saveImageToInternalStorage(String image_name, Bitmap bitmap) {
		boolean bSave = false;
		
        try {
            FileOutputStream fos = context.openFileOutput(image_name, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            bSave = true; // if it reached here is successful
        }
        catch (Exception e) {
            Log.d("saveToInternalStorage()", e.getMessage());
        }
        return bSave;
	}
	
	/**
	 * Returns null when the file is missing or cannot be decoded, for example before
	 * saveImageToInternalStorage has written it.
	 */
	public Bitmap getImageBitmap(String image_name) {
		Bitmap bm = null;
		
		try {
	        FileInputStream fis = context.openFileInput(image_name);
	        bm = BitmapFactory.decodeStream(fis);
	        fis.close();
	    }
	    catch (Exception e) {
	        Log.d("getImageBitmap()", e.getMessage()); 
	    }
		
		return bm;
	}
	
	public boolean fileExist(String fname){
	    // getFileStreamPath points into the same private directory that openFileInput and
	    // openFileOutput use, so this tells whether getImageBitmap can find the file.
	    File file = context.getFileStreamPath(fname);
	    return file.exists();
	}
}

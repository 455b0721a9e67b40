package com.velsafen.sdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;

public class MyApplication extends Application { 

    public Context context;
    private static MyApplication instance = null;
    public Handler mHandler; 
    public BluetoothReader mChatService; 
    public BluetoothChatService mConnectedService; 
    

    
    @Override 
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override 
    public void onCreate() {    
        context = getApplicationContext();
        instance = this;
   
        super.onCreate();
    }
    
    public static MyApplication getInstance() { 
        if(instance == null) {
            instance = new MyApplication(); 
        } 
        return instance;      
    }
    
    public void setCallback(final MiuraInterfaceListener object) {
    	this.mChatService.setCallback(object);    	
    }
    
    public void setSerialCallback(final SerialInterfaceListener object) {
    	this.mConnectedService.setSerialCallback(object);    	
    }
   
    public void setHandler(final Handler handler) {
    	this.mChatService.setHandler(handler);
    	
    }
    
	public BluetoothReader getMiuraConnectedThread() {
		return this.mChatService;
	}
	
	public BluetoothChatService getVelsafenConnectedThread() {
		return this.mConnectedService;
	}
    
    public void setBluetoothConnectedThread(final BluetoothReader mBluetoothConnectedThread) {
		this.mChatService = mBluetoothConnectedThread;
	}	
    
    public void setVelsafenConnectedThread(final BluetoothChatService mBluetoothConnectedThread) {
		this.mConnectedService = mBluetoothConnectedThread;
	}	
	
	public int getBluetoothConnectionStatus() {
		return this.mChatService.getState();
	}
	
	public int getVelsafenConnectionStatus() {
		return this.mConnectedService.getState();
	}
   
    @Override 
    public void onTerminate() { 
        super.onTerminate();
    } 
}

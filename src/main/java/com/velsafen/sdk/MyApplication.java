/*
 * Application subclass that keeps a static reference to itself and holds one BluetoothReader and
 * one BluetoothChatService, forwarding callbacks, a handler and state queries to them. The reader
 * and chat service must be set through their setters before setCallback, setSerialCallback,
 * setHandler or the status getters are called, because those methods dereference the fields
 * directly.
 */
package com.velsafen.sdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;

public class MyApplication extends Application { 

    public Context context;
    private static MyApplication instance = null;
    public Handler mHandler; 
    public BluetoothReader miuraReader; 
    public BluetoothChatService chatService; 
    

    
    @Override 
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override 
    public void onCreate() {    
        context = getApplicationContext();
        // Set when Android creates the application, so getInstance returns this object afterwards.
        instance = this;
   
        super.onCreate();
    }
    
    public static MyApplication getInstance() { 
        // Before onCreate has run, this creates a plain instance whose context and connection
        // fields are null.
        if(instance == null) {
            instance = new MyApplication(); 
        } 
        return instance;      
    }
    
    public void setCallback(final MiuraInterfaceListener object) {
    	this.miuraReader.setCallback(object);    	
    }
    
    public void setSerialCallback(final SerialInterfaceListener object) {
    	this.chatService.setSerialCallback(object);    	
    }
   
    public void setHandler(final Handler handler) {
    	this.miuraReader.setHandler(handler);
    	
    }
    
	public BluetoothReader getMiuraConnectedThread() {
		return this.miuraReader;
	}
	
	public BluetoothChatService getVelsafenConnectedThread() {
		return this.chatService;
	}
    
    public void setBluetoothConnectedThread(final BluetoothReader mBluetoothConnectedThread) {
		this.miuraReader = mBluetoothConnectedThread;
	}	
    
    public void setVelsafenConnectedThread(final BluetoothChatService mBluetoothConnectedThread) {
		this.chatService = mBluetoothConnectedThread;
	}	
	
	public int getBluetoothConnectionStatus() {
		return this.miuraReader.getState();
	}
	
	public int getVelsafenConnectionStatus() {
		return this.chatService.getState();
	}
   
    @Override 
    public void onTerminate() { 
        super.onTerminate();
    } 
}

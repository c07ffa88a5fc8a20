/*
 * Connects the servlet container to the Android host. On startup it reads the Android
 * ContentResolver and Context from servlet context attributes into Constants, fills the storage
 * paths and registers two broadcast receivers, and on shutdown it unregisters them. One receiver
 * copies the battery level into Constants. The other copies the IP from an authorisation-result
 * broadcast into Constants.authIp or Constants.noAuthIp, and AccessFilter compares each request's
 * address against authIp.
 */
package zte.com.cn.airfiler.web;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import zte.com.cn.airfiler.common.Constants;

public class GlobalListener implements ServletContextListener{

	public BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() { 
		@Override 
		public void onReceive(Context context, Intent intent) { 
		String action = intent.getAction();

			if(Intent.ACTION_BATTERY_CHANGED.equals(action)){  
				// A broadcast without a "level" extra records 0.
				Constants.batteryLevel = intent.getIntExtra("level", 0); 
			} 
		} 
	}; 
	
	private BroadcastReceiver mAuthReceiver =new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();			
	    	if("zte.com.cn.airfiler.authResult".equals(action)){
	    		boolean auth = intent.getBooleanExtra("auth",false);
	    		String ip = intent.getStringExtra("ip");
	    		// A granted result overwrites the single authorised address, so only the most
	    		// recently approved IP is matched by AccessFilter.
	    		if(auth){
	    			Constants.authIp = ip;
	    		}else{
	    			Constants.noAuthIp = ip;
	    		}
	    	}   		
	    }	    
	};  
@Override
	public void contextDestroyed(ServletContextEvent event) {
		
	Constants.androidContext.unregisterReceiver(mBatInfoReceiver); 
	Constants.androidContext.unregisterReceiver(mAuthReceiver);
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		
		ServletContext sc = event.getServletContext();
		Constants.resolver = (ContentResolver)sc.getAttribute("org.mortbay.ijetty.contentResolver");
		// The context must be set here before registerReceiver is called on it below;
		// contextDestroyed unregisters both receivers through this same field.
		Constants.androidContext = (Context)sc.getAttribute("org.mortbay.ijetty.context");
		Constants.StoragePath = Constants.getStoragePath();
		Constants.PhonePath = Constants.getPhonePath();
		System.out.println("storate:"+Constants.StoragePath+"   phone:"+Constants.PhonePath);
		IntentFilter mBatInfoFilter = new IntentFilter(); 
		mBatInfoFilter.addAction(Intent.ACTION_BATTERY_CHANGED); 
		Constants.androidContext.registerReceiver(mBatInfoReceiver, mBatInfoFilter); 
		IntentFilter mAuthFilter = new IntentFilter(); 
		mAuthFilter.addAction("zte.com.cn.airfiler.authResult");
		Constants.androidContext.registerReceiver(mAuthReceiver, mAuthFilter);
		
	}

}

/*
 * Collects device status strings for display: model, Android release, battery level from
 * Constants, Wi-Fi level, SIM signal level and storage figures for the SD card and phone paths in
 * Constants. Several results depend on instance fields that other calls set: getSignal reads
 * isSim, which only IsSim sets, and signal, which only the phone-state listener callback writes,
 * so IsSim must run before getSignal can return anything but "0". Storage figures are StatFs block
 * counts times block size, scaled to B, KB, MB or GB with one decimal; a null path yields "0",
 * "0B" or 0.
 */
package zte.com.cn.airfiler.service;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.math.BigDecimal;

import zte.com.cn.airfiler.common.Constants;

public class MobileInfoService {
    
    private String			Model;
    private String			Version;
    private int				WifiStrength	=0;

    private int				signal		    = 0;
    
    TelephonyManager	    Tel;
    
    public MyPhoneStateListener		MyListener;
    
    WifiManager 			wifiManager;
    
    private boolean	isSim	=	false;
    
    /**
     * Hold the units chosen by the most recent size-string call; both start as bytes.
     */
    public	String	tunit="B";
    public 	String	aunit="B";
    
    public MobileInfoService() {
        wifiManager=(WifiManager)Constants.androidContext.getSystemService(Context.WIFI_SERVICE);
        Tel=(TelephonyManager)Constants.androidContext.getSystemService(Context.TELEPHONY_SERVICE);
    }
    
    public String getModel() {
        Model = Build.MODEL;
        return Model;
    }
    
    public String getVersion() {
        Version = Build.VERSION.RELEASE;
        return Version;
    }

    public String getBattery() {
        // The battery level is kept in Constants and only turned into a string here.
        return ("" + Constants.batteryLevel);
    }

    public String getWifi() {

        WifiInfo info = wifiManager.getConnectionInfo();

        if (info.getBSSID() != null) {
            // Maps RSSI to five levels, 0 to 4; with a null BSSID nothing is recomputed, and the
            // last stored value (0 at first) is returned.
            WifiStrength = WifiManager.calculateSignalLevel(info.getRssi(), 5);
        }

        return ("" + WifiStrength);

    }

    private class MyPhoneStateListener extends PhoneStateListener {
        
    	@Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) 
        {
            super.onSignalStrengthsChanged(signalStrength);
            // Stores the raw GSM strength in ASU, 0 to 31 or 99 for unknown, which getSignal turns
            // into a level.
            signal = signalStrength.getGsmSignalStrength();
        }

    }
    
    public Boolean IsSim()
	{
    	// Any state other than absent, including unknown or locked, counts as having a SIM.
    	if(Tel.getSimState()!=TelephonyManager.SIM_STATE_ABSENT){
    		isSim=true;
    	}else{
    		isSim=false;
    	}
		return isSim;
		
	}
    
    public String getSignal() {
        int iconLevel = 0;
        if(!isSim)
        {
        	return "0";
        }
        else
        {
	        // A value of 99 means unknown and 0 to 2 give level 0; for example, 10 passes the >= 8
	        // test and gives level 3, while 4 gives level 1.
	        if (signal > 2 && signal != 99) {
	            if (signal >= 12) {
	                iconLevel = 4;
	            } else if (signal >= 8) {
	                iconLevel = 3;
	            } else if (signal >= 5) {
	                iconLevel = 2;
	            } else {
	                iconLevel = 1;
	            }
	        }
	
	        return ("" + iconLevel);
        }
    }
    
    public String getSdcardTotal() {
    	return	getTotalMemorySize(Constants.StoragePath);
    }
    
    public String getSdcardAvailable() {
        return  getAvailablMemorySize(Constants.StoragePath);
    }
    
    public long getSdcardAvailableSize() {
        return  getStorageAvailablSize(Constants.StoragePath);
    }
    
    public long getPhoneAvailableSize() {
        return  getStorageAvailablSize(Constants.PhonePath);
    }
    
    public	String	getPhoneTotal(){
    	return	getTotalMemorySize(Constants.PhonePath);
    }
    
    public	String	getPhoneAvailable(){
    	return	getAvailablMemorySize(Constants.PhonePath);
    }
    
    public String getSdcardPercent() {
    	if(Constants.StoragePath==null)
    	{
    		return "0";
    	}
    	StatFs estat = new StatFs(Constants.StoragePath);
    	
    	// The 100L makes the product a long, and integer division truncates; for example, 250 free
    	// blocks of 1000 gives "25", the percentage still free.
    	return ("" + (estat.getAvailableBlocks()*100L/estat.getBlockCount()));
    }
    
    public String getPhonePercent() {
    	if(Constants.PhonePath==null)
    	{
    		return "0";
    	}
    	StatFs estat = new StatFs(Constants.PhonePath);
    	return ("" + (estat.getAvailableBlocks()*100L/estat.getBlockCount()));
    }
    
    
    public String getTotalMemorySize(String path) {
    	if(path==null)
    	{
    		return "0B";
    	}
        StatFs estat = new StatFs(path);
        
        long etotalBlocks = estat.getBlockCount();
        long eblockSize = estat.getBlockSize();
        
        // The long product is converted to float, so very large sizes lose their low digits.
        float total=etotalBlocks*eblockSize;
        
        // Each step divides only when the value is strictly above 1024 of the current unit: 1024
        // bytes stays "1024.0B", 1536 becomes "1.5KB", and 5368709120 reaches "5.0GB".
        if (total/1024 > 1) {
        	total=total/1024;
        	tunit="KB";
        }    
        if (total/1024 > 1) {
        	total=total/1024;
        	tunit="MB";

        }    
        if (total/1024 > 1) {
        	total=total/1024;
        	tunit="GB";

        }    
        
		int scale = 1;// 设置位数      
		   
		int roundingMode = BigDecimal.ROUND_HALF_UP;// 表示四舍五入，可以选择其他舍值方式，例如去尾，等等.      
		
		// Rounds half up to one decimal, for example 14.56 to 14.6; the float then prints a whole
		// number with a trailing ".0".
		BigDecimal bd = new BigDecimal(total);
		
		bd = bd.setScale(scale, roundingMode);

		total = bd.floatValue();        
        return	(total+tunit);    	
    	
    }
    
    private long getStorageAvailablSize(String path){
    	if(path==null)
    	{
    		return 0;
    	}
        StatFs estat = new StatFs(path);
        long eavailBlocks = estat.getAvailableBlocks();
        long eblockSize = estat.getBlockSize();
        // Returns raw bytes with no scaling, unlike the string versions.
        return eavailBlocks * eblockSize;
    }
    
    public String getAvailablMemorySize(String path) {
    	if(path==null)
    	{
    		return "0B";
    	}
    	StatFs estat = new StatFs(path);
        
        long eavailBlocks = estat.getAvailableBlocks();
        long eblockSize = estat.getBlockSize();
        
        // Uses the same scaling and rounding as getTotalMemorySize, but on available blocks and
        // with the unit stored in aunit.
        float avail=eavailBlocks*eblockSize;
        
        if (avail/1024 > 1) {
            avail=avail/1024;
            aunit="KB";
        }    
        if (avail/1024 > 1) {
            avail=avail/1024;
            aunit="MB";

        }    
        if (avail/1024 > 1) {
            avail=avail/1024;
            aunit="GB";

        }    
        
		int scale = 1;// 设置位数      
		   
		int roundingMode = BigDecimal.ROUND_HALF_UP;// 表示四舍五入，可以选择其他舍值方式，例如去尾，等等.      
		
		BigDecimal bd = new BigDecimal(avail);
		
		bd = bd.setScale(scale, roundingMode);

		avail = bd.floatValue();        
        return	(avail+aunit);    	
    	
	}
    

}

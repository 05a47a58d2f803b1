/*
 * Tracks Wi-Fi state and scan results through the Android Wi-Fi system service and returns scans
 * as WifiScanResult objects with capability pairs. getInstance creates one shared instance lazily,
 * and that instance registers for scan-results broadcasts on the context it is first given. Each
 * broadcast records the time and calls the change listener, which receives no data, so listeners
 * pull results with getWifiScanList. requestWifiScan starts scans, and the receiver is
 * unregistered only in finalize.
 */
package com.jalnetec.pal.android.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.jalnetec.nb.data.Pair;
import com.jalnetec.pal.utils.IChangeListener;
import com.jalnetec.pal.wifi.IWifiStatusMonitor;
import com.jalnetec.pal.wifi.WifiScanResult;

import java.util.List;
import java.util.Vector;

/**
 * 
 * AndroidWifiStatusMonitor class reports Wi-Fi state and scan results.
 *  
 */
public class AndroidWifiStatusMonitor extends BroadcastReceiver implements
	IWifiStatusMonitor
{
    /**
     * Stays null if the constructor fails, so each method checks it before use.
     */
    private WifiManager mWifiMgr;
    private IChangeListener mChangeListener = null;
    /**
     * One instance shared by all callers, created on the first call that supplies a context.
     */
    private static AndroidWifiStatusMonitor mSelf = null;
	
    public static AndroidWifiStatusMonitor getInstance(Context cxt)
    {
    	// The first call needs a non-null context; with null it returns null and creates nothing,
    	// so a later call can still create the instance.
    	if(mSelf == null)
    	{
    		if(cxt == null)
    		{
    			return null;
    		}
    		else
    		{
    			mSelf = new AndroidWifiStatusMonitor(cxt);
    		}
    	}
    	else if(cxt != null)
    	{
    		// Later calls only replace the stored context; the broadcast registration is not
    		// redone.
    		mSelf.updateContext(cxt);
    	}
    	
		return mSelf;
	}
    
    private Context mContext = null;
    private long mTimeStamp = 0;
    
    /**
     * 
     * @param cxt
     */
    AndroidWifiStatusMonitor(Context cxt)
    {
    	
        // Any exception here is swallowed, leaving any field not yet assigned at its default.
        try
        {
            mContext = cxt;
            mWifiMgr = (WifiManager) cxt.getSystemService(Context.WIFI_SERVICE);
            // Registered on the construction context, so broadcasts reach onReceive from this
            // point on.
            cxt.registerReceiver(this, new IntentFilter(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        catch(Exception e)
        {
            
        }
    }
    
    public void updateContext(Context cxt)
    {
    	mContext = cxt;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize()
    {
        // Unregisters through the context stored now, which updateContext may have replaced.
        if (mContext != null)
        {
            mContext.unregisterReceiver(this);
        }
    }

	public long getLastScannedTime() {
		// Zero until the first scan-results broadcast.
		return mTimeStamp;
	}
    
    public int getWifiState()
    {
    	// Android states are mapped to codes 0 (off), 1 (disabling), 2 (on), 3 (enabling), 4 (unknown)
        if (mWifiMgr != null)
        {
            switch(mWifiMgr.getWifiState())
            {
                case WifiManager.WIFI_STATE_DISABLED:
                    return 0;
                    
                case WifiManager.WIFI_STATE_DISABLING:
                    return 1;
                    
                case WifiManager.WIFI_STATE_ENABLING:
                    return 3;
                    
                case WifiManager.WIFI_STATE_ENABLED:
                    return 2;
                
                // Falls through to default and ends at code 4, like a missing service.
                case WifiManager.WIFI_STATE_UNKNOWN:
                    
                default:
                    break;
            }
        }

        return 4;
    }
    
    public boolean enableWifi(boolean bEnableWifi)
    {
        // Returns the service's result; false when the service is missing.
        if(mWifiMgr != null)
            return mWifiMgr.setWifiEnabled(bEnableWifi);
        
        return false;
    }

    
    public boolean requestWifiScan()
    {
    	
        // False when the service is missing or Wi-Fi is off; the results of a started scan arrive
        // later by broadcast.
        if (mWifiMgr != null && mWifiMgr.isWifiEnabled())
        {
           return mWifiMgr.startScan();
        }

        return false;
    }
    
    public Vector<WifiScanResult> getWifiScanList()
    {
        if (mWifiMgr != null)
        {
            // Returns an empty vector when there are no results and null only when the service is
            // missing.
            return convertToWifiScanList(mWifiMgr.getScanResults());
        }

        return null;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     *      android.content.Intent)
     */
    public void onReceive(Context c, Intent intent)
    {
        // Stamped on every broadcast, even with no listener set.
        mTimeStamp = System.currentTimeMillis();
        if (mChangeListener != null)
        {
        	// The listener gets no data and must read results through getWifiScanList.
        	mChangeListener.OnChanged();
        }
    }
    
    /**
     * Convert WIFI scan list to Vector<WifiScanResult> format.
     *
     * @param wifiList
     *            a list of <code>ScanResult</code> complied with Android
     * @return Vector<WifiScanResult> the list of the wifi scanned around. Empty
     *         if the <code>wifiList</code> is null or empty
     */
    private Vector<WifiScanResult> convertToWifiScanList(
            List<ScanResult> wifiList)
    {
        Vector<WifiScanResult> ret = new Vector<WifiScanResult>();
        if (wifiList == null || wifiList.isEmpty())
        {
            return ret;
        }

        for (ScanResult result : wifiList)
        {
            // Ad-hoc networks are dropped before an entry is built.
            if (result.capabilities.contains("[IBSS]"))
            {
                // Ad-hoc (IBSS) networks are ignored.
                continue;
            }
            WifiScanResult network = new WifiScanResult();
            if (network == null)
            {
                continue;
            }

            // A new list for each entry, so entries never share capabilities.
            Vector<Pair> capabilities = new Vector<Pair>();
            network.setMacAddress(result.BSSID);
            network.setSSID(result.SSID);
            network.setFrequency(result.frequency);
            // The level is stored as reported, with no sign change, so -61 dBm stays -61.
            network.setSignalLevel(result.level);
            String capStr = result.capabilities;
            int capSz = capStr.length();
            // An empty capability string yields exactly one pair, authentication OPEN.
            if (capSz == 0)
            {
                if(capabilities != null)
                {
                	addCapabilityToList(capabilities, "authentication", "OPEN");
                	network.setCapabilities(capabilities);
                }
            } 
            else 
            {
                // These are independent substring checks. For "[WPA2-PSK-CCMP][ESS]" the pairs are
                // WPA2_PSK then CCMP. Each token adds at most one pair, and a string that matches
                // none, such as "[ESS]", leaves the list empty.
                if (capStr.contains("WEP"))
                {
                    addCapabilityToList(capabilities, "authentication",
                            "WEP");
                }

                if (capStr.contains("WPA-EAP"))
                {
                    addCapabilityToList(capabilities, "authentication",
                            "WPA_ENTERPRISE");
                }

                if (capStr.contains("WPA2-EAP"))
                {
                    addCapabilityToList(capabilities, "authentication",
                            "WPA2_ENTERPRISE");
                }

                if (capStr.contains("WPA-PSK"))
                {
                    addCapabilityToList(capabilities, "authentication",
                            "WPA_PSK");
                }

                if (capStr.contains("WPA2-PSK"))
                {
                    addCapabilityToList(capabilities, "authentication",
                            "WPA2_PSK");
                }

                if (capStr.contains("CCMP"))
                {
                    addCapabilityToList(capabilities, "cipher",
                            "CCMP");
                }

                if (capStr.contains("TKIP"))
                {
                    addCapabilityToList(capabilities, "cipher",
                            "TKIP");
                }
            }

            // Always attached, even when the list is empty.
            network.setCapabilities(capabilities);
            ret.add(network);
        }

        return ret;

    }
    
    /**
     * Convert WifiCapability information and add to vector list
     * 
     * @param list
     *          pair list which contains wifi capability information
     * @param category
     *          "authentication" or "cipher"
     * @param element
     *          the capability information regarding to category, such as auth or cipher
     */
    private void addCapabilityToList(Vector<Pair> list, String category, String element)
    {
    	// A null list is ignored instead of raising an exception.
    	if(list != null)
    	{
    		Pair capPair = new Pair(category, element);
    		list.addElement(capPair);
    	}
    	
    }

	public void setWifiChangeListener(IChangeListener listener) {
		// Replaces any earlier listener; with null, notifications stop but timestamps keep
		// updating.
		mChangeListener = listener;
	}


}

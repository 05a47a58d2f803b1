/*
 * Wraps the Android Wi-Fi system service behind IWifiManager and turns platform scan results into
 * IWifiNetwork objects that carry authentication and cipher capability pairs. The constructor
 * registers the object as a receiver for scan-results broadcasts. requestWifiScan starts a scan,
 * and each later broadcast stamps mTimeStamp and, when a listener is set, pushes a freshly
 * converted list to it. On an emulator build the list queries return a fixed set of seven networks
 * and the state queries report Wi-Fi as on. Call destroy when done, because the context keeps the
 * receiver reachable until it is unregistered.
 */
package com.jalnetec.pal.android.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.jalnetec.pal.wifi.IPair;
import com.jalnetec.pal.wifi.IWifiManager;
import com.jalnetec.pal.wifi.IWifiNetwork;
import com.jalnetec.pal.wifi.IWifiScanListener;

import java.util.List;
import java.util.Vector;

/**
 *
 *	AndroidWifiManager class reports Wi-Fi scan results to an IWifiScanListener.
 */
public class AndroidWifiManager
        extends BroadcastReceiver implements IWifiManager
{

    /**
     * Set through setWifiChangeListener; while it is null, broadcasts only update the timestamp.
     */
    private IWifiScanListener mListener = null;
    private WifiManager mWifiMgr;
    private Context mContext = null;
    private long mTimeStamp = 0;
    /**
     * Decided once in the constructor; when true, getWifiNetworks, getWifiScanList, isWifiOn,
     * getWifiState and getLastScannedTime return fixed values instead of querying the service.
     */
    private boolean mIsEmulator = false;


    public AndroidWifiManager(Context cxt)
    {
        try
        {
            String androidId = Settings.Secure.ANDROID_ID;
            String id = Build.PRODUCT;
            // A product name of "sdk" or "google_sdk" marks an emulator build.
            if(androidId == null || ("google_sdk".equals(id)) ||("sdk".equals(id)))
            {
                mIsEmulator = true;
            }

            // Kept so destroy, or finalize, can unregister this receiver from the same context.
            mContext = cxt;

            // If this or the registration throws, the exception is swallowed and the field may
            // stay null, which is why each method checks mWifiMgr before use.
            mWifiMgr = (WifiManager) cxt
                    .getSystemService(Context.WIFI_SERVICE);

            // From here on the context holds a reference to this receiver until destroy
            // unregisters it.
            cxt.registerReceiver(this, new IntentFilter(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        } catch (Exception e)
        {

        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalnetec.pal.wifi.IWifiManager#requestWifiScan()
     */
    public boolean requestWifiScan()
    {
        // Returns false without starting anything when the service is missing or Wi-Fi is off;
        // true only means a scan was started, and its results arrive later through onReceive.
        if (mWifiMgr != null && mWifiMgr.isWifiEnabled())
        {
           return mWifiMgr.startScan();
        }

        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalnetec.pal.wifi.IWifiManager#setWifiChangeListener(com.jalnetec.pal.wifi.IWifiScanListener)
     */
    public void setWifiChangeListener(IWifiScanListener listener)
    {
        mListener = listener;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     *      android.content.Intent)
     */
    public void onReceive(Context c, Intent intent)
    {
        // Stamped on every broadcast, even with no listener set, so getWifiScanTimestamp reports
        // the last broadcast time.
        mTimeStamp = System.currentTimeMillis();
        if (mListener != null && mWifiMgr != null)
        {
            // Reads the current results at broadcast time; on an emulator this is the fixed list.
            Vector<IWifiNetwork> hotspotList = getWifiNetworks();
            mListener.onWifiScanComplete(hotspotList);
        }
    }

    /**
     * Convert WIFI scan list to Vector<IWifiNetwork> format.
     *
     * @param wifiList
     *            a list of <code>ScanResult</code> complied with Android
     * @return Vector<IWifiNetwork> the list of the wifi scanned around. Empty
     *         if the <code>wifiList</code> is null or empty
     */
    private Vector<IWifiNetwork> convertToWifiScanList(
            List<ScanResult> wifiList)
    {
        Vector<IWifiNetwork> ret = new Vector<IWifiNetwork>();
        if (wifiList == null || wifiList.isEmpty())
        {
            return ret;
        }

        for (ScanResult result : wifiList)
        {
            // Checked before an entry is built, so ad-hoc networks never reach the returned list.
            if (result.capabilities.contains("[IBSS]"))
            {
                // Ad-hoc (IBSS) networks are ignored.
                continue;
            }
            // The level is stored as its absolute value, so a reading of -61 dBm becomes 61; the
            // timestamp argument is 0.
            AndroidWifiNetwork network = new AndroidWifiNetwork(result.BSSID,
                    Math.abs(result.level), 0, result.SSID, result.frequency);
            if (network == null)
            {
                continue;
            }

            // A new list is built for each entry, so entries never share a capability list.
            Vector<IPair> capabilities = new Vector<IPair>();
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
                // Each check is an independent substring test, so one network can gain several
                // pairs. Each token adds at most one pair, in the order of these checks rather
                // than the order in the string. For example
                // "[WPA-PSK-CCMP+TKIP][WPA2-PSK-CCMP+TKIP][ESS]" gives WPA_PSK, WPA2_PSK, CCMP,
                // TKIP, while "[ESS]", which matches no token, gives an empty list.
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

            // Attached whether or not any pair was added, so getCapabilities on a converted entry
            // is never null.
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
    private void addCapabilityToList(Vector<IPair> list, String category, String element)
    {
    	// A null list is ignored instead of raising an exception.
    	if(list != null)
    	{
    		IPair capPair = new AndroidPair(category, element);
    		list.addElement(capPair);
    	}
    	
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize()
    {
        // Runs destroy so that a receiver still registered at collection time is unregistered;
        // destroy's null check prevents a second unregister after an explicit destroy.
        destroy();
    }

    /**
     * Unregisters the receiver and lets the context go; the context holds the receiver, so
     * finalize would not run before this.
     */
    public void destroy()
    {
        if (mContext != null)
        {
            // Clearing mContext afterward makes repeated destroy calls no-ops, since unregistering
            // a receiver that is not registered throws IllegalArgumentException.
            mContext.unregisterReceiver(this);
            mContext = null;
        }
    }

    /* (non-Javadoc)
     * @see com.jalnetec.pal.wifi.IWifiManager#getWifiScanTimestamp()
     */
    public long getWifiScanTimestamp()
    {
        // Zero until the first scan-results broadcast arrives.
        return mTimeStamp;
    }

    /* (non-Javadoc)
     * @see com.jalnetec.pal.wifi.IWifiManager#getWifiNetworks()
     */
    public Vector<IWifiNetwork> getWifiNetworks()
    {
    	// Emulator builds skip the service entirely.
    	if(mIsEmulator)
    	{
    		return getHardcodedWifis();
    	}
    	
        if (mWifiMgr != null)
        {
            // Returns an empty vector when the service has no results and null only when the
            // service itself is missing, so callers must handle both.
            Vector<IWifiNetwork> hotspotList = convertToWifiScanList(mWifiMgr
                    .getScanResults());

            return hotspotList;
        }

        return null;
    }

    /* (non-Javadoc)
     * @see com.jalnetec.pal.wifi.IWifiManager#isWifiOn()
     */
    public boolean isWifiOn()
    {
    	
    	// Emulators always report Wi-Fi as enabled.
    	if(mIsEmulator)
    	{
    		return true;
    	}
    	
        if (mWifiMgr != null)
        {
            return mWifiMgr.isWifiEnabled();
        }
        else
        {
            return false;
        }
    }

	public long getLastScannedTime() {
                // On an emulator the timestamp moves to the current time on each call, which also
                // changes what getWifiScanTimestamp returns afterwards.
                if(mIsEmulator)
                {
                    mTimeStamp = System.currentTimeMillis();
                }

		return mTimeStamp;
	}
    
	 /* (non-Javadoc)
     * @see com.jalnetec.pal.wifi.IWifiManager#getWifiState()
     */
    public int getWifiState()
    {
    	// Android states are mapped to codes 0 (off), 1 (disabling), 2 (on), 3 (enabling), 4 (unknown)
    	if(mIsEmulator)
    	{
    		// Emulators report the enabled code, matching isWifiOn.
    		return 2;
    	}
    	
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

                // Falls through to default and ends at the unknown code 4, the same result as a
                // missing service.
                case WifiManager.WIFI_STATE_UNKNOWN:

                default:
                    break;
            }
        }

        return 4;
    }
    
    /* (non-Javadoc)
     * @see com.jalnetec.pal.wifi.IWifiManager#enableWifi(boolean)
     */
    public boolean enableWifi(boolean bEnableWifi)
    {
        // Passes the request straight to the service and returns its result; false when the
        // service is missing.
        if(mWifiMgr != null)
            return mWifiMgr.setWifiEnabled(bEnableWifi);

        return false;
    }

    private Vector<IWifiNetwork> getHardcodedWifis()
    {
    	// A new vector of seven entries is built on each call. Levels stay negative, the timestamp
    	// is 0, and no capability list is attached, so getCapabilities returns null for these
    	// entries.
    	Vector<IWifiNetwork> ret = new Vector<IWifiNetwork>();
    	AndroidWifiNetwork wifi = new AndroidWifiNetwork("02:00:00:00:00:01", -61, 0, "fake wifi 1", -1111);
        ret.add(wifi);
        wifi = new AndroidWifiNetwork("02:00:00:00:00:02",-62, 0, "fake wifi 2", -2222);
    	ret.add(wifi);
        wifi = new AndroidWifiNetwork("02:00:00:00:00:01", -63, 0, "fake wifi 3", -3333);
    	ret.add(wifi);
    	wifi = new AndroidWifiNetwork("02:00:00:00:00:03", -64, 0, "fake wifi 4", -4444);
    	ret.add(wifi);
    	wifi = new AndroidWifiNetwork("02:00:00:00:00:04", -65, 0, "fake wifi 5", -5555);
    	ret.add(wifi);
    	wifi = new AndroidWifiNetwork("02:00:00:00:00:05", -62, 0, "fake wifi 6", -2222);
    	ret.add(wifi);
    	wifi = new AndroidWifiNetwork("02:00:00:00:00:06", -62, 0, "fake wifi 7", -2222);
    	ret.add(wifi);
    	
    	return ret;
    }

    /* (non-Javadoc)
     * @see com.jalnetec.pal.wifi.IWifiManager#getWifiScanList()
     */
    public Vector<IWifiNetwork> getWifiScanList()
    {
    	// Behaves the same as getWifiNetworks.
    	if(mIsEmulator)
    	{
    		return getHardcodedWifis();
    	}
    	
        if (mWifiMgr != null)
        {
            return convertToWifiScanList(mWifiMgr.getScanResults());
        }

        return null;
    }

    

}

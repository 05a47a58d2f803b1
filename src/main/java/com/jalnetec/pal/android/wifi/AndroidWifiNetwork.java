package com.jalnetec.pal.android.wifi;

import com.jalnetec.pal.wifi.IPair;
import com.jalnetec.pal.wifi.IWifiNetwork;

import java.util.Vector;

/**
 * AndroidWifiNetwork class provides specific information on WIFI networks.
 *  
 */
public class AndroidWifiNetwork implements IWifiNetwork
{
    private String macAddress;
    private int signalStrength;
    /**
     * Stays -1 unless a constructor with a timestamp or setTimeDelta sets it.
     */
    private long timeDelta = -1;
    private String ssid = "";
    /**
     * Stays -1 when built without a frequency.
     */
    private int frequency = -1; 
    /**
     * Null until setCapabilities is called, so getCapabilities can return null.
     */
    private Vector<IPair> capabilities = null; 
    
    /**
     * 
     * @param bssid
     * @param level
     */
    public AndroidWifiNetwork(String bssid, int level)
    {
      
        // With this constructor ssid stays "" and frequency -1.
        signalStrength = level;
        macAddress = bssid;
    }
    
    /**
     * 
     * @param bssid
     * @param level
     * @param timestamp
     */
    public AndroidWifiNetwork(String bssid, int level, long timestamp)
    {
      
        signalStrength = level;
        macAddress = bssid;
        timeDelta = timestamp;
    }

    /**
     * 
     * @param bssid
     * @param level
     * @param timestamp
     * @param ssid
     * @param freq frequency in MHZ
     */
    public AndroidWifiNetwork(String bssid, int level, long timestamp, String ssid, int freq)
    {
      
        signalStrength = level;
        macAddress = bssid;
        timeDelta = timestamp;
        this.ssid = ssid;
        frequency = freq;

    }
    
    /*
     * (non-Javadoc)
     * @see com.jalnetec.pal.wifi.IWifiNetwork#getMACAddress()
     */
    public String getMACAddress()
    {

        return macAddress;
    }

    /*
     * (non-Javadoc)
     * @see com.jalnetec.pal.wifi.IWifiNetwork#getSignalStrength()
     */
    public int getSignalStrength()
    {

        return signalStrength;
    }

    /*
     * (non-Javadoc)
     * @see com.jalnetec.pal.wifi.IWifiNetwork#getTimeDelta()
     */
    public long getTimeDelta()
    {

        return timeDelta;
    }

    /*
     * (non-Javadoc)
     * @see com.jalnetec.pal.wifi.IWifiNetwork#getSSID()
     */
    public String getSSID() {
    	
        return ssid;
	}

	/* (non-Javadoc)
	 * @see com.jalnetec.pal.wifi.IWifiNetwork#getFrequency()
	 */
	public int getFrequency() {

		return frequency;
	}

	/* (non-Javadoc)
	 * @see com.jalnetec.pal.wifi.IWifiNetwork#setTimeDelta(long)
	 */
	public void setTimeDelta(long msec)
	{

	   timeDelta = msec;
	}

    /* (non-Javadoc)
     * @see com.jalnetec.pal.wifi.IWifiNetwork#getCapabilities()
     */
    public Vector<IPair> getCapabilities()
    {
        // Returns the stored vector itself, so later changes by a caller are seen through this
        // object.
        return capabilities;
    }

	public void setCapabilities(Vector<IPair> capabilities) {
		this.capabilities = capabilities;
	}
    
}

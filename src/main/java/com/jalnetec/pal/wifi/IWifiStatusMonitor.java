package com.jalnetec.pal.wifi;

import com.jalnetec.pal.utils.IChangeListener;

import java.util.Vector;

/**
 * Wi-Fi state and scan results, with a listener told of each scan.
 */
public interface IWifiStatusMonitor {
    long getLastScannedTime();

    int getWifiState();

    boolean enableWifi(boolean bEnableWifi);

    boolean requestWifiScan();

    Vector<WifiScanResult> getWifiScanList();

    void setWifiChangeListener(IChangeListener listener);
}

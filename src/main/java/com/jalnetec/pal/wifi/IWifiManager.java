/*
 * Wi-Fi control contract: request scans, get results through a scan listener, read scan timestamps
 * and network lists, and switch the radio on or off.
 */
package com.jalnetec.pal.wifi;

import java.util.Vector;

/**
 * Wi-Fi scans and state.
 */
public interface IWifiManager {
    boolean requestWifiScan();

    void setWifiChangeListener(IWifiScanListener listener);

    long getWifiScanTimestamp();

    long getLastScannedTime();

    Vector<IWifiNetwork> getWifiNetworks();

    Vector<IWifiNetwork> getWifiScanList();

    boolean isWifiOn();

    int getWifiState();

    boolean enableWifi(boolean bEnableWifi);

    void destroy();
}

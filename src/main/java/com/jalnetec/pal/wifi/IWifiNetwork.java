package com.jalnetec.pal.wifi;

import java.util.Vector;

/**
 * One Wi-Fi network seen by a scan.
 */
public interface IWifiNetwork {
    String getMACAddress();

    int getSignalStrength();

    long getTimeDelta();

    void setTimeDelta(long msec);

    String getSSID();

    int getFrequency();

    Vector<IPair> getCapabilities();
}

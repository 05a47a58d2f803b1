/*
 * Declares the phone-state queries a platform layer supplies: network type, the serving CDMA or
 * GSM cell, signal strength, neighbouring cells, location permission, device identity, call state
 * and teardown.
 */
package com.jalnetec.pal.telephony;

import android.telephony.NeighboringCellInfo;

import java.util.List;

/**
 * The phone's network, cells and signal.
 */
public interface ITelephonyStatusMonitor {
    int GetNetworkType();

    CDMANetwork getCellCDMATowerInformation();

    GSMNetwork getGSMCellTowerInformation();

    int getSignalStrength();

    List<NeighboringCellInfo> GetNeighboringCellTowers();

    boolean isNetworkLocationAllowed();

    String getDeviceID();

    String getDeviceNumber();

    boolean isOnCall();

    void destroy();
}

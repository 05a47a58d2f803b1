package com.jalnetec.pal.network;

/**
 * The device's networks and their state.
 */
public interface NetworkConnectivityManager {
    NetworkStatus getNetworkStatus(byte type);

    String getNetworkType();

    void setConnectivityListener(ConnectivityListener connListener);

    int getWifiSignalLevel();

    void destroy();
}

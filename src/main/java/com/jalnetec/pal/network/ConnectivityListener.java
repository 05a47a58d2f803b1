package com.jalnetec.pal.network;

/**
 * Told of connectivity changes; handed in by the app.
 */
public interface ConnectivityListener {
    void onNetworkConnectionStarted();

    void onConnectivityChanged();
}

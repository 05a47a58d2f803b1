/*
 * Fixed snapshot of one network type's state, built by AndroidConnectivityManager.getNetworkStatus
 * from NetworkInfo at query time; it does not update when the network later changes.
 */
package com.jalnetec.pal.android.network;

import com.jalnetec.pal.network.NetworkStatus;

public class AndroidNetworkStatus implements NetworkStatus {
    private byte mType;
    private boolean isAvaliable;
    private boolean isConnected;
    private boolean isConnecting;
    private boolean isActive;
    private boolean isRoaming;
    /**
     * The parameter order puts connecting before connected, which differs from the field order, so
     * callers must pass positionally as available, connecting, connected, active, roaming.
     */
    public AndroidNetworkStatus(
            byte type, boolean avaliable,
            boolean isConnecting, boolean isConnected,
            boolean isActive, boolean isRoaming){
        this.mType = type;
        this.isAvaliable = avaliable;
        this.isConnected = isConnected;
        this.isConnecting = isConnecting;
        this.isActive = isActive;
        this.isRoaming = isRoaming;
    }

    public byte getType() {
        return this.mType;
    }
     public boolean isAvailable() {
        return this.isAvaliable;
    }
     public boolean isConnected() {
        return this.isConnected;
    }
     public boolean isConnecting() {
        return this.isConnecting;
    }
     public boolean isActive() {
        return this.isActive;
    }
     public boolean isRoaming() {
        return this.isRoaming;
    }
}

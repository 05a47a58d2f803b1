package com.jalnetec.pal.network;

/**
 * The state of one network type (0 Wi-Fi, 1 mobile).
 */
public interface NetworkStatus {
    byte getType();

    boolean isAvailable();

    boolean isConnected();

    boolean isConnecting();

    boolean isActive();

    boolean isRoaming();
}

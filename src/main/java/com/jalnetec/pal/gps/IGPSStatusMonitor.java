package com.jalnetec.pal.gps;

import com.jalnetec.pal.location.NBLocation;

/**
 * GPS state: satellites, provider status, warmth and the last fix.
 */
public interface IGPSStatusMonitor {
    int getMaxSatellites();

    long getTimeSinceLastFix();

    NBLocation getLastLocationFix();

    void setLastLocationFix(NBLocation location);

    boolean isEnabled();

    int getGpsStatus();

    boolean isGpsWarm();

    boolean stopLocationFix();

    void destroy();
}

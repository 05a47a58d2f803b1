package com.jalnetec.pal.gps;

import com.jalnetec.pal.location.NBLocation;

/**
 * Receives GPS fixes and errors; handed in by the app.
 */
public interface IGPSLocationListener {
    void locationUpdated(NBLocation location);

    void providerStateChanged(int newState);

    void onLocationError(int errorCode);

    void onLocationCriticalError(int errorCode);
}

package com.jalnetec.pal.gps;

import com.jalnetec.pal.location.NBLocation;

/**
 * The app's GPS provider: fixes go to the listener given to init.
 */
public interface IGPSLocationProvider {
    boolean init(IGPSLocationListener listener);

    void getOneFix(long timeoutInMilliseconds);

    boolean requestLocationFix();

    boolean stopLocationFix();

    long getTimeSinceLastFix();

    NBLocation getLastLocationFix();

    boolean isEnabled();

    int getGpsStatus();

    boolean isGpsWarm();

    int getNumberOfSatellites();

    boolean systemAllowMockLocation();

    void destroy();
}

package com.jalnetec.pal.gps;

/**
 * The device GPS behind the shared provider.
 */
public interface ISGPSLocationProvider {
    boolean requestLocationFix();

    boolean stopLocationFix();

    boolean systemAllowMockLocation();

    void destroy();
}

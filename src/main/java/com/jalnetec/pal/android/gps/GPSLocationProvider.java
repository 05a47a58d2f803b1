/*
 * Turns Android GPS fixes into NBLocation objects and hands them to one IGPSLocationListener. The
 * constructor stores the context, config and listener, then runs init. init fetches the
 * LocationManager and reports error 9033 to the listener when GPS is off. requestLocationFix
 * registers this object for GPS updates every 1000 ms with no distance filter. Each
 * onLocationChanged converts the fix, reading the satellite count from the GPSStatusMonitor
 * singleton, and passes it on. stopLocationFix and destroy unregister, and destroy also drops the
 * listener so later callbacks are ignored.
 */
package com.jalnetec.pal.android.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.jalnetec.nb.build.BuildConfig;
import com.jalnetec.nb.debug.NBQALogger;
import com.jalnetec.pal.android.impl.config.PALConfig;
import com.jalnetec.pal.gps.IGPSLocationListener;
import com.jalnetec.pal.gps.IGPSStatusMonitor;
import com.jalnetec.pal.gps.ISGPSLocationProvider;
import com.jalnetec.pal.location.NBLocation;

public class GPSLocationProvider implements LocationListener, ISGPSLocationProvider {

    private static final long UTC_TO_GPS_TIME_OFFSET = 315964800L; // seconds between the UTC epoch and the GPS epoch
    private static final int DEFAULT_MIN_DISTANCE = 0;
    private static final int DEFAULT_MIN_INTERVAL = 1000; // in millisecond
    private static final float DEFAULT_MIN_BEARING_SPEED = 5.5f;
    IGPSLocationListener mListener = null;

    LocationManager mLocationManager = null;

    private Context mContext = null;
    private PALConfig mConfig = null;

    /**
     * If the listener or context is null, the constructor returns with every field still null.
     * mLocationManager then stays null, so requestLocationFix and stopLocationFix both return
     * false.
     */
    public GPSLocationProvider(IGPSLocationListener listener, Context context, PALConfig config) {
        if (listener == null || context == null) {
            return;
        }
        mContext = context;
        mConfig = config;
        mListener = listener;
        init();
    }

    public boolean stopLocationFix() {
        if (mLocationManager != null) {
            // This ends the registration made by requestLocationFix but keeps mLocationManager, so
            // requestLocationFix can register again later.
            mLocationManager.removeUpdates(this);
            if (BuildConfig.QA_LOGGING) {
                NBQALogger.logEndGPSTracking();
            }
            return true;
        }
        return false;
    }

    public boolean requestLocationFix() {
        if (mLocationManager == null || mListener == null) {
            return false;
        }

        try {
            // Checked before registering, so a disabled GPS is reported through
            // onLocationError(9033) rather than being left as a registration that brings no fixes.
            if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (mListener != null) {
                    // GPS not available
                    mListener.onLocationError(9033);
                }
                return false;
            }
            // Android delivers this overload's callbacks on the looper of the calling thread.
            // Calling it again with the same listener replaces the earlier registration rather
            // than adding a second one.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, DEFAULT_MIN_INTERVAL,
                    DEFAULT_MIN_DISTANCE, this);
            if (BuildConfig.QA_LOGGING) {
                NBQALogger.logStartGPSTracking();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /* (non-Javadoc)
     * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
     */
    public void onProviderDisabled(String provider) {
        // The request stays registered: no fixes come while GPS is off, and they come again, after
        // onProviderEnabled, once it is turned back on.
    }

    /* (non-Javadoc)
     * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
     */
    public void onProviderEnabled(String provider) {
        if (mListener != null) {
            // Runs for any provider. init only fetches the manager again and reports 9033 if GPS
            // is still off; the request made before GPS was turned off still stands.
            init();
        }
    }

    /**
     * Init local location manager
     */
    private boolean init() {
        // Neither the constructor nor onProviderEnabled reads the boolean result, so errors reach
        // the caller only through onLocationError.
        if (mContext == null) {
            return false;
        }
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager != null) {
            // if GPS device not turn on, return an error for reminding GPS
            // device not open
            if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && mListener != null) {
                mListener.onLocationError(9033);
                return false;
            }
            return true;
        }
        // A missing LocationManager is reported with the same code 9033 as a disabled GPS.
        if (mListener != null) {
            mListener.onLocationError(9033);
            return false;
        }
        return false;
    }

    public void onLocationChanged(Location location) {
        if (mListener == null || location == null) {
            return;
        }

        // A new NBLocation is built for each fix, so the listener gets a separate object every
        // time.
        NBLocation nbLocation = new NBLocation();
        convertGPSLocationInformationToLocationInformation(location, nbLocation);

        mListener.locationUpdated(nbLocation);
        return;
    }

    /**
     * Whether the location's lat/lon data is valid
     */
    private boolean isGPSValid(NBLocation gpsLocation) {
        if (gpsLocation == null) {
            return false;
        }

        double lat = 0.0;
        double lon = 0.0;

        lat = gpsLocation.getLatitude();
        lon = gpsLocation.getLongitude();
        // An exact 0.0 in either coordinate counts as invalid, just like an out-of-range value;
        // for example, lat 45.0 with lon 0.0 gives false.
        if (lat == 0.0 || lon == 0.0) {
            return false;
        } else if (lat > 90.0 || lat < -90.0 || lon > 180.0 || lon < -180) {
            return false;
        }

        return true;
    }

    /**
     * Copies an Android location into an NBLocation, converting the fix time
     * to GPS time and marking which fields are valid.
     */
    private void convertGPSLocationInformationToLocationInformation(Location gpsLocation,
            NBLocation location) {
        if (gpsLocation == null || location == null) {
            return;
        }
        // Bit mask of filled fields: lat 0x01, lon 0x02, altitude 0x04, speed 0x10, time 0x20,
        // satellites 0x40, accuracy 0x80; heading has no bit. Example: a fix with accuracy and
        // time but no altitude or speed, with the monitor present, gives 0x01|0x02|0x80|0x20|0x40
        // = 0xE3.
        int validFields = 0;
        location.setLatitude(gpsLocation.getLatitude());
        validFields = validFields | 0x01;
        location.setLongitude(gpsLocation.getLongitude());
        validFields = validFields | 0x02;

        if (gpsLocation.hasAccuracy()) {
            // The int cast truncates, so an accuracy of 4.7 m is stored as 4.
            location.setAccuracy((int) gpsLocation.getAccuracy());
            validFields = validFields | 0x80;
        }

        if (gpsLocation.hasAltitude()) {
            location.setAltitude((int) gpsLocation.getAltitude());
            validFields = validFields | 0x04;
        }

        if (gpsLocation.hasBearing()) {
            location.setHeading((int) gpsLocation.getBearing());
        } else {
            // Heading has no validity bit, so -999 is what marks it as absent.
            location.setHeading(-999);
        }

        if (gpsLocation.hasSpeed()) {
            location.setHorizontalVelocity(gpsLocation.getSpeed());
            validFields = validFields | 0x10;
        }

        if (gpsLocation.getTime() > 0) {
            // getTime() is in milliseconds since the UTC epoch. For example, 1000000000000 ms
            // becomes 1000000000 s, and subtracting 315964800 gives a GPS time of 684035200.
            location.setGpsTime((gpsLocation.getTime() / 1000) - UTC_TO_GPS_TIME_OFFSET);
            validFields = validFields | 0x20;
        }
        // The first call creates the singleton, which adds its own status listener and warm-up
        // request. Whenever mContext is set, status is non-null, so bit 0x40 is set even when the
        // count is 0.
        IGPSStatusMonitor status = GPSStatusMonitor.getInstance(mContext, mConfig);
        if (status != null) {
            location.setNumberOfSatellites(status.getMaxSatellites());
            validFields = validFields | 0x40;
        }

        // SGPSLocationProvider.locationUpdated also sets type 1 on each fix.
        location.setLocationType(1);
        // TODO:: Currently we do not have vertical accuracy support.
        location.setValid(validFields);
        return;
    }

    /* (non-Javadoc)
     * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public boolean systemAllowMockLocation() {
        // Reads the device's allow-mock-location setting; a missing setting defaults to 0, which
        // gives false.
        return Settings.Secure.getInt(mContext.getContentResolver(),
                Settings.Secure.ALLOW_MOCK_LOCATION, 0) == 1;
    }

    public void destroy() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
            if (BuildConfig.QA_LOGGING) {
                NBQALogger.logEndGPSTracking();
            }
            // With the manager nulled, later requestLocationFix and stopLocationFix calls return
            // false. Only the private init sets it again, and only the constructor and
            // onProviderEnabled call init, which then needs a non-null listener.
            mLocationManager = null;
        }

        mListener = null;
    }
}

/*
 * Keeps a process-wide view of GPS health: the satellite count, provider status, warm-up state and
 * the last fix handed in by callers. getInstance builds one shared instance. initLocationManager
 * adds a GpsStatus listener that recounts satellites on each satellite-status event. While GPS is
 * enabled, it also registers a warm-up request whose first fix cancels it. onStatusChanged records
 * status 8 or 9 and zeros the count when the GPS provider becomes unavailable. setLastLocationFix
 * is fed from outside and stamps the wall-clock time that getTimeSinceLastFix measures from.
 * destroy unregisters everything and clears the singleton.
 */
package com.jalnetec.pal.android.gps;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.jalnetec.nb.build.BuildConfig;
import com.jalnetec.nb.debug.NBQALogger;
import com.jalnetec.pal.android.impl.config.PALConfig;
import com.jalnetec.pal.gps.IGPSStatusMonitor;
import com.jalnetec.pal.location.NBLocation;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class GPSStatusMonitor implements LocationListener, IGPSStatusMonitor {

    private static GPSStatusMonitor mSelf = null;

    /**
     * Context and config matter only on the first call; later calls return the existing instance
     * whatever is passed in. The constructor already ran initLocationManager, so the call below is
     * a second run, and the mWarmUpFix guard stops it from registering a second warm-up request.
     */
    public static GPSStatusMonitor getInstance(Context context, PALConfig config) {
        if(mSelf == null){
            if(context == null){
                return null;
            }
            mSelf = new GPSStatusMonitor(context, config);
            mSelf.initLocationManager();
        }
        return mSelf;
    }

    /**
     * Returns the count from the latest satellite-status event, which covers every satellite
     * listed whether or not it is used in a fix.
     */
    public int getMaxSatellites() {
        return mSatellites.get();
    }

    LocationManager mLocationManager = null;
    GpsStatus mGpsStatus = null;
    PALConfig mConfig = null;
    private NBLocation mLastLocation = null;
    private boolean mWarmUpFix = false;
    private Context mContext = null;
    private AtomicLong mLastGPSFixTime = new AtomicLong(0);
    /**
     * Stays 0 until onStatusChanged stores 9 or 8; nothing in this class sets it back afterwards.
     */
    private AtomicInteger mStatus = new AtomicInteger(0);
    /**
     * This class only ever sets the flag to false, so the check in onProviderEnabled always
     * passes.
     */
    private AtomicBoolean mIsGpsEnabled = new AtomicBoolean(false);
    private AtomicInteger mSatellites = new AtomicInteger(0);

    private GpsStatus.Listener mGpsStatusListener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
            if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                if (mLocationManager != null) {
                    // The status is kept in mGpsStatus so that isGpsWarm can read the time to
                    // first fix.
                    mGpsStatus = mLocationManager.getGpsStatus(null);
                    if (mGpsStatus != null) {
                        // The count restarts from zero on each event. If the iteration throws, the
                        // count stays at the number reached so far.
                        mSatellites.set(0);

                        Iterable<GpsSatellite> sats = mGpsStatus.getSatellites();
                        if (sats != null) {
                            Iterator<GpsSatellite> it = sats.iterator();
                            try {
                                if (it != null) {
                                    while (it.hasNext()) {
                                        mSatellites.incrementAndGet();
                                        it.next();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        mSatellites.set(0);
                    }
                }
            }
        }
    };

    public GPSStatusMonitor(Context context, PALConfig config) {
        mContext = context;
        mConfig = config;
        mLastGPSFixTime.set(0);
        mStatus.set(0);
        mIsGpsEnabled.set(false);
        mSatellites.set(0);

        initLocationManager();
    }

    /**
     * Return the time elapsed since the last location fix
     *
     * @return long:the milliseconds since the last location fix
     */
    public long getTimeSinceLastFix() {
        // Example: a fix stamped at 5000 with now at 12000 returns 7000. Before any
        // setLastLocationFix the stamp is 0, so the result is the whole of currentTimeMillis.
        return System.currentTimeMillis() - mLastGPSFixTime.get();
    }

    public NBLocation getLastLocationFix() {
        return mLastLocation;
    }

    /**
     * Whether GPS hardware enabled
     *
     * @return boolean
     */
    public boolean isEnabled() {
        if (mContext == null) {
            return false;
        }
        // Asks a freshly fetched LocationManager on every call instead of reading mIsGpsEnabled.
        LocationManager locMgr = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        if (locMgr != null) {
            return locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return false;
    }

    /**
     * Gets the status of GPS device
     *
     * @return The GPS status value
     */
    public int getGpsStatus() {
        return mStatus.get();
    }

    /**
     * Whether the GPS device is warm
     *
     * @return boolean
     */
    public boolean isGpsWarm() {

        // With the estimate on, the receiver counts as warm when its reported time to first fix is
        // under 8000 ms. This stays false until the first satellite-status event stores
        // mGpsStatus.
        if (mConfig.useWarmthEstimate()) {
            if (mGpsStatus != null && mGpsStatus.getTimeToFirstFix() < 8000) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public boolean stopLocationFix() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
            // Clearing the flag lets a later requestLocationFix, reached through
            // initLocationManager, register again.
            mWarmUpFix = false;
            if (BuildConfig.QA_LOGGING) {
                NBQALogger.logEndGPSTracking();
            }
            return true;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {

        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            switch (status) {
            // Both unavailable states cancel the warm-up and zero the count. AVAILABLE falls to
            // default and changes nothing, so mStatus keeps its last value.
            case LocationProvider.OUT_OF_SERVICE: {
                mStatus.set(9);
                mSatellites.set(0);
                stopLocationFix();
                break;
            }
            case LocationProvider.TEMPORARILY_UNAVAILABLE: {
                mStatus.set(8);
                mSatellites.set(0);
                stopLocationFix();
                break;
            }
            default:
                break;
            }
        }

    }

    /* (non-Javadoc)
     * @see android.location.LocationListener#onLocationChanged(android.location.Location)
     */
    public void onLocationChanged(Location location) {

        // The warm-up only needs one fix, so the first fix cancels updates. The fix itself is not
        // stored; only setLastLocationFix changes mLastLocation.
        stopLocationFix();
    }

    /* (non-Javadoc)
     * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
     */
    public void onProviderDisabled(String provider) {

        // The warm-up request stays registered, so it still brings a fix once GPS is back on.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            mIsGpsEnabled.set(false);
        }
    }

    /* (non-Javadoc)
     * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
     */
    public void onProviderEnabled(String provider) {

        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            if (!mIsGpsEnabled.get()) {
                // Re-adds the status listener and, since GPS is now on, registers the warm-up
                // request again unless it is still active.
                initLocationManager();
            }
        }
    }

    private void initLocationManager() {

        if (mContext == null) {
            return;
        }

        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager != null) {
            // The status listener is added even while GPS is off, so satellite counts follow once
            // it is turned on; the warm-up fix is requested only while GPS is enabled.
            mLocationManager.addGpsStatusListener(mGpsStatusListener);
            if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mIsGpsEnabled.set(false);
                return;
            }
            requestLocationFix();
        } else {
            mIsGpsEnabled.set(false);
        }
    }

    private boolean requestLocationFix() {
        if (mLocationManager == null) {
            return false;
        }

        float minDistance = 0;
        int minInterval = 1000; // 1000 milliseconds
        try {
            // Repeated initLocationManager runs reach here, and the guard keeps them to one
            // registration. The method returns true even when the request was already active.
            if (!mWarmUpFix) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minInterval,
                        minDistance, this);
                mWarmUpFix = true;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * set last location fix and reset timer of last location fix
     *
     * @param loc
     */
    public void setLastLocationFix(NBLocation loc) {

        // Stamps the time of this call, not the fix's own timestamp.
        mLastGPSFixTime.set(System.currentTimeMillis());
        mLastLocation = loc;
    }

    public void destroy() {

        stopLocationFix();
        if (mLocationManager != null) {
            mLocationManager.removeGpsStatusListener(mGpsStatusListener);
            mLocationManager.removeUpdates(this);
        }
        mLocationManager = null;
        // Clearing mSelf makes the next getInstance build and register a new monitor.
        mSelf = null;
    }
}

/*
 * Singleton facade that pairs GPSStatusMonitor with GPSLocationProvider behind
 * IGPSLocationProvider. The constructor starts an AndroidLooperThread, and request and stop calls
 * are posted to it as Runnables, so the provider registers and unregisters for updates from that
 * thread. The provider calls back into this object as its listener. Each fix is recorded in the
 * monitor and then forwarded to the external listener set by init, as are error and state
 * callbacks. Status queries read straight from the monitor and fall back to fixed defaults once it
 * is gone.
 */
package com.jalnetec.pal.android.gps;

import android.content.Context;
import android.provider.Settings;

import com.jalnetec.pal.android.impl.config.PALConfig;
import com.jalnetec.pal.android.utils.AndroidLooperThread;
import com.jalnetec.pal.gps.IGPSLocationListener;
import com.jalnetec.pal.gps.IGPSLocationProvider;
import com.jalnetec.pal.location.NBLocation;

public class SGPSLocationProvider implements IGPSLocationProvider, IGPSLocationListener {

    private static SGPSLocationProvider mSelf = null;

    /**
     * Context and config are used only when the first instance is built; later calls return that
     * instance unchanged.
     */
    public static SGPSLocationProvider getInstance(Context context, PALConfig config) {
        if(mSelf == null){
            mSelf = new SGPSLocationProvider(context, config);
        }
        return mSelf;
    }

    GPSLocationProvider      mLocProvider           = null;
    GPSStatusMonitor  mGPSMonitor            = null;
    IGPSLocationListener     mExternLocationListener          = null;
    Context                  mContext               = null;
    PALConfig                mConfig                = null;
    private static final int MAX_AVAILABLE          = 1;
    private long             mLastFixTime           = -1;
    private boolean          mIsGPSEnabled          = false;

    /**
     * After destroy nulls the thread, the posting helpers skip the post and return false.
     */
    AndroidLooperThread              mThread                = null;

    public SGPSLocationProvider(Context context, PALConfig config) {
        mContext = context;
        mConfig = config;
        if(mThread == null){
            mThread = new AndroidLooperThread();
        }
        if(mThread != null){
            mThread.start();
        }

        // intInit runs here, before init(listener) can set mExternLocationListener. Any 9033 the
        // new GPSLocationProvider reports during its own init reaches onLocationError while no
        // external listener is set, and is dropped there.
        intInit();
    }

    private void intInit(){
        // The null checks make intInit repeatable, so after construction init(listener) only sets
        // the listener.
        if (mGPSMonitor == null) {
            mGPSMonitor = GPSStatusMonitor.getInstance(mContext, mConfig);
        }
        if (mLocProvider == null) {
            mLocProvider = new GPSLocationProvider(this, mContext, mConfig);
        }
    }

    /**
     * The Runnable reads outer.mLocProvider when it runs, so a destroy that happens before it runs
     * turns it into a no-op.
     */
    private static void _getOneFix(final SGPSLocationProvider outer){
        Runnable getOneFix = new Runnable() {
            public void run() {
                if (outer.mLocProvider != null) {
                    outer.mLocProvider.requestLocationFix();
                }
            }
        };
        if(outer.mThread != null){
            outer.mThread.post(getOneFix);
        }
    }

    /**
     * Posts the same request as requestLocationFix, so updates continue until a stopLocationFix is
     * posted.
     */
    public void getOneFix(long timeoutInMilliseconds) {
        _getOneFix(this);
    }

    public boolean init(IGPSLocationListener listener) {
        if (listener == null) {
            return false;
        }

        synchronized (SGPSLocationProvider.class) {
            mExternLocationListener = listener;
            intInit();
        }

        return true;
    }

    private static boolean  _requestLocationFix(final SGPSLocationProvider outer){
        Runnable requestLocationFix = new Runnable() {
            public void run() {
                if (outer.mLocProvider != null) {
                    outer.mLocProvider.requestLocationFix();
                }
            }
        };
        if(outer.mThread != null){
            outer.mThread.post(requestLocationFix);
            // True means the task was posted, not that registration succeeded. The provider's
            // false result is discarded inside the Runnable, so a disabled GPS shows up only as
            // onLocationError(9033).
            return true;
        }

        return false;
    }

    public boolean requestLocationFix() {
        return _requestLocationFix(this);
    }

    private static boolean _stopLocationFix(final SGPSLocationProvider outer){
        Runnable stopLocationFix = new Runnable() {
            public void run() {
                if (outer.mLocProvider != null) {
                    outer.mLocProvider.stopLocationFix();
                }
            }
        };
        if(outer.mThread != null){
            outer.mThread.post(stopLocationFix);
            return true;
        }

        return false;
    }

    public boolean stopLocationFix() {
        return _stopLocationFix(this);
    }

    /**
     * Time elapsed since the last location fix
     */
    public long getTimeSinceLastFix() {

        if (mGPSMonitor != null) {
            // The value is cached in mLastFixTime. With no monitor it is -1 if none ever existed,
            // or the last value read before destroy.
            mLastFixTime = mGPSMonitor.getTimeSinceLastFix();
        }
        return mLastFixTime;
    }

    public NBLocation getLastLocationFix() {

        if (mGPSMonitor != null) {
            return mGPSMonitor.getLastLocationFix();
        }

        return null;
    }

    /**
     * Whether GPS hardware enabled
     *
     * @return boolean
     */
    public boolean isEnabled() {

        // Reset first, so the result is false once the monitor has been cleared.
        mIsGPSEnabled = false;
        if (mGPSMonitor != null) {
            mIsGPSEnabled = mGPSMonitor.isEnabled();
        }
        return mIsGPSEnabled;
    }

    public int getGpsStatus() {

        if (mGPSMonitor != null) {
            return mGPSMonitor.getGpsStatus();
        }
        // 0 matches the monitor's own initial status value.
        return 0;
    }

    public boolean isGpsWarm() {

        if (mGPSMonitor != null) {
            return mGPSMonitor.isGpsWarm();
        }
        return false;
    }

    public int getNumberOfSatellites() {

        if (mGPSMonitor != null) {
            return mGPSMonitor.getMaxSatellites();
        }
        return 0;
    }

    public void destroy() {

        mExternLocationListener = null;
        if (mThread != null) {
            mThread.destroy();
            mThread = null;
        }

        if (mGPSMonitor != null) {
            // The monitor's destroy also clears its singleton, so a later instance of this class
            // gets a fresh monitor.
            mGPSMonitor.destroy();
            mGPSMonitor = null;
        }

        if (mLocProvider != null) {
            // With mThread already gone, these calls run directly on the calling thread.
            mLocProvider.stopLocationFix();
            mLocProvider.destroy();
            mLocProvider = null;
        }
        mSelf = null;
    }

    public void locationUpdated(NBLocation gpsLocation) {

        if (gpsLocation != null) {
            // The fix is recorded in the monitor before it is forwarded, so a listener that calls
            // getLastLocationFix or getTimeSinceLastFix during the callback sees this fix.
            gpsLocation.setLocationType(1);
            if (mGPSMonitor != null) {
                mGPSMonitor.setLastLocationFix(gpsLocation);
            }
            if (mExternLocationListener != null) {
                mExternLocationListener.locationUpdated(gpsLocation);
            }
        }
    }

    public void providerStateChanged(int newState) {

        if (mExternLocationListener != null) {
            mExternLocationListener.providerStateChanged(newState);
        }
    }

    public void onLocationError(int errorCode) {

        if (mExternLocationListener != null) {
            mExternLocationListener.onLocationError(errorCode);
        }
    }

    public void onLocationCriticalError(int errorCode) {

        if (mExternLocationListener != null) {
            mExternLocationListener.onLocationCriticalError(errorCode);
        }
    }

    public boolean systemAllowMockLocation() {
        // Same allow-mock-location check as GPSLocationProvider, with 0 as the default.
        return Settings.Secure.getInt(mContext.getContentResolver(),
                Settings.Secure.ALLOW_MOCK_LOCATION, 0) == 1;
    }
}

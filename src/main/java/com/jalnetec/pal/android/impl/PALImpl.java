/*
 * Builds the Android implementations of the platform services behind IPAL from one application
 * context and hands them out through getters. The constructor creates or looks up every long-lived
 * component once, some through shared getInstance singletons and some as new objects owned by this
 * instance. Getters either return those held fields, look the object up again through getInstance,
 * or build a new object on each call. destroy() tears the held components down and clears the
 * fields, so the instance is not meant to be used afterwards.
 */
package com.jalnetec.pal.android.impl;

import android.content.Context;

import com.jcraft.jzlib.ZInputStream;
import com.jalnetec.nb.location.internal.NBNetworkLocationProvider;
import com.jalnetec.nb.pal.IPAL;
import com.jalnetec.pal.android.gps.SGPSLocationProvider;
import com.jalnetec.pal.android.impl.config.PALConfig;
import com.jalnetec.pal.android.media.AudioRecorderImpl;
import com.jalnetec.pal.android.network.AndroidConnectivityManager;
import com.jalnetec.pal.android.network.ConnectionHandler;
import com.jalnetec.pal.android.store.AndroidFileFactory;
import com.jalnetec.pal.android.store.SqliteLocationTilesCache;
import com.jalnetec.pal.android.store.SqliteStoreFactory;
import com.jalnetec.pal.android.store.SqliteTileCache;
import com.jalnetec.pal.android.telephony.AndroidTelephonyStatusMonitor;
import com.jalnetec.pal.android.utils.AndroidCrypter;
import com.jalnetec.pal.android.utils.AndroidLoggerUtility;
import com.jalnetec.pal.android.utils.AndroidMathUtilities;
import com.jalnetec.pal.android.utils.AndroidMediaUtil;
import com.jalnetec.pal.android.utils.AndroidPlatform;
import com.jalnetec.pal.android.wifi.AndroidWifiManager;
import com.jalnetec.pal.gps.IGPSLocationProvider;
import com.jalnetec.pal.location.ILocationCache;
import com.jalnetec.pal.location.INetworkLocationProvider;
import com.jalnetec.pal.media.AudioRecorder;
import com.jalnetec.pal.network.IConnectionHandler;
import com.jalnetec.pal.network.NetworkConnectivityManager;
import com.jalnetec.pal.store.IFileFactory;
import com.jalnetec.pal.store.IStoreFactory;
import com.jalnetec.pal.store.ITileCache;
import com.jalnetec.pal.telephony.ITelephonyStatusMonitor;
import com.jalnetec.pal.utils.IMathUtilities;
import com.jalnetec.pal.utils.INBCrypter;
import com.jalnetec.pal.utils.IRemoteQALogHandler;
import com.jalnetec.pal.utils.IRemoteQALogUploadListener;
import com.jalnetec.pal.utils.LoggerUtility;
import com.jalnetec.pal.utils.MediaUtil;
import com.jalnetec.pal.utils.Platform;
import com.jalnetec.pal.wifi.IWifiManager;
import com.jalnetec.pal.wifi.IWifiScanListener;

import java.io.InputStream;

/**
 * Fields are package-private and are set only in the constructor and cleared only in destroy().
 */
public class PALImpl implements IPAL {
    IWifiManager mWifiManager;
    IMathUtilities mMathUtilities;
    SqliteTileCache mImageTileCache;
    ITelephonyStatusMonitor mTelephonymanager;
    NetworkConnectivityManager mConnectivityManager;
    IGPSLocationProvider mGPSLocationProvider;
    IConnectionHandler connectionHandler;
    Context appContext;
    SqliteStoreFactory storeFactory;
    PALConfig config;
    Platform mPlatform;
    AndroidFileFactory fileFactory;
    LoggerUtility loggerUtility;
    MediaUtil mediaUtil;

    /**
     * Passes a null config, which the full constructor replaces with a default PALConfig
     * (useWarmthEstimate true).
     */
    public PALImpl(Context appContext) {
        this(appContext, null);
    }

    public PALImpl(Context appContext, PALConfig config) {
        // A null context is rejected before any component is built, so no partially wired instance
        // exists.
        if (appContext == null) {
            throw new IllegalArgumentException();
        }
        if (config == null) {
            config = new PALConfig();
        }

        // Every component below receives the application context derived from the argument, not
        // the context the caller passed in.
        this.appContext = appContext.getApplicationContext();
        this.config = config;
        this.connectionHandler = new ConnectionHandler(this.appContext);
        this.storeFactory = SqliteStoreFactory.getInstance(this.appContext);
        this.mWifiManager = new AndroidWifiManager(this.appContext);
        this.mMathUtilities = new AndroidMathUtilities();
        this.loggerUtility = new AndroidLoggerUtility();

        // The config is used only by the GPS provider; no other component here reads it.
        this.mGPSLocationProvider = SGPSLocationProvider.getInstance(this.appContext, config);
        this.mTelephonymanager = AndroidTelephonyStatusMonitor.getInstance(this.appContext);

        this.mConnectivityManager = AndroidConnectivityManager.getInstance(this.appContext);
        this.mImageTileCache = new SqliteTileCache(this.appContext);
        this.mPlatform = new AndroidPlatform();
        this.fileFactory = AndroidFileFactory.getInstance(this.appContext);
        this.mediaUtil = AndroidMediaUtil.getInstance(this.appContext);
    }

    public IStoreFactory getStoreFactory() {
        return this.storeFactory;
    }

    public IConnectionHandler getConnectionHandler() {
        return this.connectionHandler;
    }

    public boolean isRoaming() {
        //Not supported in Android
        throw new UnsupportedOperationException();
    }

    public void setEmulateRoaming(boolean emulateRoaming) {
        //Not supported in Android
        throw new UnsupportedOperationException();
    }

    public Context getApplicationContext() {
        return this.appContext;
    }

    /**
     * The given listener is installed on the single held manager each time, so the last caller's
     * listener is the one in effect; after destroy() the field is null and null is returned
     * without a call.
     */
    public IWifiManager getWifiManager(IWifiScanListener listener) {
        if (mWifiManager != null) {
            this.mWifiManager.setWifiChangeListener(listener);
        }
        return this.mWifiManager;
    }

    public IMathUtilities getMathUtilities() {
        return this.mMathUtilities;
    }

    public IFileFactory getFileFactory() {
        return this.fileFactory;
    }

    /**
     * Looked up through getInstance on every call rather than returned from mTelephonymanager.
     */
    public ITelephonyStatusMonitor getTelephonyManager() {
        return AndroidTelephonyStatusMonitor.getInstance(appContext);
    }

    /**
     * Looked up through getInstance with the stored config on every call rather than returned from
     * mGPSLocationProvider.
     */
    public IGPSLocationProvider getGPSProvider() {
        return SGPSLocationProvider.getInstance(appContext, config);
    }

    public ITileCache getImageTileCache() {
        return this.mImageTileCache;
    }

    public NetworkConnectivityManager getConnectivityManager() {
        return this.mConnectivityManager;
    }
    
    public INetworkLocationProvider getNetworkLocationProvider() {
        return null;
    }

    public INetworkLocationProvider getRemoteNetworkLocationProvider() {
        // A new provider is created on each call, so callers do not share one.
        return new NBNetworkLocationProvider();
    }

    public ILocationCache getLocationCache() {
        // The cache is obtained through getInstance under the fixed name "LocCache" on each call.
        return SqliteLocationTilesCache.getInstance(appContext, "LocCache");
    }

    public IRemoteQALogHandler getRemoteQALogHandler(IRemoteQALogUploadListener listener) {
        return null;
    }

    public Platform getPlatform() {
        return this.mPlatform;
    }

    public INBCrypter getCrypter() {
        // Each call returns a new crypter, as getAudioRecorder does with recorders.
        return new AndroidCrypter();
    }

    public AudioRecorder getAudioRecorder() {
        return new AudioRecorderImpl();
    }
    
    public InputStream getZInputStream(InputStream bis, boolean nowrap){
        // Wraps the stream in a JZlib inflating stream; with nowrap true it expects raw deflate
        // data without the zlib header and checksum.
        return new ZInputStream(bis, nowrap);
    }

    public LoggerUtility getLoggerUtility() {
        return loggerUtility;
    }

    public MediaUtil getMediaUtil() {
        return this.mediaUtil;
    }

    /**
     * Seven components are destroyed first, starting with the connection handler; mMathUtilities,
     * mImageTileCache and mediaUtil only have their references dropped below.
     */
    public void destroy() {
        this.connectionHandler.destroy();
        this.mTelephonymanager.destroy();
        this.mGPSLocationProvider.destroy();
        this.mConnectivityManager.destroy();
        this.storeFactory.destroy();
        this.fileFactory.destroy();
        this.mWifiManager.destroy();

        // After the fields are cleared, getters that return them give null, and a second destroy()
        // call fails at the first line with a NullPointerException.
        this.connectionHandler = null;
        this.storeFactory = null;
        this.mWifiManager = null;
        this.mMathUtilities = null;
        this.mImageTileCache = null;
        this.mTelephonymanager = null;
        this.mGPSLocationProvider = null;
        this.mConnectivityManager = null;
        this.mediaUtil = null;
    }
}

/*
 * Declares the single entry point of the platform layer. Each getter hands out one platform
 * service: stores, files, connections, location, Wi-Fi, media, crypto and logging. destroy ends
 * the layer's life, and the shown example takes its services first and calls destroy only after
 * closing them.
 */
package com.jalnetec.nb.pal;

import android.content.Context;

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
 * Platform adaptation layer: the one object through which an app reaches every platform service.
 */
public interface IPAL {
    /**
     * Gives record stores opened by name, while getFileFactory gives plain files by path.
     */
    IStoreFactory getStoreFactory();

    IConnectionHandler getConnectionHandler();

    boolean isRoaming();

    void setEmulateRoaming(boolean emulateRoaming);

    Context getApplicationContext();

    IWifiManager getWifiManager(IWifiScanListener listener);

    IMathUtilities getMathUtilities();

    IFileFactory getFileFactory();

    ITelephonyStatusMonitor getTelephonyManager();

    IGPSLocationProvider getGPSProvider();

    /**
     * The example opens the returned cache before its first putTile and closes it when done.
     */
    ITileCache getImageTileCache();

    NetworkConnectivityManager getConnectivityManager();

    INetworkLocationProvider getNetworkLocationProvider();

    INetworkLocationProvider getRemoteNetworkLocationProvider();

    ILocationCache getLocationCache();

    IRemoteQALogHandler getRemoteQALogHandler(IRemoteQALogUploadListener listener);

    Platform getPlatform();

    /**
     * The example sets a password on the crypter before its first encrypt, and decrypts with that
     * same object.
     */
    INBCrypter getCrypter();

    AudioRecorder getAudioRecorder();

    InputStream getZInputStream(InputStream bis, boolean nowrap);

    LoggerUtility getLoggerUtility();

    MediaUtil getMediaUtil();

    /**
     * The example calls this last, after closing its store and tile cache, and uses no service
     * afterwards.
     */
    void destroy();
}

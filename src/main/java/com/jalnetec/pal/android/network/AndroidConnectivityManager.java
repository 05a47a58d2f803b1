/*
 * Tracks whether Wi-Fi and mobile data are connected and tells one ConnectivityListener when that
 * changes, through a single shared instance. The constructor seeds wiFiState and mobileState from
 * the current NetworkInfo and then registers a receiver for connectivity broadcasts. Each
 * broadcast re-reads both states and fires onNetworkConnectionStarted only on the move from
 * neither connected to at least one connected. It then stores the new states and fires
 * onConnectivityChanged. getNetworkStatus and getNetworkType query the system service on demand
 * instead of using the stored flags, and destroy unregisters the receiver and clears the shared
 * instance.
 */
package com.jalnetec.pal.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.jalnetec.debug.QALogger;
import com.jalnetec.nb.build.BuildConfig;
import com.jalnetec.pal.network.ConnectivityListener;
import com.jalnetec.pal.network.NetworkConnectivityManager;
import com.jalnetec.pal.network.NetworkStatus;

public class AndroidConnectivityManager implements NetworkConnectivityManager {
    private ConnectivityManager mConnectivityManager = null;
    private BroadcastReceiver mNetworkStatusReceiver = null;
    private Context mContext = null;
    /**
     * The broadcast action the receiver listens for; it is read once, when the constructor builds
     * the IntentFilter, so changing it later has no effect.
     */
    private String sActionFilter = ConnectivityManager.CONNECTIVITY_ACTION;
    private ConnectivityListener mConnectivityListener = null;

    /**
     * These are the last observed connected states, written only by the receiver; they hold the
     * "before" side of the transition test, so the start callback fires once per reconnection and
     * not on every broadcast.
     */
    private boolean wiFiState;
    private boolean mobileState;

    private static AndroidConnectivityManager instance = null;

    /**
     * The instance is created lazily; while one exists, the ctx passed on later calls is ignored,
     * and a context is only taken on the first call or on the first call after destroy.
     */
    public static AndroidConnectivityManager getInstance(Context ctx) {
        if (instance == null)
            instance = new AndroidConnectivityManager(ctx);

        return instance;
    }

    private AndroidConnectivityManager(final Context ctx) {
        mContext = ctx;
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo gives null when the device has no network of that type, and that case
        // counts as not connected.
        NetworkInfo mobile = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null) {
            this.mobileState = mobile.isConnected();
        } else {
            this.mobileState = false;
        }
        NetworkInfo wiFi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wiFi != null) {
            this.wiFiState = wiFi.isConnected();
        } else {
            this.wiFiState = false;
        }

        this.mNetworkStatusReceiver = new BroadcastReceiver(){
            public void onReceive(Context context, Intent intent) {
                // Diagnostic logging runs only when QA logging is built in. It prefers the active
                // network, falls back to the NetworkInfo carried in the Intent and logs "no
                // coverage" when both are null; a Wi-Fi network with no subtype name logs as
                // "WIFI, state is CONNECTED.".
                if(BuildConfig.QA_LOGGING) {
                    ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = cm.getActiveNetworkInfo();

                    if(netInfo == null)
                        netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                    if(netInfo == null) {
                        QALogger.logNetEvent("StatusChanged",
                                             "There is no network coverage.",
                                             "AndroidConnectivityManager.java",
                                             55);
                    } else {
                        String type = netInfo.getTypeName();
                        String subType = netInfo.getSubtypeName();
                        String state = netInfo.getState().name();
                        StringBuilder sb = new StringBuilder(64);
                        sb.append(type).append(", ");
                        if(subType != null && subType.length() != 0)
                            sb.append(subType).append(", ");
                        sb.append("state is ").append(state).append(".");
                        QALogger.logNetEvent("StatusChanged",
                                             sb.toString(),
                                             "AndroidConnectivityManager.java",
                                             70);
                    }
                }
                // Both states come from fresh queries and not from the Intent, so after every
                // broadcast the stored flags describe both network types.
                NetworkInfo mobileInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                boolean currentMobileState = false;
                if (mobileInfo != null) {
                    currentMobileState = mobileInfo.isConnected();
                }
                NetworkInfo wiFiInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean currentWiFiState = false;
                if (wiFiInfo != null) {
                    currentWiFiState = wiFiInfo.isConnected();
                }
                // Example: stored wifi=false and mobile=false with new wifi=true fires
                // onNetworkConnectionStarted and then onConnectivityChanged; stored wifi=true with
                // mobile also becoming true fires only onConnectivityChanged.
                if (!mobileState && !wiFiState && (currentMobileState || currentWiFiState)) {
                    if (mConnectivityListener != null) {
                        mConnectivityListener.onNetworkConnectionStarted();
                    }
                }
                // The flags are overwritten only after the comparison above; doing it earlier
                // would compare the new state with itself and the start callback would never fire.
                wiFiState = currentWiFiState;
                mobileState = currentMobileState;
                onNetworkStatusChange();
            }
        };

        IntentFilter networkStatusfilter = new IntentFilter(sActionFilter);
        ctx.registerReceiver(mNetworkStatusReceiver, networkStatusfilter);
    }

     /**
      * Type code 0 maps to Wi-Fi, 1 to mobile, and any other code returns null. Each flag is false
      * when the system has no info for that type, and the active flag is true only when the
      * currently active network is the requested type. The arguments are passed as available,
      * connecting, connected, active, roaming.
      */
     public NetworkStatus getNetworkStatus(byte type) {
        int typeConnection;
        switch (type) {
        case 0:
            typeConnection = ConnectivityManager.TYPE_WIFI;
            break;
        case 1:
            typeConnection = ConnectivityManager.TYPE_MOBILE;
            break;
        default:
            // other network types are not supported
            return null;
        }

        NetworkInfo network = mConnectivityManager.getNetworkInfo(typeConnection);
        NetworkInfo active = mConnectivityManager.getActiveNetworkInfo();

        return new AndroidNetworkStatus(type,
                                               (network == null ? false : network.isAvailable()),
                                               (network == null ? false : network.getState() == NetworkInfo.State.CONNECTING),
                                               (network == null ? false : network.isConnected()),
                                               (active == null ? false : active.getType() == typeConnection),
                                               (network == null ? false : network.isRoaming()));
    }

    /**
     * Returns a lowercase label: "wifi", a radio technology name for known mobile subtypes
     * (TelephonyManager.NETWORK_TYPE_LTE gives "lte"), "mobile" for subtypes not listed, and
     * "nonetwork" when nothing is active or the active network is neither Wi-Fi nor mobile.
     */
    public String getNetworkType() {
        String ret = null;
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        if (info == null) {
            ret = "nonetwork";
        } else {
            int type = info.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                ret = "wifi";
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                int subType = info.getSubtype();
                switch (subType) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    ret = "unknown";
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    ret = "gprs";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    ret = "edge";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    ret = "umts";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    ret = "cdma";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    ret = "evdo-0";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    ret = "evdo-a";
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    ret = "1xrtt";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    ret = "hsdpa";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    ret = "hsupa";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    ret = "hspa";
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    ret = "iden";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    ret = "evdo-b";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    ret = "lte";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    ret = "ehrpd";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    ret = "hspap";
                    break;
                default:
                    ret = "mobile";
                }
            } else {
                ret = "nonetwork";
            }
        }

        return ret;
    }

    /**
     * Synchronized on this instance, so onConnectivityChanged calls made through here never
     * overlap one another.
     */
    private synchronized void onNetworkStatusChange() {
        if (mConnectivityListener != null) {
            mConnectivityListener.onConnectivityChanged();
        }
    }

    /**
     * The listener is cleared first, so a broadcast that arrives during teardown calls nothing.
     * unregisterReceiver throws when the receiver is not registered, for example on a second
     * destroy, and that exception is dropped. Clearing the shared instance makes the next
     * getInstance register a fresh receiver.
     */
    public void destroy() {
        if (mConnectivityListener != null) {
            mConnectivityListener = null;
        }

        if (mContext != null) {
            try {
                mContext.unregisterReceiver(mNetworkStatusReceiver);
            }
            catch (Exception e) {
            }
        }

        instance = null;
    }

    public void setConnectivityListener(ConnectivityListener connListener) {
        mConnectivityListener = connListener;
    }

    /**
     * Returns -1 when Wi-Fi is switched off; otherwise the current RSSI is bucketed into levels 0
     * to 4 by calculateSignalLevel with 5 levels, even when Wi-Fi is enabled but not connected.
     */
    public int getWifiSignalLevel() {
        WifiManager wfm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if(!wfm.isWifiEnabled())
            return -1;

        WifiInfo wFInfo = wfm.getConnectionInfo();
        return WifiManager.calculateSignalLevel(wFInfo.getRssi(), 5);
    }
}

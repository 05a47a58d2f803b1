package com.jalnetec.pal.wifi;

import java.util.Vector;

/**
 * Receives each scan's networks; handed in by the app.
 */
public interface IWifiScanListener {
    void onWifiScanComplete(Vector<IWifiNetwork> networks);
}

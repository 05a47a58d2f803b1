/*
 * Mutable holder for one scanned network: MAC address, SSID, frequency, signal level and a vector
 * of capability pairs, filled through setters and read back through getters with no checks.
 */
package com.jalnetec.pal.wifi;

import com.jalnetec.nb.data.Pair;

import java.util.Vector;

/**
 * One network seen by a Wi-Fi scan.
 */
public class WifiScanResult {
    /**
     * Fields stay null or zero until their setters run, and nothing has to be set before reading.
     */
    private String macAddress;
    private String ssid;
    private int frequency;
    private int signalLevel;
    private Vector<Pair> capabilities;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getSSID() {
        return ssid;
    }

    public void setSSID(String ssid) {
        this.ssid = ssid;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
    }

    public Vector<Pair> getCapabilities() {
        return capabilities;
    }

    /**
     * Keeps the caller's vector itself, so later changes to it show through getCapabilities.
     */
    public void setCapabilities(Vector<Pair> capabilities) {
        this.capabilities = capabilities;
    }
}

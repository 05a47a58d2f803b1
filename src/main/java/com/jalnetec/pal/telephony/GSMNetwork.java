package com.jalnetec.pal.telephony;

/**
 * A GSM cell: country and network codes, area code, cell id and the signal strength.
 */
public class GSMNetwork {
    private int mcc;
    private int mnc;
    private int lac;
    private int cid;
    private int rssi;

    public GSMNetwork(int mcc, int mnc, int lac, int cid, int rssi) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.lac = lac;
        this.cid = cid;
        this.rssi = rssi;
    }

    public int getMCC() {
        return mcc;
    }

    public int getMNC() {
        return mnc;
    }

    public int getLAC() {
        return lac;
    }

    public int getCID() {
        return cid;
    }

    public int getRSSI() {
        return rssi;
    }
}

package com.jalnetec.pal.telephony;

/**
 * A CDMA cell: system, network and base station ids, and the signal strength.
 */
public class CDMANetwork {
    private int sid;
    private int nid;
    private int bid;
    private int rssi;

    public CDMANetwork(int sid, int nid, int bid, int rssi) {
        this.sid = sid;
        this.nid = nid;
        this.bid = bid;
        this.rssi = rssi;
    }

    public int getSID() {
        return sid;
    }

    public int getNID() {
        return nid;
    }

    public int getBID() {
        return bid;
    }

    public int getRSSI() {
        return rssi;
    }
}

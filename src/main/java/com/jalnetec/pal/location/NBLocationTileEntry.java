package com.jalnetec.pal.location;

/**
 * One entry of the location cache: its key, the key of the tile it belongs to and its data.
 */
public class NBLocationTileEntry {
    private String key;
    private String tileKey;
    private byte[] data;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTileKey() {
        return tileKey;
    }

    public void setTileKey(String tileKey) {
        this.tileKey = tileKey;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}

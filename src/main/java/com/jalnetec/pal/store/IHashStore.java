package com.jalnetec.pal.store;

/**
 * A store of values by string key.
 */
public interface IHashStore extends IStore {
    void put(String key, byte[] value) throws NimStoreException;

    byte[] get(String key);

    boolean remove(String key);

    void setMaxRecords(int count);

    void setCacheID(int cacheID);
}

/*
 * Key-to-bytes tile cache with an explicit life cycle: the example opens it before putTile and
 * getTile and closes it after.
 */
package com.jalnetec.pal.store;

/**
 * Cache of image tiles by key.
 */
public interface ITileCache {
    void open() throws NimStoreException;

    void putTile(String key, byte[] value) throws NimStoreException;

    byte[] getTile(String key) throws NimStoreException;

    boolean removeTile(String key) throws NimStoreException;

    void setMaxRecords(int records) throws NimStoreException;

    void reset() throws NimStoreException;

    void close() throws NimStoreException;

    long getSize();
}

package com.jalnetec.pal.location;

import com.jalnetec.pal.store.NimStoreException;

import java.util.Vector;

/**
 * Cache of location tile entries (NBLocationTileEntry), looked up by entry key.
 */
public interface ILocationCache {
    void putLocationTile(Vector entries) throws NimStoreException;

    Vector getEntries(Vector keyEntries) throws NimStoreException;

    void deleteEntries(Vector keyEntries) throws NimStoreException;

    boolean deleteEntries(long timeTo) throws NimStoreException;

    void clear();

    void close() throws NimStoreException;
}

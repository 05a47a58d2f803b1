package com.jalnetec.pal.store;

/**
 * Orders two records by their data; handed in by the app.
 */
public interface IStoreComparator {
    int compare(byte[] one, byte[] other);
}

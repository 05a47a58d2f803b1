package com.jalnetec.pal.store;

/**
 * Walks a store's record ids.
 */
public interface NimRecordEnumerator {
    boolean hasNextElement();

    int nextRecordId();
}

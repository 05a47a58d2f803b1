/*
 * Record store keyed by the int id that addRecord returns; getRecord, setRecord and deleteRecord
 * take that id, and the unchecked NimStoreException reports failure.
 */
package com.jalnetec.pal.store;

/**
 * A store of records numbered by id.
 */
public interface IStore {
    /**
     * The example uses the returned id to read the record back.
     */
    int addRecord(byte[] recordData, int offset, int recordSize, boolean doSave) throws NimStoreException;

    int getNextRecordId() throws NimStoreException;

    int getNumRecords();

    byte[] getRecord(int recordId) throws NimStoreException;

    void deleteRecord(int recordId, boolean doSave) throws NimStoreException;

    void setRecord(int recordId, byte[] recordData, int offset, int recordSize, boolean doSave) throws NimStoreException;

    void close() throws NimStoreException;

    void save() throws NimStoreException;

    NimRecordEnumerator enumerateRecords(IStoreComparator recordFilter) throws NimStoreException;

    void clear();

    long getSize();
}

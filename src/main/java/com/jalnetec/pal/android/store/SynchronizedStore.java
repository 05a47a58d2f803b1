/*
 * Wraps another IStore so that each call runs inside a synchronized block on a lock object
 * supplied by the caller, then forwards the call unchanged. Wrappers built with the same lock
 * object are serialized against each other, not only within one instance.
 */
package com.jalnetec.pal.android.store;

import com.jalnetec.pal.store.IStore;
import com.jalnetec.pal.store.IStoreComparator;
import com.jalnetec.pal.store.NimRecordEnumerator;
import com.jalnetec.pal.store.NimStoreException;

public class SynchronizedStore implements IStore {
	private IStore store;
	private Object lock;
	
	public SynchronizedStore(Object lock, IStore store) {
		this.lock = lock;
		this.store = store;
	}

	/**
	 * The lock stays held while the wrapped call blocks; with SqliteStoreImpl that includes
	 * waiting for the background insert to return its id.
	 */
	public int addRecord(byte[] recordData, int offset, int recordSize, boolean doSave) throws NimStoreException {
		synchronized (lock) {
			return store.addRecord(recordData, offset, recordSize, doSave);
		}
	}

	public int getNextRecordId() throws NimStoreException {
		synchronized (lock) {
			return store.getNextRecordId();
		}
	}

	public int getNumRecords() {
		synchronized (lock) {
			return store.getNumRecords();
		}
	}

	public byte[] getRecord(int recordId) throws NimStoreException {
		synchronized (lock) {
			return store.getRecord(recordId);
		}
	}

	public void deleteRecord(int recordId, boolean doSave) throws NimStoreException {
		synchronized (lock) {
			store.deleteRecord(recordId, doSave);
		}
	}

	public void setRecord(int recordId, byte[] recordData, int offset, int recordSize, boolean doSave) throws NimStoreException {
		synchronized (lock) {
			store.setRecord(recordId, recordData, offset, recordSize, doSave);
		}
	}

	public void close() throws NimStoreException {
		synchronized (lock) {
			store.close();
		}
	}

	public void save() throws NimStoreException {
		synchronized (lock) {
			store.save();
		}
	}

	/**
	 * Only creating the enumerator is locked; the returned enumerator is then used without the
	 * lock.
	 */
	public NimRecordEnumerator enumerateRecords(IStoreComparator recordFilter) throws NimStoreException {
		synchronized (lock) {
			return store.enumerateRecords(recordFilter);
		}
	}

	public void clear() {
		synchronized (lock) {
			store.clear();
		}
	}

	public long getSize() {
		synchronized (lock) {
			return store.getSize();
		}
	}

}

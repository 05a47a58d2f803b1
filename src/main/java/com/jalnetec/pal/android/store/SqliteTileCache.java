/*
 * Caches tile bytes under string keys in an IHashStore that open obtains from the shared
 * SqliteStoreFactory under the fixed name nbitilecache. Every other method uses mHashStore, which
 * stays null until open runs. reset clears the store, closes and reopens it, then reapplies
 * mMaxRecords, so the limit survives the reopen.
 */
package com.jalnetec.pal.android.store;

import android.content.Context;

import com.jalnetec.pal.store.IHashStore;
import com.jalnetec.pal.store.ITileCache;
import com.jalnetec.pal.store.NimStoreException;

public class SqliteTileCache implements ITileCache {
	public static final String TILE_CACHE_NAME = "nbitilecache";
	
	SqliteStoreFactory mFactory;
	IHashStore mHashStore;
	/**
	 * Holds the last limit passed to setMaxRecords, or 200 if none was passed, for reset to
	 * reapply.
	 */
	int mMaxRecords = 200;
	
	public SqliteTileCache(Context context){
		mFactory = SqliteStoreFactory.getInstance(context);
	}

	@Override
	public void open() throws NimStoreException {
		mHashStore =(IHashStore) mFactory.openStore(TILE_CACHE_NAME, true);
	}

	@Override
	public void putTile(String key, byte[] value) throws NimStoreException {
		mHashStore.put(key, value);
	}

	@Override
	public byte[] getTile(String key) throws NimStoreException {
		return mHashStore.get(key);
	}

	@Override
	public boolean removeTile(String key) throws NimStoreException {
	    return mHashStore.remove(key);
	}

	@Override
	public void setMaxRecords(int records) throws NimStoreException {
		mMaxRecords = records;
		mHashStore.setMaxRecords(records);
	}

	@Override
	public void reset() throws NimStoreException {
		mHashStore.clear();
		close();
		open();
		setMaxRecords(mMaxRecords);
	}

	@Override
	public void close() throws NimStoreException {
		mHashStore.close();
	}

	@Override
	public long getSize() {
		throw new UnsupportedOperationException();
	}

}

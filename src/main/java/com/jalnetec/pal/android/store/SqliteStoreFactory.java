/*
 * Single shared factory that opens, creates and deletes SqliteHashStoreImpl tables using the
 * Context from the first getInstance call. openStore fails when the table is missing and no
 * creation was requested, while deleteStore drops the table only if it exists.
 */
package com.jalnetec.pal.android.store;

import android.content.Context;

import com.jalnetec.pal.store.IHashStore;
import com.jalnetec.pal.store.IStore;
import com.jalnetec.pal.store.IStoreFactory;
import com.jalnetec.pal.store.NimStoreException;

/**
 * This class implements the Store Factory for Android Platform The concept of
 * Store maps to the Table concept of SQLite database
 * 
 * 
 */
public class SqliteStoreFactory implements IStoreFactory {

	private Context context;

	public void deleteStore(String storeName) throws NimStoreException {

		try {
			// Opening with creation off checks only whether the table exists; it creates nothing.
			SqliteStoreImpl impl = new SqliteHashStoreImpl(this.context,
					storeName, false);
			try {
				if (impl.storeExists()){
					DbAccess db = new DbAccess(this.context);
					try {
						db.getWritableDatabase().execSQL(
								"DROP TABLE IF EXISTS '" + storeName + "'");
					} finally {
						db.close();
					}
				}
			} finally {
				impl.close();
			}
		} catch (Exception e) {
			throw new NimStoreException(e.getMessage(), e);
		}
	}

	public IStore openStore(String storeName, boolean createIfNeeded)
			throws NimStoreException {
		try {
			SqliteStoreImpl store = new SqliteHashStoreImpl(this.context, storeName,
					createIfNeeded);
			if (store.storeExists() == false) {
				// The store opened for the check is closed before the exception is thrown.
				store.close();
				throw new NimStoreException(storeName + " Not found");
			}
			return store;
		} catch (Exception e) {
			throw new NimStoreException(e.getMessage());
		}
	}

	private static SqliteStoreFactory sInstance = null;

	private SqliteStoreFactory(Context ctx) {
		this.context = ctx;
	}

	public static final SqliteStoreFactory getInstance(Context context) {
		// Only the first Context is kept; later ones are ignored until resetInstance or destroy
		// clears the instance.
		if (sInstance == null) {
			sInstance = new SqliteStoreFactory(context);
		}
		return sInstance;
	}

	public static void resetInstance() {
		// Unlike destroy, resetInstance also calls closeTransactions before dropping the instance.
		SqliteStoreImpl.closeTransactions();
		sInstance = null;
	}
	
	@Override
	public IHashStore openHashStore(String storeName, boolean createIfNecessary) {
		return new SqliteHashStoreImpl(this.context,storeName,createIfNecessary);
	}
	@Override
	public void destroy() {
        sInstance = null;		
	}
}

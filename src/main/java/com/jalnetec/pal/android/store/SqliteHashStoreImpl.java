package com.jalnetec.pal.android.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.jalnetec.debug.Debug;
import com.jalnetec.pal.store.IHashStore;
import com.jalnetec.pal.store.NimStoreException;

import java.util.zip.CRC32;

/**
 * Hash store kept as one SQLite table named after the store, holding a key, a blob value, the
 * CRC32 of the value and the write time; the row count is capped at max_records.
 */
public class SqliteHashStoreImpl extends SqliteStoreImpl implements IHashStore {

	/**
	 * Opens the store's table, dropping and recreating it when its columns don't match.
	 * A missing table is created only when createIfNecessary is true.
	 */
	public SqliteHashStoreImpl(Context context, String storeName,
			boolean createIfNecessary) {
		super(context, storeName);
		Cursor c = null;
		Cursor cr = null;
		Cursor cursor = null;
		try {
			boolean bRecreateTable = true;

			c = this.db.getWritableDatabase().rawQuery(
					"SELECT * FROM  'Sqlite_master' where type='table' and name='"
							+ storeName + "'", null);
			if (c != null && c.getCount() > 0) {
				c.close();
				c = null;
				this.storeExist = true;
				try {
					// Probe query: if an existing table lacks the key, crc32 or timestamp column
					// it throws, and the table is dropped so it is rebuilt with the current
					// layout.
					cr = this.db.getReadableDatabase().rawQuery(
							"SELECT " + this.col_key + ", " + this.col_crc32
									+ ", " + this.col_timestamp + " from '"
									+ storeName + "' LIMIT 1", null);
					// Reached only when the probe succeeded, so a matching table keeps its rows.
					bRecreateTable = false;
				} catch (Exception ex) {
					Debug.log(ex, 2251799813685248L, (byte) 1);
					this.db.getWritableDatabase().execSQL(
							"DROP TABLE IF EXISTS  '" + storeName + "'");
				} finally {
					if (cr != null) {
						cr.close();
						cr = null;
					}
				}
			}
			if (c != null) {
				c.close();
				c = null;
			}
			if (bRecreateTable == true && (this.storeExist || createIfNecessary)) {
				this.createCacheTable();
				this.storeExist = true;
			}
			// / next ID
			if (this.storeExist) {
				// nextRecordID is one past the largest id; e.g. a largest id of 41 gives 42.
				this.currentVersion = this.db.getWritableDatabase()
						.getVersion();
				cursor = this.db.getReadableDatabase().rawQuery(
						"SELECT MAX(" + this.col_id + ") FROM '" + storeName
								+ "'", null);
				if (cursor != null && cursor.moveToFirst()) {
					this.nextRecordID = cursor.getInt(0) + 1;
				}
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

		} catch (NimStoreException e) {
			Debug.log(e, 2251799813685248L, (byte) 1);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			if (c != null) {
				c.close();
				c = null;
			}
			if (cr != null) {
				cr.close();
				cr = null;
			}
		}

	}

	/**
	 * Creates the table only if it is missing, then rebuilds both indexes. With synchronous OFF,
	 * SQLite does not wait for disk syncs, trading durability on power loss for write speed.
	 */
	private void createCacheTable() {
		this.db.getWritableDatabase().execSQL("PRAGMA synchronous = OFF");
		this.db.getWritableDatabase().execSQL(
				"CREATE TABLE IF NOT EXISTS  '" + this.storeName + "' ("
						+ this.col_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ this.col_key + " TEXT, " + this.col_value
						+ " BLOB, " + this.col_crc32 + " INTEGER, "
						+ this.col_timestamp + " INTEGER );");
		this.recreateIndex();
	}

	/**
	 * The timestamp index serves the oldest-row lookup in put; the key index serves the per-key
	 * lookups in put and get.
	 */
	private void recreateIndex() {

		SQLiteDatabase dbase = this.db.getWritableDatabase();

		dbase.execSQL("PRAGMA synchronous = OFF");
		// remove index if exist
		dbase.execSQL("DROP INDEX IF EXISTS '" + this.storeName + "_"
				+ this.col_key + "';");
		dbase.execSQL("DROP INDEX IF EXISTS '" + this.storeName + "_"
				+ this.col_timestamp + "';");
		// create indexes
		dbase.execSQL("CREATE INDEX IF NOT EXISTS '" + this.storeName + "_"
				+ this.col_key + "' ON '" + this.storeName + "'("
				+ this.col_key + ");");
		dbase.execSQL("CREATE INDEX IF NOT EXISTS '" + this.storeName + "_"
				+ this.col_timestamp + "' ON '" + this.storeName + "'("
				+ this.col_timestamp + ");");

	}

	// /IHashStore

	protected final String col_key = "key";

	protected final String col_crc32 = "crc32";

	protected final String col_timestamp = "timestamp";

	protected final String table_source = "maptile_cache_source_id";

	protected final String col_source_id = "source_id";

	/**
	 * maximum number of cache records allowed in the cache; once reached, a
	 * new entry overwrites the oldest cache entry
	 */
	private int max_records = 5000;

	/**
	 * Writes value under key in one transaction. Below max_records it inserts a new key, or
	 * updates an existing one only when the CRC32 differs. At the cap it overwrites that key's row,
	 * or else the oldest row, instead of growing. Throws if the store is closed; a SQLiteException
	 * is logged and the transaction rolls back.
	 */
	public void put(String key, byte[] value) throws NimStoreException {

		if (this.storeOpen == false) {
			throw new NimStoreException("Store Closed");
		}
		SQLiteDatabase dbase = this.db.getReadableDatabase();
		Cursor c = null;

		try {
			dbase.beginTransaction();
			ContentValues cv = new ContentValues();
			CRC32 cksum = new CRC32();
			// value must not be null; CRC32.update throws on a null array.
			cksum.update(value);
			cv.put(this.col_value, value);
			cv.put(this.col_crc32, cksum.getValue());
			cv.put(this.col_timestamp, System.currentTimeMillis());

			if (this.getNumRecords() >= this.max_records) {
				// overwrite oldest cache entry
				cv.put(this.col_key, key);

				// The row already holding key, else the oldest by write time; that row keeps its
				// id but takes the new key, value, checksum and timestamp.
				c = dbase.rawQuery("SELECT " + this.col_id + " from '"
						+ this.storeName + "' order by " + this.col_key + " = ? desc, "
						+ this.col_timestamp + " asc LIMIT 1", new String[] { String.valueOf(key) });
				if (c.moveToFirst()) {
					int rid = c.getInt(0);
					String where = this.col_id + " = " + Integer.toString(rid);
					dbase.update("'" + this.storeName + "'", cv, where, null);
				}
				if (c != null) {
					c.close();
					c = null;
				}
			} else {
				// insert or update cache entry

				String stmt = "SELECT " + this.col_crc32 + " FROM '"
						+ this.storeName + "' WHERE " + this.col_key + " = ?";
				c = dbase.rawQuery(stmt, new String[] { String.valueOf(key) });
				if (c.moveToFirst()) {
					// crc32 exists
					long oldcrc32 = c.getLong(0);
					// With an equal checksum the row is left untouched, timestamp included, so
					// rewriting the same value does not make it younger.
					if (oldcrc32 != cksum.getValue()) // crc32 changed, update
					{
						String where = this.col_key + " = ?";
						dbase.update("'" + this.storeName + "'", cv, where,
								new String[] { String.valueOf(key) });
					}
				} else {
					// record not exists, create
					cv.put(this.col_key, key);

					dbase.insert("'" + this.storeName + "'", null, cv);
				}
				if (c != null) {
					c.close();
					c = null;
				}
			}
			// Skipped when a SQLiteException is caught, so endTransaction then rolls back and the
			// failed put leaves nothing behind.
			dbase.setTransactionSuccessful();
		} catch (SQLiteException e) {
			Debug.log(e, 2251799813685248L, (byte) 1);
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
			dbase.endTransaction();
		}

	}

	/**
	 * Returns the stored blob for key, or null when no row matches; any failure is rethrown as
	 * NimStoreException.
	 */
	public byte[] get(String key) {
		if (this.storeOpen == false) {
			throw new NimStoreException("Store Closed");
		}
		byte[] retval = null;

		Cursor cursor = null;
		try {

			String selString = "SELECT " + this.col_value + " "
					+ " FROM '" + this.storeName + "' WHERE "
					+ this.col_key + " = ?";
			String WhereArg[] = { key };
			cursor = this.db.getReadableDatabase().rawQuery(selString,
					WhereArg);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					retval = cursor.getBlob(0);
				}
				cursor.close();
				cursor = null;
			}
		} catch (Exception e) {
			throw new NimStoreException(e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		return retval;
	}

	/**
	 * Deletes the row for key. Returns true when a row was deleted, false when there was none.
	 */
	public boolean remove(String key) {
		if (this.storeOpen == false) {
			throw new NimStoreException("Store Closed");
		}
		try {
			return this.db.getWritableDatabase().delete("'" + this.storeName + "'",
					this.col_key + " = ?", new String[] { key }) > 0;
		} catch (Exception e) {
			throw new NimStoreException(e.getMessage(), e);
		}
	}

	/**
	 * set the maximum number cache entries allowed. default is 5000
	 * 
	 * @param count
	 *            number of maximum cache entries allowed
	 */
	public void setMaxRecords(int count) {
		// Zero or negative counts are ignored and the current limit stays.
		if (count <= 0)
			return;
		this.max_records = count;
	}

	/**
	 * destroy cache if cacheid is different from the one used with this store
	 */
	public void setCacheID(int cacheid) {
		// The cache id lives in its own one-row table. When that table is new or holds a different
		// id, the cache table is dropped and rebuilt empty; the stored id is set to cacheid in
		// both cases.
		Cursor c = null;
		Cursor cr = null;
		boolean bCreateNewCache = false;
		SQLiteDatabase dbase = this.db.getWritableDatabase();
		try {

			c = dbase.rawQuery("SELECT * FROM  'Sqlite_master' where type='table' and name='"
					+ this.table_source + "'", null);
			if (c != null) {
				if (c.getCount() > 0) {
					// cache store identifier exist
					c.close();
					c = null;
					this.storeExist = true;
					try {
						cr = dbase
								.rawQuery(
										"SELECT "
												+ this.col_source_id
												+ " from '"
												+ this.table_source
												+ "' LIMIT 1", null);

						if (cr.moveToFirst()) {
							int lastid = cr.getInt(0);
							if (lastid != cacheid) // wrong cache, create new
							{
								bCreateNewCache = true;
							}

							// update cache source id
							ContentValues cv = new ContentValues();
							cv.put(this.col_source_id, cacheid);
							// No where clause, so every row of the id table takes the new id.
							dbase.update("'" + this.table_source + "'", cv,
									null, null);
						}
						cr.close();
						cr = null;

					} catch (Exception ex) {
						Debug.log(ex, 2251799813685248L, (byte) 1);

					}
				}

				else {
					if (c != null) {
						c.close();
						c = null;
					}
					dbase.execSQL("CREATE TABLE IF NOT EXISTS  '"
							+ this.table_source + "' (" + this.col_source_id
							+ " INTEGER" + ");");
					ContentValues cv = new ContentValues();
					cv.put(this.col_source_id, cacheid);
					dbase.insert("'" + this.table_source + "'", null, cv);
					bCreateNewCache = true;
				}
			}
			if (cr != null) {
				cr.close();
				cr = null;
			}

		} catch (Exception ex) {
			Debug.log(ex, 2251799813685248L, (byte) 1);
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
			if (cr != null) {
				cr.close();
				cr = null;
			}
		}
		// Runs outside the try, so a failure while dropping or recreating reaches the caller.
		if (bCreateNewCache == true) {
			dbase.execSQL("DROP TABLE IF EXISTS  '" + this.storeName + "'");
			this.createCacheTable();
		}

	}

	@Override
	public void clear() {
		if (this.storeOpen == false) {
			return;
		}
		try {

			// Deletes rows only; the table and its AUTOINCREMENT counter stay, so ids keep rising
			// after a clear.
			this.db.getWritableDatabase().execSQL(
					"DELETE FROM '" + this.storeName + "'");
			// recreate index
			this.recreateIndex();
		} catch (SQLiteException e) {
			throw new NimStoreException(e.getMessage(), e);
		}

	}
}

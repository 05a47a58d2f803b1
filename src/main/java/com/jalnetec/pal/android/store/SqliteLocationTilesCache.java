/*
 * Keeps location tile entries in one SQLite table, one row per entry with its key, its tile key,
 * an encrypted value blob and a write timestamp. A single shared instance is built by getInstance,
 * and close clears it so that the next getInstance opens a new one. The constructor first derives
 * the device key, then checks that the table has the expected columns, dropping and recreating it
 * if not. putLocationTile encrypts each entry with that key and inserts or updates it, clearing
 * the oldest tile's rows once the row cap is reached. getEntries decrypts rows back into typed
 * entries, and the two deleteEntries overloads remove rows by key or by age.
 */
package com.jalnetec.pal.android.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.provider.Settings;

import com.jalnetec.debug.Debug;
import com.jalnetec.pal.android.utils.AndroidCrypter;
import com.jalnetec.pal.location.ILocationCache;
import com.jalnetec.pal.location.NBCDMALocationTileEntry;
import com.jalnetec.pal.location.NBGSMLocationTileEntry;
import com.jalnetec.pal.location.NBLocationTileEntry;
import com.jalnetec.pal.location.NBWIFILocationTileEntry;
import com.jalnetec.pal.store.NimStoreException;

import java.util.Vector;

/**
 * This is location cache implemented with SQLite back end for Android
 * 
 */
public class SqliteLocationTilesCache extends SqliteStoreImpl implements ILocationCache {

    /**
     * Lookup key of a single entry; its prefix decides which entry subclass getEntries builds.
     */
    protected final String col_key = "key";
    /**
     * Groups entries by tile; eviction deletes every row that shares the oldest row's tile key.
     */
    protected final String col_tileKey = "tile_key";
    protected final String col_value = "value";
    protected final String col_timestamp = "timestamp";
    /**
     * Overwritten by makeDeviceKey during construction; the same value is the password for
     * encryption in putLocationTile and for decryption in getEntries.
     */
    protected String crypt_key = "CRYPT_KEY_PLACEHOLDER";
    /**
     * maximum number of cache records allowed in the cache; once reached, the entries of the oldest tile are removed to make room for the new entry
     */
    private int max_records = 10000;
    /**
     * Shared instance; set by getInstance and cleared by close.
     */
    private static SqliteLocationTilesCache mSelf = null;

    /**
     * create singleton instance of location cache with given storeName lifetime -> destroyed when close() is called
     *
     * @return instance of cache
     */
    public static SqliteLocationTilesCache getInstance(Context context, String storeName) {
        // storeName is used only when the instance is first built; later calls return that
        // instance under its first name, whatever name they pass.
        if (mSelf == null) {
            mSelf = new SqliteLocationTilesCache(context, storeName);
        }
        return mSelf;
    }

    /**
     * singleton instance
     */
    protected SqliteLocationTilesCache(Context context, String storeName) {
        super(context, storeName);
        // Derived before any table work so that the password is set before any entry can be
        // written or read.
        this.makeDeviceKey(context);
        Cursor c = null;
        try {
            boolean bRecreateTable = true;

            // A non-empty result means a table with this store's name already exists.
            c = this.db.getReadableDatabase().rawQuery("SELECT * FROM  'Sqlite_master' where type='table' and name='" + storeName + "'", null);
            if (c != null && c.getCount() > 0) {
                c.close();
                c = null;
                this.storeExist = true;
                try {
                    // This probe fails if any of the three expected columns is missing; the catch
                    // then drops the table so that it is rebuilt below with the current schema.
                    c = this.db.getReadableDatabase().rawQuery("SELECT " + this.col_key + ", " + this.col_tileKey + ", " + this.col_timestamp + " from '" + storeName
                            + "' LIMIT 1", null);
                    bRecreateTable = false;
                } catch (Exception ex) {
                    Debug.log(ex, 2251799813685248L, (byte) 1);
                    this.db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS  '" + storeName + "'");
                } finally {
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                }
            }
            if (c != null) {
                c.close();
                c = null;
            }
            // Unlike a create-on-request flag, a missing or dropped table is always created here.
            if (bRecreateTable == true) {
                this.createCacheTable();
                this.storeExist = true;
            }
            // / next ID
            if (this.storeExist) {
                this.currentVersion = this.db.getWritableDatabase().getVersion();
                try {
                    // nextRecordID is one past the largest id now in the table.
                    c = this.db.getWritableDatabase().rawQuery("SELECT MAX(" + this.col_id + ") FROM '" + storeName + "'", null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            this.nextRecordID = c.getInt(0) + 1;
                        }
                    }
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                } catch (Exception ex) {
                    Debug.log(ex, 2251799813685248L, (byte) 1);
                } finally {
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                }
            }

        } catch (NimStoreException e) {
            // A store error is only logged, so construction still finishes and storeExist shows
            // whether a table is in place.
            Debug.log(e, 2251799813685248L, (byte) 1);
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
    }

    private void makeDeviceKey(Context context) {
        // One digit per Build field, that field's length mod 10, for 13 fields; for example a
        // BOARD value of 7 characters gives the digit 7 and a 12-character MODEL gives 2.
        String devIDShort = "" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10
                + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10
                + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10 + Build.TYPE.length() % 10 + Build.USER.length() % 10;

        String androidID = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // The 13 digits are followed by ANDROID_ID; the password therefore changes when either the
        // build fields or that ID change.
        this.crypt_key = devIDShort + androidID;
    }

    private void createCacheTable() {
        // The id column is AUTOINCREMENT; key, tile_key, value and timestamp hold one entry each.
        this.db.getWritableDatabase().execSQL(
                "CREATE TABLE IF NOT EXISTS  '" + this.storeName + "' (" + this.col_id + " INTEGER PRIMARY KEY AUTOINCREMENT, " + this.col_key + " TEXT, "
                        + this.col_tileKey + " TEXT, " + this.col_value + " BLOB, " + this.col_timestamp + " INTEGER );");

        this.recreateIndex();
    }

    /**
     * Drops and rebuilds the key, tile-key and timestamp indexes, which serve the key lookups, the
     * tile-wide deletes and the oldest-row search.
     */
    private void recreateIndex() {
        SQLiteDatabase dbase = this.db.getWritableDatabase();

        // remove index if exist
        dbase.execSQL("DROP INDEX IF EXISTS '" + this.storeName + "_" + this.col_key + "';");
        dbase.execSQL("DROP INDEX IF EXISTS '" + this.storeName + "_" + this.col_tileKey + "';");
        dbase.execSQL("DROP INDEX IF EXISTS '" + this.storeName + "_" + this.col_timestamp + "';");
        // create indexes
        dbase.execSQL("CREATE INDEX IF NOT EXISTS '" + this.storeName + "_" + this.col_key + "' ON '" + this.storeName + "'(" + this.col_key + ");");
        dbase.execSQL("CREATE INDEX IF NOT EXISTS '" + this.storeName + "_" + this.col_tileKey + "' ON '" + this.storeName + "'(" + this.col_tileKey + ");");
        dbase.execSQL("CREATE INDEX IF NOT EXISTS '" + this.storeName + "_" + this.col_timestamp + "' ON '" + this.storeName + "'(" + this.col_timestamp + ");");

    }

    // /ILocationCache

    /**
     * close this store
     */
    @Override
    public void close() throws NimStoreException {
        super.close();
        // Clearing the reference makes the next getInstance build and open a new instance.
        mSelf = null;

    }

    /**
     * implements putLocationTile in ILocationCache
     */
    public void putLocationTile(Vector entries) throws NimStoreException {
        if (this.storeOpen == false) {
            throw new NimStoreException("Store Closed");
        }
        // A null or empty vector returns before any transaction starts.
        if (entries == null || entries.size() == 0) {
            return;
        }

        SQLiteDatabase dbase = this.db.getWritableDatabase();
        Cursor c = null;

        try {
            // The whole vector is written in one transaction; if anything throws, endTransaction
            // runs without success and none of this batch's rows are kept.
            dbase.beginTransaction();

            for (int k = 0; k < entries.size(); k++) {
                NBLocationTileEntry ntEntry = (NBLocationTileEntry) entries.elementAt(k);

                // Null entries and entries without a key are skipped, not rejected.
                if (ntEntry == null) {
                    continue;
                }
                String strKey = ntEntry.getKey();
                if (strKey == null) {
                    continue;
                }
                // Each entry gets a new crypter with the device key as its password.
                AndroidCrypter crypto = new AndroidCrypter();
                crypto.setPassword(this.crypt_key);

                byte[] encrypted = crypto.encrypt(ntEntry.getData());
                // An entry whose encryption yields null or no bytes is skipped.
                if (encrypted == null || encrypted.length == 0) {
                    continue;
                }
                ContentValues cv = new ContentValues();

                cv.put(this.col_value, encrypted);
                cv.put(this.col_tileKey, ntEntry.getTileKey());
                // The write time orders eviction and is what deleteEntries(long) compares against.
                cv.put(this.col_timestamp, System.currentTimeMillis());

                // At the cap every row of the oldest tile is deleted to make room, then this entry
                // is inserted. If that tile holds 30 rows, all 30 go, and the next entry in the
                // vector is checked against the smaller count.
                if (this.getNumRecords() >= this.max_records) {
                    // remove all entries of the oldest tile
                    cv.put(this.col_key, strKey);
                    String tileKeyOldest = null;
                    String queryString = null;
                    c = dbase.rawQuery("SELECT " + this.col_id + ", " + this.col_tileKey + " from '" + this.storeName + "' order by " + this.col_timestamp
                            + " asc LIMIT 1", null);
                    if (c.moveToFirst()) {
                        // Only the tile key is used; all rows of that tile go in the delete below.
                        tileKeyOldest = c.getString(1);
                        c.close();
                        c = null;
                        queryString = "delete from " + this.storeName + " WHERE " + this.col_tileKey + " = ?";

                        this.db.getWritableDatabase().execSQL(queryString, new Object[] { tileKeyOldest });
                    }
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                    // On this path the entry is inserted as a new row without first looking up an
                    // existing row with the same key.
                    dbase.insert("'" + this.storeName + "'", null, cv);
                } else {
                    // insert or update cache entry

                    String stmt = "SELECT " + this.col_id + " FROM '" + this.storeName + "' WHERE " + this.col_key + " = ?";
                    c = dbase.rawQuery(stmt, new String[] { strKey });
                    // Below the cap an existing key keeps its row and id but gets a new value,
                    // tile key and timestamp; an unknown key gets a new row.
                    if (c.moveToFirst()) {
                        // record exists, update
                        String where = this.col_key + " = ?";
                        dbase.update("'" + this.storeName + "'", cv, where, new String[] { strKey });
                    } else {
                        // record not exists, create
                        cv.put(this.col_key, strKey);

                        dbase.insert("'" + this.storeName + "'", null, cv);
                    }
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                }
                if (cv != null) {
                    cv = null;
                }

            }
            dbase.setTransactionSuccessful();
        } catch (SQLiteException ex) {
            // SQLite errors are rethrown without the original cause; the finally block still
            // closes the cursor and ends the transaction.
            throw new NimStoreException(ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
            dbase.endTransaction();
        }

    }

    /**
     * implement clear in ILocationCache interface
     */
    @Override
    public void clear() {
        // On a closed store clear returns quietly, while the other methods throw.
        if (this.storeOpen == false) {
            return;
        }
        try {
            super.clear();
            // Rebuilds the table and indexes with CREATE IF NOT EXISTS, so they exist again
            // whatever super.clear left.
            this.createCacheTable();
        } catch (SQLiteException e) {
            throw new NimStoreException(e.getMessage(), e);
        }
    }

    /**
     * implement getEntries in ILocationCache interface
     */
    @Override
    public Vector getEntries(Vector keyEntries) throws NimStoreException {
        if (this.storeOpen == false) {
            throw new NimStoreException("Store Closed");
        }
        // A null vector gives null, while an empty vector gives an empty result.
        if (keyEntries == null) {
            return null;
        }

        Vector ret = new Vector();
        SQLiteDatabase dbase = this.db.getWritableDatabase();
        Cursor c = null;
        try {
            dbase.beginTransaction();

            for (int k = 0; k < keyEntries.size(); k++) {
                // Elements must be Strings; null keys are skipped.
                String strKey = (String) keyEntries.elementAt(k);
                if (strKey != null) {
                    c = this.db.getWritableDatabase().rawQuery(
                            "select " + this.col_key + ", " + this.col_tileKey + ", " + this.col_value + "  from '" + this.storeName + "' WHERE "
                                    + this.col_key + " = ?", new String[] { strKey });

                    // Only the first row for a key is read.
                    if (c != null && c.moveToFirst()) {
                        String key = c.getString(0);

                        String tileKey = c.getString(1);

                        byte[] retval = c.getBlob(2);
                        NBLocationTileEntry entry = null;
                        // Keys starting with "CDMA:", "GSM:" and "WIFI:" map to the CDMA, GSM and
                        // WIFI entry types.
                        if (key.startsWith("CDMA:") == true) {
                            entry = new NBCDMALocationTileEntry();
                        } else if (key.startsWith("GSM:") == true) {
                            entry = new NBGSMLocationTileEntry();
                        } else if (key.startsWith("WIFI:") == true) {
                            entry = new NBWIFILocationTileEntry();
                        }
                        AndroidCrypter crypto = new AndroidCrypter();
                        crypto.setPassword(this.crypt_key);
                        // Rows that decrypt to null or to no bytes are left out, so the result can
                        // be shorter than keyEntries while keeping its order.
                        byte[] decrypted = crypto.decrypt(retval);
                        if (decrypted != null && decrypted.length > 0) {
                            entry.setKey(key);
                            entry.setTileKey(tileKey);
                            entry.setData(decrypted);
                            ret.addElement(entry);
                        }
                    }
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                }
            }

            if (c != null) {
                c.close();
                c = null;
            }

            dbase.setTransactionSuccessful();
        } catch (SQLiteException ex) {
            throw new NimStoreException(ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
            dbase.endTransaction();

        }
        return ret;
    }

    /**
     * implement deleteEntries in the ILocationCache interface
     */
    @Override
    public void deleteEntries(Vector keyEntries) throws NimStoreException {
        if (this.storeOpen == false) {
            throw new NimStoreException("Store Closed");
        }
        if (keyEntries == null) {
            return;
        }

        SQLiteDatabase dbase = this.db.getWritableDatabase();
        try {
            dbase.beginTransaction();

            // Every non-null key is deleted inside one transaction; keys with no row change
            // nothing.
            for (int k = 0; k < keyEntries.size(); k++) {
                String strKey = (String) keyEntries.elementAt(k);
                if (strKey != null) {
                    this.db.getWritableDatabase().execSQL("delete from '" + this.storeName + "' WHERE " + this.col_key + " = ?", new Object[] { strKey });
                }
            }
            dbase.setTransactionSuccessful();
        } catch (SQLiteException ex) {
            throw new NimStoreException(ex.getMessage());
        } finally {
            dbase.endTransaction();
        }

    }

    /**
     * implement deleteEntries in the ILocationCache interface
     */
    @Override
    public boolean deleteEntries(long timeTo) throws NimStoreException {
        if (this.storeOpen == false) {
            throw new NimStoreException("Store Closed");
        }
        try {
            // A negative time returns false without deleting.
            if (timeTo < 0) {
                return false;
            }

            // Removes rows written at or before timeTo, inclusive; for example, passing now minus
            // 86400000 removes every row older than one day.
            String queryString = "delete from " + this.storeName + " WHERE " + this.col_timestamp + " <= '" + Long.toString(timeTo) + "'";

            this.db.getWritableDatabase().execSQL(queryString);
        } catch (SQLiteException ex) {
            // SQLite failures are reported as false, not thrown.
            return false;
        }
        return true;
    }

}

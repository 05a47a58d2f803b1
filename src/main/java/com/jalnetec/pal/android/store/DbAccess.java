/*
 * Shares one SQLiteOpenHelper for NIMSTORE.db among all DbAccess instances, counting open
 * instances under a static lock. Each constructor raises the count and each instance's first close
 * lowers it; when the count reaches zero the helper's database is closed. The helper's create and
 * upgrade callbacks do nothing.
 */
package com.jalnetec.pal.android.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnetec.debug.Debug;
import com.jalnetec.pal.store.NimStoreException;

/**
 * Provide access to the SQLite databases.
 */
public class DbAccess
{
    private static final String  DATABASE_NAME    = "NIMSTORE.db";
    public static final int      DATABASE_VERSION = 1;
    /**
     * Built from the context of the first instance; contexts passed later are not used.
     */
    private static DatabaseHelper helper;
    
    //Need to close the database only if everyone has finish using the db.
    private static int  refCount = 0;
    /**
     * Guards refCount and the lazy creation of helper across threads.
     */
    private static Object lock = new Object();

    
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        public DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }

    public DbAccess(Context context) throws NimStoreException
    {
    	synchronized (lock)
    	{
    		refCount++;
    		Debug.log("DbAccess open, ref count: " + refCount + " " + this, 2251799813685248L, (byte) 8);
    		isOpened = true;
    		if (helper == null){
    			helper = new DatabaseHelper(context);
    		}
    	}
    }

    public SQLiteDatabase getWritableDatabase()
    {
        return helper.getWritableDatabase();
    }

    public SQLiteDatabase getReadableDatabase()
    {
        return helper.getReadableDatabase();
    }

    private boolean isOpened;
    /**
     * isOpened makes a second close on the same instance a no-op, so one instance lowers the count
     * only once.
     */
    public void close() {
    	if (!isOpened) {
    		return;
    	}
    	synchronized (lock)
    	{
    		refCount--;
    		Debug.log("DbAccess close, ref count: " + refCount + " " + this, 2251799813685248L, (byte) 8);
    		isOpened = false;
    		// The helper object itself is kept, so a later instance reuses it instead of building
    		// a new one.
    		if (refCount <= 0 && helper != null)
    		{
    			helper.close();
    		}
    	}
    }
    
    /**
     * Releases the count held by an instance that was never closed.
     */
    @Override
	protected void finalize() throws Throwable {
    	if (isOpened)
    	{
    		close();
    	}
    	super.finalize();
	}
    
        
}

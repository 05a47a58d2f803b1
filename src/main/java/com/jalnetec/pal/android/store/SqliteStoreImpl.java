/*
 * Stores byte-array records in one SQLite table per store name, with an autoincrement integer id
 * and a BLOB value column. Reads, updates and deletes run on the calling thread. addRecord hands
 * each insert to one static background HandlerThread, which opens a transaction on the first
 * insert and commits it once no insert has arrived for BATCH_THRESHOLD milliseconds. The batch
 * state guarded by LOCK is static, so every instance shares it. getRecord and closeTransactions
 * ask that thread to commit a pending batch and wait briefly for it.
 */
package com.jalnetec.pal.android.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.jalnetec.debug.Debug;
import com.jalnetec.pal.store.IStore;
import com.jalnetec.pal.store.IStoreComparator;
import com.jalnetec.pal.store.NimRecordEnumerator;
import com.jalnetec.pal.store.NimStoreException;

import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * class SqliteStoreImpl
 * 
 * Concrete implementation on the Android platform of the SQLite based KV store. 
 */
public class SqliteStoreImpl implements IStore {
	protected String TAG = "NIMSTORE";
	protected String storeName;
	protected DbAccess db;
	/**
	 * storeOpen becomes true only when the MAX(id) query returns a row, or in the two-argument
	 * constructor; close clears it, and most methods then throw "Store Closed".
	 */
	protected boolean storeOpen; //whether store is open
	protected boolean storeExist; //whether store exists in db
	protected int currentVersion;
	
	/**
	 * Set in the constructor to MAX(id)+1, so existing ids 1..7 give 8; each successful addRecord
	 * sets it one past the id it returns.
	 */
	protected volatile int nextRecordID;
	
	protected final String col_value = "value";
	protected final String col_id = "id";

	/**
	 * Delay in milliseconds between the latest insert and the scheduled commit of the open batch.
	 */
	protected static final int BATCH_THRESHOLD = 100;
	
	private Context context;
	
	/**
	 * Checks sqlite_master for a table named after the store and creates it if it is missing and
	 * createIfNecessary is set. For an existing table, it then reads the database version and
	 * MAX(id) to seed nextRecordID.
	 */
	public SqliteStoreImpl(Context p_context, String pstoreName, boolean createIfNecessary){
		context= p_context;
		Cursor cursor = null;
		Cursor maxRecordIDCursor = null;

		try {
			db = new DbAccess(p_context);
			SQLiteDatabase conn = db.getWritableDatabase();
			// SQLite then hands writes to the OS without waiting for them to be synced to disk.
			conn.execSQL("PRAGMA synchronous = OFF");
			storeName = pstoreName;
			//check if the table exists
			cursor = conn.rawQuery("SELECT * FROM  'Sqlite_master' where type="+
											"'table' and name='"+ storeName +"'", null);
													
			if(cursor != null && cursor.getCount()>0 ){
				storeExist = true;
				cursor.close();
				cursor = null;
			}else{
				if(cursor!= null){
					cursor.close();
					cursor =null;
				}
				// Without createIfNecessary the store stays closed and absent, so
				// enumerateRecords, getRecord and addRecord all throw.
				if(createIfNecessary){
					conn.execSQL("CREATE TABLE IF NOT EXISTS  '" + storeName+ "' (" +
									"id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
									col_value + " BLOB);");
					storeExist = true;
				}else{
					storeOpen = false;
					storeExist = false;
				}
								
			}
			
			if(storeExist){
				currentVersion = conn.getVersion();
				maxRecordIDCursor = conn.rawQuery("SELECT MAX(id)  FROM '"+ storeName+ "'", null);
				if(maxRecordIDCursor != null && maxRecordIDCursor.moveToFirst()){
					nextRecordID = maxRecordIDCursor.getInt(0)+1;
					storeExist = true;
					storeOpen =  true;
				}
				if(maxRecordIDCursor != null ){
					maxRecordIDCursor.close();
					maxRecordIDCursor =null;
				}
			}
		} catch (NimStoreException e) {
			Debug.log(e, 2251799813685248L, (byte) 1);
		}
		finally{

			if(cursor != null ){
				cursor.close();
				cursor =null;
			}
			if(maxRecordIDCursor != null ){
				maxRecordIDCursor.close();
				maxRecordIDCursor =null;
			}
		}
	}
	
	/**
	 * Marks the store open without checking the table and leaves storeExist false. As a result,
	 * enumerateRecords throws and getNumRecords returns 0, while getRecord, addRecord and the
	 * other writes go ahead.
	 */
	public SqliteStoreImpl(Context p_context, String pstoreName){
		db = new DbAccess(p_context);
		context = p_context;
		storeName = pstoreName;
		storeOpen = true;
	}

	boolean storeExists(){
		return storeExist;
	}

	public void close() {
		db.close();
		context = null;
		storeOpen = false;
	}

	public NimRecordEnumerator enumerateRecords(IStoreComparator recordFilter) throws NimStoreException {
		if(!storeExist || !storeOpen){
			throw new NimStoreException("Store Closed");
		}
		
		return new NimRecordEnumeratorImpl(recordFilter);
	}

	
	/**
	 * Returns the cached counter; it does not query the table.
	 */
	public int getNextRecordId() throws NimStoreException {		
		return nextRecordID;
	}
	
	/**
	 * Returns 0 when the store does not exist or when any exception occurs during the COUNT query.
	 */
	public int getNumRecords() {
		int to_return = 0;
		if(storeExist){
			Cursor cursor = null;
			try {
				SQLiteDatabase conn = db.getReadableDatabase();
				cursor = conn.rawQuery("SELECT COUNT(id) FROM '"+ storeName+"'", null);
				if(cursor != null && cursor.moveToFirst()){
					to_return = cursor.getInt(0);
				}

				if(cursor != null ){
					cursor.close();
					cursor =null;
				}
			} catch (Exception e) {
				Debug.log(e, 2251799813685248L, (byte) 1);
			}
			finally{
				if(cursor != null ){
					cursor.close();
					cursor =null;
				}
			}
		}
		return to_return;
	}
	
	/**
	 * If a batch is open, this cancels the delayed commit and posts an immediate one to the insert
	 * thread, then waits up to 100 ms for it before reading. Returns null when no row has the id,
	 * and wraps query failures in NimStoreException.
	 */
	public byte[] getRecord(int recordId) throws NimStoreException {
		if(!storeOpen){
			throw new NimStoreException("Store Closed");
		}

		final Thread calledThread = Thread.currentThread();
		final BlockingQueue<Integer> ret;
		synchronized (LOCK) {
			if (batchStarted) {
				ret = new ArrayBlockingQueue<Integer>(1);
				insertHandler.removeCallbacks(getEndBatchCallback());
				// finish the pending batch before reading
				insertHandler.post(new Runnable() {

					@Override
					public void run() {
						try {
							synchronized (LOCK) {
								if (batchStarted) {
									insertThread.endTransaction();
									batchStarted = false;
									// The thread is stopped as the end-batch task stops it, unless
									// inserts are queued; they start a new batch and end it.
									if (!insertHandler.hasMessages(INSERT_MESSAGE_ID)) {
										stopInsertThread();
									}
								}
							}
						} finally {
							try {
								// The put sits in finally so the waiting reader is released even
								// when the commit throws.
								ret.put(0);
							} catch (InterruptedException e) {
								calledThread.interrupt();
							}
						}
					}

				});
			} else {
				ret = null;
			}
		}
		
		if (ret != null) {
			try {
				// On timeout or interrupt the read still goes ahead, possibly before the commit
				// has run.
				ret.poll(100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// noop
			}
		}
		
		byte[] to_return = null;
		Cursor cursor = null;
		
		try {
			SQLiteDatabase conn = db.getReadableDatabase();		
			cursor = conn.rawQuery("SELECT "+ col_value + " "+" FROM '"+ storeName+"' WHERE id = " +recordId, null);
			if(cursor != null){
				if(cursor.moveToFirst()){
					to_return =cursor.getBlob(0);
				}

				cursor.close();	
				cursor = null;
			}
		} catch (Exception e) {
			throw new NimStoreException(e.getMessage(), e);
		}	
		finally{
			if(cursor != null ){
				cursor.close();
			}
		}
			
		return to_return;
	}

	/**
	 * Pairs a row's whole value blob with its id, so rows can be sorted by value and then reported
	 * by id.
	 */
	class RecordHeader{
		byte[] recordHeader;
		int recordID;
	}

	/**
	 * Takes a snapshot of every row when it is constructed; later changes to the table are not
	 * seen. It also serves as the Comparator for that snapshot, passing each pair of blobs to the
	 * caller's IStoreComparator.
	 */
	class NimRecordEnumeratorImpl implements NimRecordEnumerator, Comparator<Object>{
		private RecordHeader[] records;
		private int currentIndex;
		private IStoreComparator comparator;

		NimRecordEnumeratorImpl(IStoreComparator recordFilter){
			records = new RecordHeader[getNumRecords()];
			initHeaders();
			
			if(recordFilter != null) {
				comparator = recordFilter;
				// Arrays.sort on objects is stable, so rows the comparator calls equal keep their
				// cursor order. Without a filter, the cursor order is used as is.
				java.util.Arrays.sort(records, this);
			} 
			
			currentIndex = 0;
}

		
		private void initHeaders() {
			Cursor cursor = null;
			try{		
				int count = 0,id = -1;
				cursor = db.getReadableDatabase().rawQuery("SELECT id, "+ col_value+"  FROM '"+ storeName +"'", null);
				while(cursor.moveToNext()){
					RecordHeader rHeader =new RecordHeader();
					
					id = cursor.getInt(0);
					byte[] data = cursor.getBlob(1);
					rHeader.recordHeader = data;
					rHeader.recordID = id;
					records[count++] = rHeader;			

				}
			} catch (Exception e) {
				Debug.log(e, 2251799813685248L, (byte) 1);
			}
			finally{
				if(cursor != null ){
					cursor.close();
				}
			}
		}
		
		public boolean hasNextElement() {
			return !(currentIndex>=records.length);
		}
	
		/**
		 * Throws NimStoreException once every id has been returned; hasNextElement reports that
		 * point beforehand.
		 */
		public int nextRecordId() {
			if(currentIndex >= records.length){
				throw new NimStoreException("No More Records");
			}
			return records[currentIndex++].recordID;
		}

		public int compare(Object p_object1, Object p_object2) {
			RecordHeader record1 = (RecordHeader)p_object1;
			RecordHeader record2 = (RecordHeader)p_object2;
			return comparator.compare(record1.recordHeader, record2.recordHeader);
		}
		
		void clear(){
				records = null;
				comparator = null;
				currentIndex = 0;
		}
	}
	
	/**
	 * Unlike the other operations, this returns silently when the store is closed. With
	 * AUTOINCREMENT, SQLite does not reuse the deleted ids, and nextRecordID is left unchanged.
	 */
	public void clear() {
		if(!storeOpen){
			return;
		}
		try{
			db.getWritableDatabase().execSQL("DELETE FROM '"+ storeName +"'");
		}catch (SQLiteException e) {
			throw new NimStoreException(e.getMessage(), e);
		}
	}
	
	private static final int INSERT_MESSAGE_ID = 1;
	/**
	 * Guards batchStarted, insertThread, insertHandler and endBatchTask, all of which are static
	 * and shared by every store instance.
	 */
	private static final Object LOCK = new Object();
	private static Runnable endBatchTask;
	private static InsertThread insertThread;
	private static Handler insertHandler;
	private static boolean batchStarted;
	
	/**
	 * Copies the slice and queues the insert on the insert thread, starting that thread on first
	 * use, then blocks until it hands back the row id. Arrays.copyOfRange pads with zeros past the
	 * end of data and throws when numBytes is negative.
	 */
	public int addRecord(final byte[] data, final int offset, final int numBytes, boolean save) throws NimStoreException {
		if(!storeOpen) {
			throw new NimStoreException("Store Closed");
		}

		final Thread calledThread = Thread.currentThread();
		final BlockingQueue<Integer> ret = new ArrayBlockingQueue<Integer>(1);
		// Only bytes offset to offset + numBytes - 1 are stored.
		final byte[] value = java.util.Arrays.copyOfRange(data, offset, offset + numBytes);
		// Set by this call's batched insert alone, so a failure in another store's insert is not
		// taken for this one.
		final Throwable[] failure = new Throwable[1];

		// Runs on the insert thread. It starts a batch if none is open, inserts, and pushes the
		// commit BATCH_THRESHOLD ms past this insert. For example, inserts at 0, 40 and 90 ms are
		// committed at about 190 ms.
		Runnable runInsert = new Runnable() {

			@Override
			public void run() {
				int rowid = -1;

				try {
					ContentValues cv = new ContentValues();

					synchronized (LOCK) {
						if (!batchStarted) {
							insertThread.beginTransaction();
							batchStarted = true;
						}
						cv.put(col_value, value);
						rowid = (int) db.getWritableDatabase().insertOrThrow(
								"'" + storeName + "'", null, cv);
						Runnable callback = getEndBatchCallback();
						insertHandler.removeCallbacks(callback);
						insertHandler.postDelayed(callback, BATCH_THRESHOLD);
					}
				} catch (Throwable e) {
					rowid = -1;
					failure[0] = e;
				} finally {
					try {
						// Always puts a value, -1 on failure, so the caller's take() returns.
						ret.put(rowid);
					} catch (InterruptedException e) {
						calledThread.interrupt();
					}
				}
			}

		};

		Integer id = null;
		
		// With an existing thread, the pending commit is cancelled until the queued insert
		// reschedules it.
		synchronized (LOCK) {
			if (insertHandler == null) {
				insertThread = new InsertThread();
				insertThread.start();
				insertHandler = new Handler(insertThread.getLooper());
			} else {
				Runnable callback = getEndBatchCallback();
				insertHandler.removeCallbacks(callback);
			}

			Message insertMessage = Message.obtain(insertHandler, runInsert);
			// This tag lets the commit tasks see, through hasMessages, that inserts are still
			// queued.
			insertMessage.what = INSERT_MESSAGE_ID;
			insertHandler.sendMessage(insertMessage);
		}
		
		try {
			// take() has no timeout. An interrupt turns the id into -1.
			id = ret.take();
		} catch (InterruptedException e) {
			id = -1;
		}
		
		// batched insert failed: end the batch and insert directly
		if (failure[0] != null || id == null) {

			// On failure, this drops the queued insert if it has not run yet, and if a batch is
			// open it replaces the delayed commit with an immediate one.
			synchronized (LOCK) {
				if (insertHandler != null) {
					insertHandler.removeCallbacks(runInsert);
					insertHandler.removeCallbacks(getEndBatchCallback());
					if (batchStarted) {
						insertHandler.post(getEndBatchCallback());
					}
				}
			}
			
			ContentValues cv = new ContentValues();
			try {
				cv.put(col_value, value);
				// SQLiteDatabase.insert reports errors by returning -1 rather than throwing, so -1
				// can be returned from here.
				id = (int) db.getWritableDatabase().insert("'" + storeName + "'", null, cv);
			} catch (SQLiteException e) {
				throw new NimStoreException(e.getMessage(), e);
			}
		}
		// Only positive ids move the counter; for example, id 8 sets it to 9, while -1 leaves it
		// unchanged.
		if (id > 0) {
			nextRecordID = id + 1;
		}
		return id;
	}

	/**
	 * A missing id deletes nothing, and SQLite errors are logged rather than thrown.
	 */
	public void deleteRecord(int recordId,boolean save) throws NimStoreException {
		if(!storeOpen){
			throw new NimStoreException("Store Closed");
		}
		try{
			db.getWritableDatabase().delete("'"+ storeName+"'", "id =" + recordId, null);
		} catch (SQLiteException e) {
			Debug.log(e, 2251799813685248L, (byte) 1);
		}
	}
	
	public void save() throws NimStoreException {
		
	}

	/**
	 * If no row has recordid, the data is added as a new record with the next autoincrement id.
	 * For example, setRecord(50, …) on a table whose highest id is 7 creates row 8, not 50.
	 */
	public void setRecord(int recordid, byte[] data, int offset,
						  int numbytes, boolean save) throws NimStoreException {
		if(!storeOpen){
			throw new NimStoreException("Store Closed");
		}
		try {
			ContentValues cv = new ContentValues();
			cv.put(col_value, java.util.Arrays.copyOfRange(data, offset, offset + numbytes));
			int rows = db.getWritableDatabase().update("'"+ storeName +"'", cv, "id=?", new String[]{String.valueOf(recordid)});

			if (rows == 0) {
				addRecord(data, offset, numbytes, true);
			}
		} catch (Exception e) {
			throw new NimStoreException(e.getMessage(), e);
		}
	}	
	
	public long getSize() {
		return 0;
	}
	
	/**
	 * Unlike the commit posted by getRecord, this one stops the insert thread whether or not
	 * inserts are still queued. The caller waits up to 100 ms for it.
	 */
	public static void closeTransactions() {
		final Thread calledThread = Thread.currentThread();
		final BlockingQueue<Integer> ret;
		synchronized (LOCK) {
			if (batchStarted && insertHandler != null && insertThread != null) {
				ret = new ArrayBlockingQueue<Integer>(1);
				if (endBatchTask != null) {
					insertHandler.removeCallbacks(endBatchTask);
				}
				insertHandler.post(new Runnable() {

					@Override
					public void run() {
						try {
							synchronized (LOCK) {
								if (batchStarted) {
									insertThread.endTransaction();
									batchStarted = false;
									stopInsertThread();
								}
							}
						} finally {
							try {
								ret.put(0);
							} catch (InterruptedException e) {
								calledThread.interrupt();
							}
						}
					}

				});
			} else {
				ret = null;
			}
		}
		
		if (ret != null) {
			try {
				ret.poll(100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// noop
			}
		}
	}
	
	/**
	 * Quits the insert thread and forgets it, so the next insert starts a new one. The caller holds
	 * LOCK.
	 */
	private static void stopInsertThread() {
		// quit() ends the looper without running the messages still in its queue.
		insertThread.quit();
		insertThread = null;
		insertHandler = null;
		endBatchTask = null;
	}

	/**
	 * Creates one shared runnable on first use, so removeCallbacks matches the instance that
	 * postDelayed scheduled. Every caller in this file holds LOCK, so only one instance is
	 * created.
	 */
	private Runnable getEndBatchCallback() {
		if (endBatchTask == null) {
			endBatchTask = new Runnable() {

				@Override
				public void run() {
					synchronized (LOCK) {
						// While an insert is queued, the batch stays open; that insert reschedules
						// this task when it runs.
						if (batchStarted && !insertHandler.hasMessages(INSERT_MESSAGE_ID)) {
							insertThread.endTransaction();
							batchStarted = false;
							stopInsertThread();
						}
					}
				}

			};
		}
		
		return endBatchTask;
	}
	
	/**
	 * Looper thread that runs the queued inserts and holds the connection whose transaction spans
	 * a batch.
	 */
	class InsertThread extends HandlerThread {
		private DbAccess insertDb;
		private SQLiteDatabase conn;

		public InsertThread() {
			super("InsertThread");
		}
		
		public void beginTransaction() {
			Debug.log("beginTransaction", 2251799813685248L, (byte) 8);
			try {
				// Each batch opens a fresh DbAccess, which endTransaction closes. If opening
				// fails, the error is only logged.
				insertDb = new DbAccess(context);
				conn = insertDb.getWritableDatabase();
				conn.beginTransaction();
			} catch (NimStoreException e) {
				Debug.log(e, 2251799813685248L);
			}
		}
		
		/**
		 * Marks the transaction successful and then ends it, so the batch is committed. The
		 * transaction is ended in finally even when the marking throws.
		 */
		public void endTransaction() {
			Debug.log("endTransaction", 2251799813685248L, (byte) 8);
			if (conn != null) {
				try {
					conn.setTransactionSuccessful();
				} catch (Exception e) {
					Debug.log(e, 2251799813685248L);
				} finally {
					conn.endTransaction();
					if (insertDb != null) {
						insertDb.close();
						insertDb = null;
					}
				}
			} else {
				Debug.log("InsertThread db connection is NULL!", 2251799813685248L, (byte) 1);
			}
		}
	}

}

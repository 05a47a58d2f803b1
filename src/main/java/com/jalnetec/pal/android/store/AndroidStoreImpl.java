/*
 * Keeps a numbered record store as plain files. The directory storeRoot + "nim_" + storeName holds
 * one file per record, named by its decimal id, plus index.dat, which holds a version byte and the
 * next id. The constructor opens that index or creates it, and every other operation needs the
 * open flag it sets. addRecord hands out ids from 1 upward and rewrites the index after each
 * write, while deleteRecord removes only the file and leaves a gap. The enumerator reads the first
 * four bytes of each record once and can sort on them.
 */
package com.jalnetec.pal.android.store;

import com.jalnetec.pal.store.IStore;
import com.jalnetec.pal.store.IStoreComparator;
import com.jalnetec.pal.store.NimRecordEnumerator;
import com.jalnetec.pal.store.NimStoreException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AndroidStoreImpl implements IStore
{
	protected boolean storeOpen;
	private boolean storeExist;
	protected String storeRoot;
	private String storeName;
	/**
	 * Paths are joined by plain concatenation, so rootURL must end with a separator; HashStoreImpl
	 * appends "/".
	 */
	private final String indexFileURL;
	/**
	 * The id the next added record gets. Only ids below it can have record files, and clear resets
	 * it to 1.
	 */
	private int nextRecordID;
	private static final String FILE_PREFIX = "nim_";
	private static final int VERSION = 1;
	private int currentVersion;
	
	AndroidStoreImpl(String rootURL, String realStoreName, boolean create) throws IOException
	{
		
		storeRoot = rootURL;
		storeName = realStoreName;
		indexFileURL = storeRoot + FILE_PREFIX + storeName + "/" + "index.dat";

		// If the index is missing and create is false, both flags stay false, so every record call
		// throws "Store Closed".
		File indexFile = new File(indexFileURL);
		if (indexFile.exists())
		{
			// indexfile exists, try open store
			storeExist = true;
			storeOpen = true;
			FileInputStream fin = new FileInputStream(indexFile);
			DataInputStream din = new DataInputStream(fin);
			try
			{
				// The read order must match saveIndex: one version byte, then the int id.
				currentVersion = din.readByte();
				nextRecordID = din.readInt();
			}
			finally
			{
				fin.close();
				din.close();
			}
		}
		else if (create) 
		{
			// create the store directory and a new index file
			File rootDir = new File(storeRoot);
			if (!rootDir.exists())
			{
				rootDir.mkdirs();
			}
			File storeDir = new File(rootDir, FILE_PREFIX + storeName);
			if(storeDir.mkdirs())
			{
				indexFile = new File(storeDir, "index.dat");
			}
			indexFile.createNewFile();
			// saveIndex writes the version and id 1, so a later open reads the same counter back.
			nextRecordID = 1;
			saveIndex();
			storeExist = true;
			storeOpen = true;
		}
		
	}
	
	boolean storeExists()
	{
		return storeExist;
	}
	
	/**
	 * Removes the index, then each entry listed in the store directory.
	 */
	void deleteStore() throws IOException
	{
		File indexFile = new File(indexFileURL);
		if(indexFile.exists())
		{
			indexFile.delete();
		}
		File root = new File(storeRoot + FILE_PREFIX + storeName);
		File[] records = root.listFiles();
		File recordFile;
		for(int index = 0; index < records.length; index++)
		{
			recordFile = records[index];
			if(recordFile.exists())
			{
				recordFile.delete();
			}
		}
	}
	
	/**
	 * Overwrites the whole index with five bytes: the version byte, then nextRecordID as
	 * DataOutputStream's big-endian int.
	 */
	private void saveIndex() throws IOException
	{
		FileOutputStream fout = new FileOutputStream(indexFileURL);
		DataOutputStream dout = new DataOutputStream(fout);
		try
		{
			dout.writeByte(VERSION);
			dout.writeInt(nextRecordID);
			dout.flush();
		}
		finally
		{
			dout.close();
			fout.close();
		}
	}
	
	/**
	 * Deletes every id below the counter (a missing file is simply not deleted), then resets the
	 * counter and persists it, so ids restart at 1.
	 */
	public void clear() {
		for (int recordId = 1; recordId < nextRecordID; recordId++)
		{
			new File(storeRoot + FILE_PREFIX + storeName + "/" + recordId).delete();
		}
		nextRecordID = 1;
		try
		{
			saveIndex();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw new NimStoreException(e.getMessage());
		}
	}

	/**
	 * Only flips the flag; no stream stays open between calls, since each method opens and closes
	 * its own.
	 */
	public void close() throws NimStoreException {
		storeOpen = false;
	}

	public Object getNatvive() {
		return this;
	}

	public int getNextRecordId() throws NimStoreException {
		if(!storeOpen)
		{
			throw new NimStoreException("Store Closed");
		}
		return nextRecordID;
	}

	public int getNumRecords() {
		if(!storeOpen)
		{
			throw new NimStoreException("Store Closed");
		}
		// Ids run from 1 to nextRecordID - 1; a deleted record leaves a gap, so only the files that
		// exist are counted. For example, nextRecordID 5 with record 2 deleted gives 3.
		int count = 0;
		for (int recordId = 1; recordId < nextRecordID; recordId++)
		{
			if (new File(storeRoot + FILE_PREFIX + storeName + "/" + recordId).exists())
			{
				count++;
			}
		}
		return count;
	}

	public byte[] getRecord(int recordId) throws NimStoreException {
		if(!storeOpen)
		{
			throw new NimStoreException("Store Closed");
		}
		byte[] data = null;
		try
		{
			File dataFile = new File(storeRoot + FILE_PREFIX + storeName + "/" + recordId);
			// File.length gives 0 for a missing file; the stream constructor then throws
			// FileNotFoundException, which is reported as NimStoreException.
			data = new byte[(int)dataFile.length()];
			FileInputStream fin = new FileInputStream(dataFile);
			try
			{
				fin.read(data);
			}
			finally
			{
				fin.close();
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw new NimStoreException(e.getMessage());
		}
		return data;
	}

	public int getRecordSize(int recordId) {
		if(!storeOpen)
		{
			throw new NimStoreException("Store Closed");
		}
		
		int dataSize = 0;
		try
		{
			File dataFile = new File(storeRoot + FILE_PREFIX + storeName + "/" + recordId);
			// A missing record gives 0 rather than an error.
			dataSize = (int)dataFile.length();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new NimStoreException(e.getMessage());
		}
		
		return dataSize;
	}

	public long getSize() {
		return 0;
	}

	public void setRecord(int recordId, byte[] data, int offset, int numBytes,
			boolean save) throws NimStoreException {
		setRecord(recordId, data, offset, numBytes);
	}

	public void setRecord(int recordId, byte[] data, int offset, int numBytes)
			throws NimStoreException {
		if(!storeOpen)
		{
			throw new NimStoreException("Store Closed");
		}
		try
		{
			// Ids at or past the counter are added, not written in place, so the data lands at
			// nextRecordID. With nextRecordID 4, setRecord(10, ...) writes record 4 and moves the
			// counter to 5.
			if (recordId >= nextRecordID)
			{
				addRecord(data, offset, numBytes, true);
			}
			else
			{
				// An id below the counter is rewritten whole, which also recreates a deleted
				// record; the index is left unchanged.
				File dataFile = new File(storeRoot + FILE_PREFIX + storeName + "/" + recordId);
				if(dataFile.exists())
				{
					dataFile.delete();
				}
				dataFile.createNewFile();
				FileOutputStream fout = new FileOutputStream(dataFile);
				try
				{
					fout.write(data, offset, numBytes);
					fout.flush();
				}
				finally
				{
					fout.close();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new NimStoreException(e.getMessage());
		}
	}

	/**
	 * Pairs a record id with its leading bytes, the key the enumerator sorts by.
	 */
	static class RecordHeader
	{
		int recordID;
		byte[] recordHeader;
	}
	
	public NimRecordEnumerator enumerateRecords(IStoreComparator storeComparator)
			throws NimStoreException {
		if(!storeExist || !storeOpen)
		{
			throw new NimStoreException("Store Closed");
		}
		return new NimRecordEnumeratorImpl(storeComparator);
	}

	
	
	class NimRecordEnumeratorImpl implements NimRecordEnumerator, java.util.Comparator<Object>
	{
		private RecordHeader[] records;
		private IStoreComparator comparator;
		private int currentIndex;
		private static final int RECORD_HEADER_SIZE = 4;
		
		NimRecordEnumeratorImpl(IStoreComparator storeComparator)
		{
			// The records are read once, so records added after construction are not
			// enumerated.
			initHeaders();
			if (storeComparator != null)
			{
				comparator = storeComparator;
				// Arrays.sort on objects is stable, so equal keys keep ascending id order; without
				// a comparator the order is ascending id.
				java.util.Arrays.sort(records, this);
			}
			currentIndex = 0; 
		}
		private void initHeaders()
		{
			File dataFile;
			RecordHeader rHeader;
			FileInputStream fin ;
			// Ids run from 1 to nextRecordID - 1, matching the record file names; a deleted id
			// has no file and is skipped.
			java.util.List<RecordHeader> headers = new java.util.ArrayList<RecordHeader>();
			for (int i = 1; i < nextRecordID; i++)
			{
				rHeader = new RecordHeader();
				try
				{
					dataFile = new File(storeRoot + FILE_PREFIX + storeName + "/" + i);
					if (!dataFile.exists())
					{
						continue;
					}
					// A record shorter than four bytes fills only part of the array; the rest
					// stays zero.
					byte[] data = new byte[RECORD_HEADER_SIZE];
					fin = new FileInputStream(dataFile);
					try
					{
						fin.read(data);
					}
					finally
					{
						fin.close();
					}
					rHeader.recordHeader = data;
					rHeader.recordID = i;
				}
				catch(IOException e)
				{
					e.printStackTrace();
					throw new NimStoreException(e.getMessage());
				}
				headers.add(rHeader);
			}
			records = headers.toArray(new RecordHeader[0]);
		}
		public boolean hasNextElement() {
			return currentIndex < records.length;
		}

		/**
		 * Call hasNextElement first; past the end this throws NimStoreException.
		 */
		public int nextRecordId() {
			if (currentIndex >= records.length)
			{
				throw new NimStoreException("No More Records");
			}
			int nValue = records[currentIndex].recordID;
			currentIndex++;
			return nValue;
		}

		/**
		 * Used only by Arrays.sort on the RecordHeader array, so both arguments are RecordHeaders.
		 */
		public int compare(Object one, Object other) {
			RecordHeader lhs = (RecordHeader)one;
			RecordHeader rhs = (RecordHeader) other;
			return comparator.compare(lhs.recordHeader, rhs.recordHeader);
		}

		void clear()
		{
			records = null;
			comparator = null;
			currentIndex = 0;
		}
		
		
	}

	public int addRecord(byte[] data, int offset, int numBytes, boolean isFileStore)
			throws NimStoreException {
		if(!storeOpen)
		{
			throw new NimStoreException("Store Closed");
		}
		//TODO how about large data
		try
		{
			File dataFile = new File(storeRoot + FILE_PREFIX + storeName + "/" + nextRecordID);
			// A file already sitting at the next id is replaced rather than reported.
			if(dataFile.exists())
			{
				//TODO shall we throw exception here?
				dataFile.delete();
			}
			dataFile.createNewFile();
			FileOutputStream fout = new FileOutputStream(dataFile);
			try
			{
				fout.write(data, offset, numBytes);
				fout.flush();
			}
			finally
			{
				fout.close();
			}
			// The counter moves only after the data is written, so a failed write leaves the id
			// free for the next add.
			nextRecordID++;
			saveIndex();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new NimStoreException(e.getMessage());
		}
		// The id just written, one below the advanced counter.
		return nextRecordID - 1;
	}

	public void deleteRecord(int recordId, boolean isByFile)
			throws NimStoreException {
		if(!storeOpen)
		{
			throw new NimStoreException("Store Closed");
		}
		// The counter is unchanged, so addRecord never hands this id out again; setRecord with it
		// recreates the file.
		new File(storeRoot + FILE_PREFIX + storeName + "/" + recordId).delete();
	}

	public void save() throws NimStoreException {
		
	}
}

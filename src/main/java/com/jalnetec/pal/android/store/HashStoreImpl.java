/*
 * Stores byte values under string keys, one file per key, named by the key and placed directly in
 * the store root beside the record directory the base class keeps. The base constructor still
 * opens or creates that record store, and its open flag gates get, put and remove. setMaxRecords
 * and setCacheID are unsupported.
 */
package com.jalnetec.pal.android.store;

import android.content.Context;

import com.jalnetec.pal.store.IHashStore;
import com.jalnetec.pal.store.NimStoreException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class HashStoreImpl extends AndroidStoreImpl implements IHashStore {

	HashStoreImpl(Context context, String realStoreName, boolean create) throws IOException 
	{
		// Context.getDir creates the directory if needed; "/" is appended because the base class
		// joins paths by plain concatenation.
		super(context.getDir(realStoreName, Context.MODE_APPEND).getAbsolutePath().concat("/"), 
				realStoreName, create);
	}

	public byte[] get(String key)
	{
		if(!storeOpen)
		{
			throw new NimStoreException("Store Closed");
		}
		try
		{
			
			File dataFile = new File(storeRoot, key);
			// A missing key throws FileNotFoundException here, which becomes NimStoreException.
			DataInputStream din = new DataInputStream(new FileInputStream(dataFile));
			byte[] data = new byte[(int)dataFile.length()];
			try
			{
				// readFully fills the whole array or throws EOFException if the file is shorter.
				din.readFully(data);
			}
			finally
			{
				din.close();
			}
			return data;
		}
		catch(IOException e)
		{
			throw new NimStoreException(e.getMessage());
		}
	}

	public void put(String key, byte[] content) throws NimStoreException
	{
		if (!storeOpen)
		{
			throw new NimStoreException("Store is closed");
		}
		try
		{
			File dataFile = new File(storeRoot, key);
			// Replaces any existing value for the key whole; a null content fails in write and is
			// reported as NimStoreException.
			if(dataFile.exists())
			{
				//TODO shall we throw exception here?
				dataFile.delete();
			}
			dataFile.createNewFile();
			DataOutputStream dout = new DataOutputStream(new FileOutputStream(dataFile));
			try
			{
				dout.write(content);
				dout.flush();
			}
			finally
			{
				dout.close();
			}
		}
		catch(Exception e)
		{
			throw new NimStoreException(e.getMessage());
		}
	}

	public boolean remove(String key)
	{
		if (!storeOpen)
		{
			throw new NimStoreException("Store Closed");
		}
		try
		{
			File dataFile = new File(storeRoot, key);
			// False for a key that was never put, as File.delete gives.
			return dataFile.delete();
		}
		catch(Exception e)
		{
			// Any exception from delete gives false instead of throwing.
			return false;
		}
		
	}

	public void setMaxRecords(int max)
	{
		throw new UnsupportedOperationException("Method not implemented");
	}

	public void setCacheID(int cacheID)
	{
		throw new UnsupportedOperationException("Method not implemented");
	}

}

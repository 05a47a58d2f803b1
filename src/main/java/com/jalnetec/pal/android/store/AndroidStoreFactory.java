/*
 * Builds store objects under the app's private files directory. openStore and deleteStore work on
 * AndroidStoreImpl stores rooted there, and openHashStore hands the Context to HashStoreImpl. One
 * shared instance is kept, created from the first Context given.
 */
package com.jalnetec.pal.android.store;

import android.content.Context;

import com.jalnetec.pal.store.IHashStore;
import com.jalnetec.pal.store.IStore;
import com.jalnetec.pal.store.IStoreFactory;
import com.jalnetec.pal.store.NimStoreException;

import java.io.File;
import java.io.IOException;

public class AndroidStoreFactory implements IStoreFactory
{
	private Context context;
	/**
	 * Files directory with a trailing slash, prefixed to every store name.
	 */
	private String fileConnectionRoot = "";
	private static AndroidStoreFactory instance;
	
	private AndroidStoreFactory(Context ctx)
	{
		context = ctx;
		
		File root = context.getFilesDir();
		fileConnectionRoot = root.getAbsolutePath().concat("/");
	}

	public static final AndroidStoreFactory getInstance(Context context)
	{
		// Later Contexts are ignored once an instance exists.
		if (instance == null)
			instance = new AndroidStoreFactory(context);
		
		return instance;
	}
	
	public IHashStore openHashStore(String storeName, boolean create) throws NimStoreException 
	{
		try {
			// The IOException is wrapped whole here, while the other methods keep only its
			// message.
			return new HashStoreImpl(context, storeName, create);
		} catch (IOException e) {
			throw new NimStoreException(e);
		}
	}
	
	public void deleteStore(String storeName) throws NimStoreException
	{
		try
		{
			// Opened with create false only to test for and remove the store; a missing store is
			// not an error.
			AndroidStoreImpl storeImpl = new AndroidStoreImpl(fileConnectionRoot, storeName, false);
			if (storeImpl.storeExists())
				storeImpl.deleteStore();
		}
		catch (IOException e)
		{
			throw new NimStoreException(e.getMessage());
		}
	}

	public IStore openStore(String storeName, boolean create) throws NimStoreException
	{
		try
		{
			AndroidStoreImpl storeImpl = new AndroidStoreImpl(fileConnectionRoot, storeName, create);
			// Even with create true, a store that still does not exist is reported as not found.
			// Every failure, this one included, is rewrapped keeping only its message.
			if (!storeImpl.storeExists())
				throw new NimStoreException(storeName + " Not found");
			return storeImpl;
		}
		catch (Exception e)
		{
			throw new NimStoreException(e.getMessage());
		}
	}
	
	/**
	 * Only drops the shared instance; the next getInstance builds a new one.
	 */
	public void destroy()
	{
		instance = null;
	}
}

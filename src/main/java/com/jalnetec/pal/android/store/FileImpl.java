/*
 * Implements the platform File type over a java.io.File. Failures become NBFileOperationException,
 * with code 10 when the path cannot be wrapped and code 1 for later operations. Debug logging runs
 * only when BuildConfig.DEBUG is set, which is also the only case where edmDebug is assigned.
 * Input and output streams are opened on demand, one of each per object; close releases both and
 * drops the file, so the object is not used after close.
 */
package com.jalnetec.pal.android.store;

import com.jalnetec.debug.Debug;
import com.jalnetec.debug.IDebug;
import com.jalnetec.nb.build.BuildConfig;
import com.jalnetec.pal.store.File;
import com.jalnetec.pal.store.FileInputStream;
import com.jalnetec.pal.store.FileOutputStream;
import com.jalnetec.pal.store.NBFileOperationException;

import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileImpl extends File {

	private java.io.File file;
	
	private FileOutputStream fileOutputStream;
	private FileInputStream fileInputStream;
	/**
	 * Null unless BuildConfig.DEBUG is set, so every use sits behind that check.
	 */
	private IDebug edmDebug;
	/**
	 * 
	 * @param stringFilePath
	 * @throws NBFileOperationException
	 */
	public FileImpl(String stringFilePath) throws NBFileOperationException 
	{
		if (BuildConfig.DEBUG)
		{
			edmDebug = Debug.getDebug(2251799813685248L);
		}
		try
		{
			// java.io.File fails here only on a null path, which ends up as code 10.
			file = new java.io.File(stringFilePath);
			
		}
		catch (Exception e)
		{
			if (BuildConfig.DEBUG)
			{
				edmDebug.severe("Can't open file to " + stringFilePath + " due to "
						+ e.getMessage());
			}
			throw new NBFileOperationException(
					10,
					"Can't open file to " + stringFilePath + " due to "
							+ e.getMessage(), e);
		}
	}

	public long fileSize() throws NBFileOperationException 
	{
		long fileSize = 0;
		try
		{
			// File.length gives 0 for a missing file, not an error.
			fileSize = file.length();
		}
		catch (Exception exception)
		{
			if (BuildConfig.DEBUG)
			{
				edmDebug.severe("Exception is thrown in File.getSize() API "
						+ exception.getMessage());
			}
			throw new NBFileOperationException(
					1,
					"Exception is thrown in File.getSize() API "
							+ exception.getMessage(), exception);
		}
		return fileSize;
	}

	public String getAbsolutePath() 
	{
		return file.getAbsolutePath();
	}

	public String getName() 
	{
		return file.getName();
	}

	public boolean isDirectory() throws NBFileOperationException 
	{
		boolean isDirectory = false;
		try
		{
			// False both for a plain file and for a missing path.
			isDirectory = file.isDirectory();
		}
		catch (Exception exception)
		{
			if (BuildConfig.DEBUG)
			{
				edmDebug.severe("Exception is thrown in File.isDirectory() API "
						+ exception.getMessage());
			}
			throw new NBFileOperationException(
					1,
					"Exception is thrown in File.isDirectory() API "
							+ exception.getMessage(), exception);
		}
		return isDirectory;
	}

	/**
	 * Close the File object and release all the resources (file output streams,
	 * file input streams)
	 * 
	 * @throws NBFileOperationException
	 */
	public void close() throws NBFileOperationException {
		// Close failures are logged, not thrown, so the input stream is still closed after an
		// output-side failure.
		if (fileOutputStream != null) {
			try {
				fileOutputStream.close();
			} catch (IOException ioe) {
				if (BuildConfig.DEBUG)
				{
					edmDebug.severe("Exception is thrown in File.close() API "
							+ ioe.getMessage());
				}
			}
		}
		if (fileInputStream != null) {
			try {
				fileInputStream.close();
			} catch (IOException ioe) {
				if (BuildConfig.DEBUG)
				{
					edmDebug.severe("Exception is thrown in File.close() API "
							+ ioe.getMessage());
				}
			}
		}
		this.file = null;
	}

	/**
	 * Using java.io.File.mkdirs() to create the directory.
	 */
	public boolean mkdirs() {
		// False if the directory already exists or cannot be made; the result is passed back
		// unchanged.
		return file.mkdirs();
	}

	/**
	 * Using java.io.File.createNewFile() to create the file.
	 */
	public void create() throws NBFileOperationException 
	{
		try 
		{
			// createNewFile returns false for an existing file; that result is ignored, so
			// creating an existing file is not an error.
			file.createNewFile();
		} catch (Exception exception) {
			if (BuildConfig.DEBUG)
			{
				edmDebug.severe("Exception is thrown in File.create() API "
						+ exception.getMessage());
			}
			throw new NBFileOperationException(
					1,
					"Exception is thrown in File.create() API "
							+ exception.getMessage(), exception);
		}
	}

	/**
	 * @return true if the java.io.File.exists() , false otherwise
	 */
	public boolean exists() {
		boolean exists = false;
		try {
			// Any exception counts as not existing.
			exists = file.exists();
		} catch (Exception exception) {
			if (BuildConfig.DEBUG)
			{
				edmDebug.severe("Exception is thrown in File.exists() API "
						+ exception.getMessage());
			}
		}
		return exists;
	}

	public FileOutputStream openFileOutputStream() throws NBFileOperationException
	{
		// Reuse the output stream already opened by this object, if any
		if (fileOutputStream == null)
		{
			// FileOutputStreamImpl opens without append, so the first call empties an existing
			// file; later calls return the same stream.
			fileOutputStream = new FileOutputStreamImpl(file);
		}
		return fileOutputStream;
	}

	public FileInputStream openFileInputStream() throws NBFileOperationException
	{
		// The input side is reused the same way, one stream per object.
		if (fileInputStream == null)
		{
			fileInputStream = new FileInputStreamImpl(file);
		}
		return fileInputStream;
	}

	public void truncate(long byteOffset) throws NBFileOperationException
	{
		java.io.RandomAccessFile randomAccessFile = null;
		try
		{
			// Mode "rw" creates the file if it is missing.
			randomAccessFile = new java.io.RandomAccessFile(file, "rw");
			FileChannel fc = randomAccessFile.getChannel();
			// FileChannel.truncate only shrinks: an offset at or past the current size leaves the
			// file as it is.
			fc.truncate(byteOffset);
		}
		catch (Exception e) 
		{
			if (BuildConfig.DEBUG)
			{
				edmDebug.severe("Exception is thrown in File.truncate() API "
						+ e.getMessage());
			}
			throw new NBFileOperationException(
					1,
					"Exception is thrown in File.truncate() API "
							+ e.getMessage(), e);
		}
		finally
		{
			if (randomAccessFile != null)
			{
				try
				{
					// A failure on close is only logged, so a truncate that succeeded is not
					// reported as failed.
					randomAccessFile.close();
				}
				catch (IOException e)
				{
					if (BuildConfig.DEBUG)
					{
						edmDebug.severe("Exception is thrown in File.truncate API "
								+ e.getMessage());
					}
				}
			}
		}
	}
}

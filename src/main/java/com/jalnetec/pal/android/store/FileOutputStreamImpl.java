/*
 * Adapts a java.io.FileOutputStream to the platform FileOutputStream. It opens the file when built
 * and moves the write position through the stream's FileChannel.
 */
package com.jalnetec.pal.android.store;

import com.jalnetec.pal.store.FileOutputStream;
import com.jalnetec.pal.store.NBFileOperationException;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileOutputStreamImpl extends FileOutputStream 
{
	private java.io.FileOutputStream dos;

	public FileOutputStreamImpl(File file)
			throws NBFileOperationException {
		try 
		{
			// Opens without append, so existing content is discarded. A missing parent directory
			// or a directory path fails here with code 10.
			dos = new java.io.FileOutputStream(file);
		} 
		catch (Exception exception)
		{
			throw new NBFileOperationException(
					10,
					"Can't open FileOuputStream" + file.toURI(), exception);
		}
	}

	/**
	 * Later writes start at the new position; a position past the end is allowed, and the file
	 * grows when written there.
	 */
	public void setPosition(long position) throws IOException {
		FileChannel fc = dos.getChannel();
		fc.position(position);
	}

	/**
	 * Without setPosition, this equals the bytes written since opening.
	 */
	public long getPosition() throws IOException {
		FileChannel fc = dos.getChannel();
		return fc.position();
	}

	public void write(int b) throws IOException {
		dos.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		dos.write(b, off, len);
	}

	public void write(byte[] b) throws IOException {
		dos.write(b);
	}

	public void flush() throws IOException {
		dos.flush();
	}

	public void close() throws IOException {
		dos.close();
	}
}

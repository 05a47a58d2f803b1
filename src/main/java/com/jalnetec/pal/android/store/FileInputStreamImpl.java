/*
 * Adapts a plain java.io stream to the layer's FileInputStream type. Any failure to open becomes
 * NBFileOperationException code 10, and every read, skip, available and close passes straight
 * through to the wrapped stream.
 */
package com.jalnetec.pal.android.store;

import com.jalnetec.pal.store.FileInputStream;
import com.jalnetec.pal.store.NBFileOperationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file, or an asset stream opened by AndroidFileFactory.
 */
public class FileInputStreamImpl extends FileInputStream
{
	/**
	 * Never null once a constructor returns, since each constructor either sets it or throws.
	 */
	private InputStream in;

	public FileInputStreamImpl(File file) throws NBFileOperationException {
		try
		{
			in = new java.io.FileInputStream(file);
		}
		catch (Exception exception)
		{
			// Any exception, such as a missing file or a denied read, becomes code 10 with the
			// path in the message and the cause kept.
			throw new NBFileOperationException(
					10,
					"Can't open FileInputStream " + file, exception);
		}
	}

	public FileInputStreamImpl(String filePath) throws NBFileOperationException {
		this(new File(filePath));
	}

	/**
	 * A null stream is an asset that could not be opened.
	 */
	public FileInputStreamImpl(InputStream in) throws NBFileOperationException {
		if (in == null)
		{
			throw new NBFileOperationException(10, "Can't open asset stream");
		}
		this.in = in;
	}

	public int read() throws IOException {
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	public int available() throws IOException {
		return in.available();
	}

	public long skip(long n) throws IOException {
		return in.skip(n);
	}

	public void close() throws IOException {
		in.close();
	}
}

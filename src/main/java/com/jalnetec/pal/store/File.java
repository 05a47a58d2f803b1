/*
 * Abstract file handle of the layer: size, name, kind and existence queries, creation and
 * truncation, and layer-typed input and output streams, with most methods reporting failure as the
 * unchecked NBFileOperationException.
 */
package com.jalnetec.pal.store;

/**
 * A file or folder of the device's file system.
 */
public abstract class File {
    public abstract long fileSize() throws NBFileOperationException;

    public abstract String getAbsolutePath();

    public abstract String getName();

    public abstract boolean isDirectory() throws NBFileOperationException;

    public abstract void close() throws NBFileOperationException;

    public abstract boolean mkdirs();

    public abstract void create() throws NBFileOperationException;

    public abstract boolean exists();

    /**
     * The returned stream can be repositioned with setPosition before writing.
     */
    public abstract FileOutputStream openFileOutputStream() throws NBFileOperationException;

    public abstract FileInputStream openFileInputStream() throws NBFileOperationException;

    public abstract void truncate(long byteOffset) throws NBFileOperationException;
}

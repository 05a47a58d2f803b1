/*
 * Path-based file service of the layer: whole-file reads and writes, listing, folders, zip
 * extraction, streaming copies and storage sizes, with long operations reporting through
 * FileOperationStatusListener.
 */
package com.jalnetec.pal.store;

import java.io.InputStream;
import java.util.Vector;

/**
 * Files and folders of the device, and assets under a custom URI.
 */
public interface IFileFactory {
    /**
     * Told of a long file operation's progress; handed in by the app.
     */
    interface FileOperationStatusListener {
        void onStart();

        void onProgress(long progress);

        void onComplete();

        void onError(NBFileOperationException exception);
    }

    byte[] getFile(String filename);

    boolean hasFile(String filename);

    boolean removeFile(String filename);

    /**
     * Writes numBytes bytes of data starting at offset; the example passes 0 and the array length
     * to write all of it.
     */
    boolean saveFile(String filename, byte[] data, int offset, int numBytes);

    long getFileSize(String filename);

    boolean createFile(String filename, int size);

    long lastUpdate(String filename);

    String[] list(String path);

    boolean isDirectory(String path);

    boolean mkDirs(String path);

    int unZipFile(String rootPath, String zippedFilename);

    int saveStreamToFile(String filename, InputStream in, FileOperationStatusListener listener);

    void deleteDir(String path, FileOperationStatusListener listener);

    Vector markAsDelete(String path);

    boolean renameFile(String currentPath, String newName);

    boolean touchFile(String filePath);

    void addCustomURI(String customURI);

    long getDriverFreeSpace(String path);

    String[] getFileInLines(String filename);

    boolean externalMemoryAvailable();

    long getExternalAvailableSize();

    long getExternalOccupySize();

    long getInternalAvailableSize();

    long getInternalOccupySize();

    /**
     * Unlike every other method here, this one declares NBFileOperationException, which is
     * unchecked, so callers are not forced to catch it.
     */
    File acquireFile(String path) throws NBFileOperationException;

    FileInputStream getFileInputStream(String filePath);

    void destroy();
}

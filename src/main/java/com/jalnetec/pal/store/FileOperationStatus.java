package com.jalnetec.pal.store;

/**
 * Progress of a long file operation: the bytes it covers, those done and the whole percent done.
 */
public class FileOperationStatus {
    public long totalSize;
    public long deletedSize;
    public long percentage;
}

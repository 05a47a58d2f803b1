package com.jalnetec.pal.store;

/**
 * Reads a file or an asset.
 */
public abstract class FileInputStream extends java.io.InputStream {
}

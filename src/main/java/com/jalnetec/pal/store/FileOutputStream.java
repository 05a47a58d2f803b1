package com.jalnetec.pal.store;

import java.io.IOException;

/**
 * Writes a file from a position that can be moved.
 */
public abstract class FileOutputStream extends java.io.OutputStream {
    public abstract void setPosition(long position) throws IOException;

    public abstract long getPosition() throws IOException;
}

package com.jalnetec.pal.media;

/**
 * The first size bytes of buffer hold the period numbered index.
 */
public class AudioBuffer {
    private byte[] buffer;
    private int size;
    private int index;

    public AudioBuffer(byte[] buffer, int size, int index) {
        this.buffer = buffer;
        this.size = size;
        this.index = index;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getSize() {
        return size;
    }

    public int getIndex() {
        return index;
    }
}

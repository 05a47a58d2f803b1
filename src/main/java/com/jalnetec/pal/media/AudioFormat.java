/*
 * Mutable description of an audio format. Only the encoding is set at construction, so bit depth,
 * channels and sample rate read 0 until their setters run.
 */
package com.jalnetec.pal.media;

/**
 * An audio format: its encoding, bit depth, channels and sample rate.
 */
public class AudioFormat {
    private int encoding;
    private int bitDepth;
    private int channels;
    /**
     * A value of 0 in any of these three fields means its setter was never called.
     */
    private int sampleRate;

    public AudioFormat(int encoding) {
        this.encoding = encoding;
    }

    public int getEncoding() {
        return encoding;
    }

    public void setEncoding(int encoding) {
        this.encoding = encoding;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public void setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }
}

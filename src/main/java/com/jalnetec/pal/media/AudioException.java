package com.jalnetec.pal.media;

/**
 * A recording error, told by its code.
 */
public class AudioException extends Exception {
    private int errorCode;

    public AudioException(int errorCode) {
        super("Audio error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

package com.jalnetec.pal.store;

/**
 * A store that can't be opened, read or written.
 */
public class NimStoreException extends RuntimeException {
    public NimStoreException(String message) {
        super(message);
    }

    public NimStoreException(Throwable cause) {
        super(cause);
    }

    public NimStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.jalnetec.pal.network;

import java.net.UnknownHostException;

/**
 * A host name that could not be resolved.
 */
public class NBUnknownHostException extends UnknownHostException {
    public NBUnknownHostException(String message) {
        super(message);
    }
}

package com.jalnetec.pal.network;

import java.io.IOException;

/**
 * An HTTP answer other than 200, with its response code.
 */
public class HttpResponseException extends IOException {
    private int responseCode;

    public HttpResponseException(String message, Throwable cause, int responseCode) {
        super(message, cause);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}

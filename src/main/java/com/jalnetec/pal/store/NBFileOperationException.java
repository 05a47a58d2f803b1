package com.jalnetec.pal.store;

/**
 * A failed file operation, told by its error code (1 when the cause alone is known).
 */
public class NBFileOperationException extends RuntimeException {
    private int errorCode;

    public NBFileOperationException(int errorCode) {
        this.errorCode = errorCode;
    }

    public NBFileOperationException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public NBFileOperationException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public NBFileOperationException(Throwable cause) {
        super(cause);
        this.errorCode = 1;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

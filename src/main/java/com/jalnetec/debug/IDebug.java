package com.jalnetec.debug;

/**
 * A component's error log, handed out by Debug.getDebug.
 */
public interface IDebug {
    void severe(String message);
}

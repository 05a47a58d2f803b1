/*
 * Logging contract that takes a message, a throwable, or both.
 */
package com.jalnetec.pal.utils;

/**
 * The app's log.
 */
public interface LoggerUtility {
    void log(String msg);

    void log(Throwable tr);

    void log(String msg, Throwable tr);
}

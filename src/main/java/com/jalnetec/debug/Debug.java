package com.jalnetec.debug;

import android.util.Log;

/**
 * Debug log of the platform layer. Every call writes one entry to android.util.Log. The long
 * argument names the component that logs; the byte is the level: 1 error, 2 warning, 4 info and
 * anything else debug.
 */
public final class Debug {
    private static final String TAG = "Debug";

    private Debug() {
    }

    public static void log(Throwable t) {
        log(t, 0L, (byte) 1);
    }

    public static void log(Throwable t, long component) {
        log(t, component, (byte) 1);
    }

    public static void log(Throwable t, long component, byte level) {
        Log.println(priority(level), TAG, component + ": " + Log.getStackTraceString(t));
    }

    public static void log(String message, long component, byte level) {
        Log.println(priority(level), TAG, component + ": " + message);
    }

    /**
     * The component's error log.
     */
    public static IDebug getDebug(final long component) {
        return new IDebug() {
            public void severe(String message) {
                log(message, component, (byte) 1);
            }
        };
    }

    private static int priority(byte level) {
        switch (level) {
        case 1:
            return Log.ERROR;
        case 2:
            return Log.WARN;
        case 4:
            return Log.INFO;
        default:
            return Log.DEBUG;
        }
    }
}

package com.jalnetec.nb.debug;

import android.util.Log;

/**
 * QA log of GPS tracking: each call is one entry in android.util.Log.
 */
public final class NBQALogger {
    private static final String TAG = "NBQALogger";

    private NBQALogger() {
    }

    public static void logStartGPSTracking() {
        Log.i(TAG, "GPS tracking started");
    }

    public static void logEndGPSTracking() {
        Log.i(TAG, "GPS tracking ended");
    }
}

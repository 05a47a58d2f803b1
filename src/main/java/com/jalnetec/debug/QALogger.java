package com.jalnetec.debug;

import android.util.Log;

/**
 * QA event log: each event is one entry in android.util.Log.
 */
public final class QALogger {
    private static final String TAG = "QALogger";

    private QALogger() {
    }

    public static void logNetEvent(String event, String details, String file, int line) {
        Log.i(TAG, event + ": " + details + " (" + file + ":" + line + ")");
    }
}

package com.jalnetec.pal.media;

/**
 * Receives recorded periods and errors; handed in by the app.
 */
public interface RecorderListener {
    void onRecordedError(AudioException exception);

    void onPeriodRecorded(AudioBuffer buffer);

    void onPeriodEncoded(AudioBuffer buffer);
}

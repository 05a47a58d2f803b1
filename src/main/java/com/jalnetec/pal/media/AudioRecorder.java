package com.jalnetec.pal.media;

/**
 * Records audio in periods and reports each one, raw and encoded, to its listener.
 */
public interface AudioRecorder {
    void initialize(RecorderListener listener, int period);

    void startRecording();

    void stopRecording();

    AudioFormat getEncodingAudioFormat();

    AudioFormat getRecordingAudioFormat();

    byte[] getAudioHeader(AudioFormat audioFormat);
}

/*
 * Records 8 kHz mono 16-bit PCM from the default audio source on a background thread. For each
 * period it passes the raw PCM to the listener, then pushes it into an in-memory Pipe that an
 * AmrInputStream reads from to produce AMR bytes for a second callback. Calls must run
 * initialize(), then startRecording(), then stopRecording(). The volatile isRecording and
 * initialized flags are shared between the caller and the recording thread. When the loop ends,
 * the thread releases the recorder and clears initialized, so each recording needs its own
 * initialize().
 */
package com.jalnetec.pal.android.media;

import android.media.AmrInputStream;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.jalnetec.pal.media.AudioBuffer;
import com.jalnetec.pal.media.AudioException;
import com.jalnetec.pal.media.AudioFormat;
import com.jalnetec.pal.media.AudioRecorder;
import com.jalnetec.pal.media.RecorderListener;

import java.io.IOException;
import java.io.InputStream;

public class AudioRecorderImpl implements AudioRecorder {
    private static final int DEFAULT_SAMPLE_RATE = 8000;
    // Android mono channel configuration
    private static final int CHANNEL_CONFIGURATION = android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO;
    // Android 16-bit PCM encoding
    private static final int AUDIO_ENCODING = android.media.AudioFormat.ENCODING_PCM_16BIT;
    private RecorderListener recordListener;
    private AudioRecord androidRecorder;
    private volatile boolean isRecording;
    private volatile boolean initialized;
    private Thread recorderThread;
    /**
     * Period sequence number: the PCM callback sees the current value and the encoded callback
     * increments it, so both buffers of one period carry the same number.
     */
    private int index;

    private int pcmBufferSize;
    private byte[] pcmBuffer;
    private int amrBufferSize;
    private byte[] amrBuffer;

    /**
     * period is in milliseconds. Once initialized, later calls are ignored until a recording
     * ends. A failure leaves initialized false so initialize() can be retried. The listener must
     * be non-null because error paths call it directly.
     */
    public void initialize(RecorderListener listener, int period) {
        if (initialized) {
            return;
        }

        // With period 100, pcmBufferSize is 1600 bytes and amrBufferSize is (1600 / 320 + 1) * 32
        // = 192; the extra frame leaves room for leftover PCM carried over from the previous
        // period.
        this.recordListener = listener;
        // 16 bytes of 8 kHz 16-bit PCM per millisecond
        this.pcmBufferSize = 16 * period;

        // calculate amrSize from pcmSize. 320 bytes PCM samples can be encoded to 32bytes AMR samples
        this.amrBufferSize = (pcmBufferSize / 320 + 1) * 32;
        int minBuffSize = AudioRecord.getMinBufferSize(DEFAULT_SAMPLE_RATE, CHANNEL_CONFIGURATION, AUDIO_ENCODING);
        // AudioRecord needs at least the platform minimum buffer, but each read still asks for
        // only pcmBufferSize bytes; if the minimum were 4096 and period 100, the native buffer
        // would be 4096 and each read would request 1600.
        int nativeBufferSize = pcmBufferSize < minBuffSize ? minBuffSize : pcmBufferSize;
        try {
            Log.i(this.getClass().getSimpleName(), "ASRRecorder Buffer Size = " + pcmBufferSize);
            this.androidRecorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, DEFAULT_SAMPLE_RATE,
                    CHANNEL_CONFIGURATION, AUDIO_ENCODING, nativeBufferSize);

            this.pcmBuffer = new byte[pcmBufferSize];
            this.amrBuffer = new byte[amrBufferSize];
            this.initialized = true;
        } catch (IllegalArgumentException ie) {
            // Invalid recorder parameters are reported as code 3; any other construction failure
            // is reported as code 2.
            recordListener.onRecordedError(new AudioException(3));
        } catch (Exception e){
            recordListener.onRecordedError(new AudioException(2));
        }
    }

    /**
     * Starts a new thread on every call. Without a successful initialize() since the last
     * recording, androidRecorder is null or released, so the thread reports AudioException(2)
     * and exits.
     */
    public synchronized void startRecording() {
        recorderThread = new Thread(new Runnable() {
            public void run() {
                Log.i(getClass().getSimpleName(), "ASRRecorder thread started...");
                try {
                    // A recorder that is null or already released fails here, so the thread
                    // reports and exits before any read.
                    androidRecorder.startRecording();
                } catch (Exception e) {
                    recordListener.onRecordedError(new AudioException(2));
                    isRecording = false;
                    return;
                }

                index = 0;
                int amrReadSize;
                int readSize;
                // The Pipe holds two periods so unencoded PCM left from one period plus the next
                // full read still fits; larger input would be dropped by receive().
                Pipe pcmSource = new Pipe(pcmBufferSize * 2);
                AmrInputStream ais = new AmrInputStream(pcmSource);
                while (isRecording) {
                    // AudioRecord.read returns a negative error code on failure, which the check
                    // below treats like an empty read.
                    readSize = androidRecorder.read(pcmBuffer, 0, pcmBufferSize);
                    Log.e(getClass().getSimpleName(), "readSize is = " + readSize);

                    // Any positive read size is handled; a failed or empty read is skipped.
                    if ((recordListener != null) && (readSize > 0)) {
                        recordListener.onPeriodRecorded(new AudioBuffer(pcmBuffer, readSize, index));

                        pcmSource.receive(pcmBuffer, readSize);

                        // readSize is reused from here on as the running count of AMR bytes
                        // written into amrBuffer.
                        amrReadSize = 0;
                        readSize = 0;
                        try {
                            // The encoder is drained until it returns nothing; because Pipe
                            // refuses any request larger than what it holds, encoding stops once
                            // less than one encoder request remains, and that remainder waits for
                            // the next period.
                            do {
                                amrReadSize = ais.read(amrBuffer, readSize, amrBufferSize);
                                if (amrReadSize > 0) {
                                    readSize += amrReadSize;
                                }
                            } while (amrReadSize > 0);

                            recordListener.onPeriodEncoded(new AudioBuffer(amrBuffer, readSize, index++));
                        } catch (Exception ex) {
                            // An encoding failure is reported as code 1, and the loop keeps
                            // recording.
                            recordListener.onRecordedError(new AudioException(1));
                        }
                    }
                }

                try {
                    // The recorder is released when the loop ends, and initialized is cleared so
                    // the next initialize() creates a new one.
                    androidRecorder.stop();
                    androidRecorder.release();
                    initialized = false;
                } catch (Exception ignored) {
                    Log.i(getClass().getSimpleName(), "Audio Recorder stop failed!!!");
                }

                try {
                    // Closing the encoder stream happens even when stopping the recorder failed
                    // above.
                    ais.close();
                } catch (IOException e) {
                    Log.w(getClass().getSimpleName(), e);
                }
                Log.i(getClass().getSimpleName(), "ASRRecorder thread finished...");
            }
        });

        // The flag is set before start() so the new thread cannot see a stale false and leave the
        // loop at once.
        this.isRecording = true;
        recorderThread.start();
    }

    public synchronized void stopRecording() {
        // Only clears the flag and does not wait; the thread finishes its current read and encode,
        // then releases the recorder.
        isRecording = false;
    }

    public AudioFormat getEncodingAudioFormat() {
        return new AudioFormat(1);
    }

    public AudioFormat getRecordingAudioFormat() {
        AudioFormat recordingAudioFormat = new AudioFormat(0);
        recordingAudioFormat.setEncoding(0);
        recordingAudioFormat.setBitDepth(16);
        recordingAudioFormat.setChannels(1);
        recordingAudioFormat.setSampleRate(DEFAULT_SAMPLE_RATE);

        return recordingAudioFormat;
    }

    public byte[] getAudioHeader(AudioFormat audioFormat) {
        // Only encoding 1, which getEncodingAudioFormat reports, gets a stream header; any other
        // encoding returns null.
        if (audioFormat.getEncoding() == 1) {
            return new byte[]{     // AMR encoded stream has 6 bytes chunkID at file header/stream header
                    0x23, 0x21, 0x41, 0x4D, 0x52, 0x0A
            };
        }
        return null;
    }

    /**
     * In-memory first-in, first-out byte queue that connects the recording loop (receive) to the
     * AMR encoder (read).
     */
    private static class Pipe extends InputStream {
        private byte[] buffer;
        private byte[] read_buf = new byte[1];
        private int dataSize;

        public Pipe(int maxBufferCapacity) {
            this.buffer = new byte[maxBufferCapacity];
        }

        @Override
        public int read() throws IOException {
            int r = read(read_buf, 0, 1);
            return (r != -1) ? (read_buf[0] & 0xff) : -1;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Reads are all-or-nothing: with 500 bytes held, a 320-byte request returns 320 and
            // leaves 180, and a second 320-byte request returns -1.
            if ((0 == dataSize) || (length > dataSize)) {
                return -1;
            }
            // Remaining bytes are shifted to the front by copying into a new array of the same
            // capacity, so the next receive() appends at dataSize.
            byte[] temp = new byte[this.buffer.length];
            System.arraycopy(this.buffer, 0, buffer, offset, length);
            System.arraycopy(this.buffer, length, temp, 0, dataSize - length);
            this.buffer = temp;
            dataSize -= length;

            return length;
        }

        public void receive(byte[] buffer, int length) {
            // A chunk that does not fit in the free space is dropped whole, with no error.
            if (length > this.buffer.length - dataSize) {
                return;
            }
            System.arraycopy(buffer, 0, this.buffer, dataSize, length);
            dataSize += length;
        }
    }
}

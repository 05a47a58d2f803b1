/*
 * Covers the rest of a platform instance under Robolectric: the password-based crypter, zlib and
 * raw inflate streams, the audio recorder that records periods and encodes them to AMR, media play
 * time, the logger, daylight-time checks, and the factory calls that return null or throw. A fresh
 * platform is made before each test and destroyed after it. The recorder test feeds synthetic
 * samples through a shadowed AudioRecord and collects recorder-thread callbacks in thread-safe
 * lists and latches. It waits for the recorder's own log line before starting a second recording.
 */
package com.jalnetec.pal.android;

import static com.jalnetec.pal.android.Streams.bytes;
import static com.jalnetec.pal.android.Streams.readAll;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.jalnetec.pal.android.impl.PALImpl;
import com.jalnetec.pal.media.AudioBuffer;
import com.jalnetec.pal.media.AudioException;
import com.jalnetec.pal.media.AudioFormat;
import com.jalnetec.pal.media.AudioRecorder;
import com.jalnetec.pal.media.RecorderListener;
import com.jalnetec.pal.utils.INBCrypter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

/**
 * Crypto, inflate, audio, media length, logging, date/time and the rest of the surface.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaAndUtilitiesTest {
    private PALImpl pal;

    @Before
    public void setUp() {
        pal = new PALImpl(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        pal.destroy();
    }

    @Test
    public void crypterRoundTripsWithItsPassword() {
        // Each getCrypter call gives a separate instance that holds its own password.
        INBCrypter crypter = pal.getCrypter();
        crypter.setPassword("secret");
        INBCrypter other = pal.getCrypter();
        other.setPassword("another");
        // The inputs are one byte, exactly sixteen bytes and several blocks. Each ciphertext must
        // not begin with the plaintext, must differ under another password, and must decrypt back.
        for (String text : new String[] { "a", "sixteen bytes!!!", "a longer text that spans several AES blocks" }) {
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            byte[] encrypted = crypter.encrypt(plain);
            assertFalse(java.util.Arrays.equals(plain, java.util.Arrays.copyOf(encrypted, plain.length)));
            assertFalse(java.util.Arrays.equals(encrypted, other.encrypt(plain)));
            assertArrayEquals(plain, crypter.decrypt(encrypted));
        }
        // A new password replaces the old one. Two instances with the same password give equal
        // output for the same input, so encryption is repeatable.
        other.setPassword("short");
        INBCrypter fresh = pal.getCrypter();
        fresh.setPassword("short");
        assertArrayEquals(fresh.encrypt(bytes("x")), other.encrypt(bytes("x")));
        // Empty input to encrypt and null input to decrypt both return null.
        assertNull(crypter.encrypt(new byte[0]));
        assertNull(crypter.decrypt(null));
    }

    @Test
    public void inflatesZlibAndRawDeflateData() throws IOException {
        byte[] original = "inflate me, inflate me, inflate me again".getBytes(StandardCharsets.UTF_8);
        // false makes the Deflater write a zlib header and checksum, and true writes raw deflate.
        // The same flag tells getZInputStream which form to expect, and 256 bytes easily holds the
        // compressed 40-byte text.
        for (boolean nowrap : new boolean[] { false, true }) {
            Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, nowrap);
            deflater.setInput(original);
            deflater.finish();
            byte[] buffer = new byte[256];
            int length = deflater.deflate(buffer);
            InputStream in = pal.getZInputStream(new ByteArrayInputStream(buffer, 0, length), nowrap);
            assertArrayEquals(original, readAll(in));
        }
    }

    @Test
    public void recordsPeriodsAndEncodesThemToAmr() throws Exception {
        // Each read fills the buffer with 0, 1, 2 and so on and reports the full size, so
        // recording never runs dry.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    audioData[offset + i] = (byte) i;
                }
                return size;
            }
        });
        final AudioRecorder recorder = pal.getAudioRecorder();
        // Callbacks arrive on the recorder thread, hence copy-on-write lists and latches.
        final List<Integer> recorded = new CopyOnWriteArrayList<>();
        final List<int[]> encoded = new CopyOnWriteArrayList<>();
        final List<AudioException> errors = new CopyOnWriteArrayList<>();
        final CountDownLatch fivePeriods = new CountDownLatch(5);
        final CountDownLatch sixPeriods = new CountDownLatch(6);
        RecorderListener listener = new RecorderListener() {
            public void onRecordedError(AudioException exception) {
                errors.add(exception);
            }

            public void onPeriodRecorded(AudioBuffer buffer) {
                recorded.add(buffer.getSize());
            }

            public void onPeriodEncoded(AudioBuffer buffer) {
                encoded.add(new int[] { buffer.getIndex(), buffer.getSize(), buffer.getBuffer()[0] });
                // Stopping on the fifth encoded period ends the first recording, and on the sixth
                // the second. Both latches count every call, so sixPeriods reaches zero only on
                // the sixth.
                if (encoded.size() == 5 || encoded.size() == 6) {
                    recorder.stopRecording();
                }
                fivePeriods.countDown();
                sixPeriods.countDown();
            }
        };
        recorder.initialize(listener, 100);
        // This second initialize, with a null listener and 1000 ms, takes no effect. Callbacks
        // still arrive, and the first period is 1600 bytes: 100 ms of 8000 Hz 16-bit mono, 800
        // samples of 2 bytes each.
        recorder.initialize(null, 1000);
        recorder.startRecording();
        assertTrue(fivePeriods.await(10, TimeUnit.SECONDS));

        assertTrue(errors.isEmpty());
        assertEquals(1600, (int) recorded.get(0));
        for (int i = 0; i < 5; i++) {
            int[] period = encoded.get(i);
            assertEquals(i, period[0]);
            // A 100 ms period encodes to 5 * 32 = 160 bytes, five 20 ms AMR frames of 32 bytes
            // each. Periods are indexed from 0, and each starts with 0x3C.
            assertEquals(5 * 32, period[1]);
            assertEquals(0x3C, period[2]);
        }

        // The recorder thread logs this after it has released the recorder.
        for (int i = 0; i < 50 && ShadowLog.getLogs().stream()
                .noneMatch(log -> "ASRRecorder thread finished...".equals(log.msg)); i++) {
            Thread.sleep(100);
        }
        // A new recording restarts the period index at 0, as the sixth encoded period shows.
        recorder.initialize(listener, 100);
        recorder.startRecording();
        assertTrue(sixPeriods.await(5, TimeUnit.SECONDS));
        assertTrue(errors.isEmpty());
        assertEquals(0, encoded.get(5)[0]);
    }

    @Test
    public void describesTheAudioFormats() {
        AudioRecorder recorder = pal.getAudioRecorder();
        AudioFormat recording = recorder.getRecordingAudioFormat();
        assertEquals(16, recording.getBitDepth());
        assertEquals(1, recording.getChannels());
        assertEquals(8000, recording.getSampleRate());
        AudioFormat encoding = recorder.getEncodingAudioFormat();
        // The encoding format's header is "#!AMR\n". Format 0 has no header and gives null.
        assertArrayEquals("#!AMR\n".getBytes(StandardCharsets.US_ASCII), recorder.getAudioHeader(encoding));
        assertNull(recorder.getAudioHeader(new AudioFormat(0)));
    }

    @Test
    public void measuresMediaPlayTime() {
        // The shadow reports 2500 ms for any source, which comes back as 2.5 seconds. Empty or
        // null bytes give 0, and so does a source with no media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        assertEquals(2.5, pal.getMediaUtil().getMediaPlayTime(new byte[] { 1, 2, 3 }), 0.0);
        assertEquals(0.0, pal.getMediaUtil().getMediaPlayTime(new byte[0]), 0.0);
        assertEquals(0.0, pal.getMediaUtil().getMediaPlayTime(null), 0.0);

        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        assertEquals(0.0, pal.getMediaUtil().getMediaPlayTime(new byte[] { 1, 2, 3 }), 0.0);
    }

    @Test
    public void logsMessagesAndStackTracesUnderJcc() {
        ShadowLog.clear();
        pal.getLoggerUtility().log("plain message");
        pal.getLoggerUtility().log(new IllegalStateException("thrown alone"));
        pal.getLoggerUtility().log("with cause", new IllegalArgumentException("the cause"));

        // All three calls log under tag JCC. A throwable alone logs its stack trace, and a message
        // with a throwable logs the message, a newline, then the trace. Only the first call's
        // level is checked.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("JCC");
        assertEquals(3, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("plain message", logs.get(0).msg);
        assertTrue(logs.get(1).msg.contains("IllegalStateException: thrown alone"));
        assertTrue(logs.get(1).msg.contains("\tat "));
        assertTrue(logs.get(2).msg.startsWith("with cause\n"));
        assertTrue(logs.get(2).msg.contains("IllegalArgumentException: the cause"));
    }

    @Test
    public void tellsDaylightTime() {
        TimeZone zone = TimeZone.getTimeZone("America/New_York");
        // Calendar.set changes only the date, so the two checks compare a July day and a January
        // day in New York time.
        java.util.Calendar calendar = java.util.Calendar.getInstance(zone);
        calendar.set(2026, java.util.Calendar.JULY, 1);
        assertTrue(pal.getPlatform().getDateTime().inDaylightTime(zone, calendar.getTime()));
        calendar.set(2026, java.util.Calendar.JANUARY, 15);
        assertFalse(pal.getPlatform().getDateTime().inDaylightTime(zone, calendar.getTime()));
    }

    @Test
    public void restOfTheSurfaceAsWritten() {
        assertNotNull(pal.getRemoteNetworkLocationProvider());
        // Each call builds a new remote provider, while the other calls return null or throw
        // UnsupportedOperationException.
        assertNotSame(pal.getRemoteNetworkLocationProvider(), pal.getRemoteNetworkLocationProvider());
        assertNotNull(pal.getMathUtilities());
        assertNull(pal.getNetworkLocationProvider());
        assertNull(pal.getRemoteQALogHandler(null));
        assertThrows(UnsupportedOperationException.class, pal::isRoaming);
        assertThrows(UnsupportedOperationException.class, () -> pal.setEmulateRoaming(true));
    }
}

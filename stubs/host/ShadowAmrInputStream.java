package host;

import android.media.AmrInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Host stand-in for the device's AMR-NB encoder behind AmrInputStream. The SDK 35 class latches end
 * of stream the first time its source returns -1; a recorder feeds its source period by period, so
 * this one reads on whenever more PCM has arrived. Each 320 bytes of PCM (20 ms at 8 kHz) become one
 * 32-byte frame: the 12.2 kbit/s frame header and 31 bytes sampled from the PCM (no real coding).
 */
@Implements(value = AmrInputStream.class, isInAndroidSdk = false)
public class ShadowAmrInputStream {
    private static final int PCM_FRAME_SIZE = 320;
    private static final int AMR_FRAME_SIZE = 32;
    private static final byte AMR_122_HEADER = 0x3C;

    private InputStream source;
    private final byte[] pcm = new byte[PCM_FRAME_SIZE];

    @Implementation
    protected void __constructor__(InputStream inputStream) {
        source = inputStream;
    }

    @Implementation
    protected int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
    }

    /**
     * One frame for each call, or -1 while fewer than 320 bytes of PCM can be read.
     */
    @Implementation
    protected int read(byte[] b, int offset, int length) throws IOException {
        if (length < AMR_FRAME_SIZE || source.read(pcm, 0, PCM_FRAME_SIZE) != PCM_FRAME_SIZE) {
            return -1;
        }
        b[offset] = AMR_122_HEADER;
        for (int i = 1; i < AMR_FRAME_SIZE; i++) {
            b[offset + i] = pcm[i * (PCM_FRAME_SIZE / AMR_FRAME_SIZE)];
        }
        return AMR_FRAME_SIZE;
    }

    @Implementation
    protected void close() throws IOException {
        source.close();
    }
}

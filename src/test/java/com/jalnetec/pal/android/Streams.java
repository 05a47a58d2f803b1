/*
 * Test helpers that drain an InputStream into one array in 64-byte chunks and encode text as
 * UTF-8.
 */
package com.jalnetec.pal.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Byte helpers shared by the tests.
 */
final class Streams {
    private Streams() {
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64];
        // Stops at -1 (end of stream) and also at any read that returns 0 bytes.
        for (int read; (read = in.read(buffer, 0, buffer.length)) > 0;) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}

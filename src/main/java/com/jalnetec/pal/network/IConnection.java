/*
 * Abstracts a connection as a pair of input and output streams plus close, which SocketConnection
 * implements over a plain socket.
 */
package com.jalnetec.pal.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open connection's two streams.
 */
public interface IConnection {
    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    void close() throws IOException;
}

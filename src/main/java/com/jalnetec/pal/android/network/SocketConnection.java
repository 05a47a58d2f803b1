package com.jalnetec.pal.android.network;

import android.content.Context;

import com.jalnetec.pal.network.IConnection;
import com.jalnetec.pal.network.IConnectionConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP socket to the config's host and port. The idle_timeout property (milliseconds) is the
 * connect and read timeout, as in HttpConnection.
 */
public class SocketConnection implements IConnection {
    private Socket socket;

    public SocketConnection(IConnectionConfig connectionConfig, Context ctx) throws IOException {
        int idleTimeout = 0;
        String prop = connectionConfig.getProperty("idle_timeout");
        if (prop != null && prop.length() != 0) {
            idleTimeout = Math.max(Integer.parseInt(prop), 0);
        }
        socket = createSocket();
        socket.connect(new InetSocketAddress(connectionConfig.getHostName(),
                connectionConfig.getHostPort()), idleTimeout);
        socket.setSoTimeout(idleTimeout);
    }

    /**
     * An unconnected socket; the constructor connects it.
     */
    protected Socket createSocket() throws IOException {
        return new Socket();
    }

    public InputStream openInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream openOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void close() throws IOException {
        socket.close();
    }
}

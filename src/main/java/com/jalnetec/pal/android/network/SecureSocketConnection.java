/*
 * Swaps the plain socket of SocketConnection for a TLS socket, so connecting, timeouts and streams
 * all come from the superclass.
 */
package com.jalnetec.pal.android.network;

import android.content.Context;

import com.jalnetec.pal.network.IConnectionConfig;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * A SocketConnection over TLS; the server's certificate is checked by HappyTrustManager.
 */
public class SecureSocketConnection extends SocketConnection {

    public SecureSocketConnection(IConnectionConfig connectionConfig, Context ctx) throws IOException {
        super(connectionConfig, ctx);
    }

    /**
     * Runs inside the superclass constructor, before any field of this class is set, so it may use
     * only its own locals.
     */
    @Override
    protected Socket createSocket() throws IOException {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered; the null random
            // source picks the default.
            sslContext.init(null, new TrustManager[] { new HappyTrustManager() }, null);
            return sslContext.getSocketFactory().createSocket();
        } catch (GeneralSecurityException e) {
            // Wrapping keeps the IOException-only signature that the superclass constructor
            // declares.
            throw new IOException(e);
        }
    }
}

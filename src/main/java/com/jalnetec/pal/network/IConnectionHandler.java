/*
 * Turns an app's connection config into an open plain or HTTP connection; destroy ends the
 * handler's use.
 */
package com.jalnetec.pal.network;

import java.io.IOException;

/**
 * Opens connections as a config describes them.
 */
public interface IConnectionHandler {
    IConnection openConnection(IConnectionConfig connectionConfig) throws SecurityException, IOException;

    IHttpConnection openHttpConnection(IConnectionConfig connectionConfig) throws SecurityException, IOException;

    void destroy();
}

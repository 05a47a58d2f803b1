package com.jalnetec.pal.network;

/**
 * An HTTP connection: its response headers and the network it went out on.
 */
public interface IHttpConnection extends IConnection {
    String getHeaderField(String key);

    String getNetworkType();
}

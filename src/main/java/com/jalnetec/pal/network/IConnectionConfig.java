package com.jalnetec.pal.network;

/**
 * Where and how to connect; handed in by the app.
 */
public interface IConnectionConfig {
    String getHostName();

    int getHostPort();

    String getProperty(String name);

    Object getObjectProperty(String name);

    String getClientGuid();
}

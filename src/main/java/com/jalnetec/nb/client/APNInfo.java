/*
 * Immutable holder of one access point's name, login, proxy host and port, all kept as strings
 * exactly as passed in, with no checking or parsing.
 */
package com.jalnetec.nb.client;

/**
 * An access point that ConnectionHandler makes the device's preferred APN.
 */
public class APNInfo {
    private String apn;
    private String username;
    private String password;
    private String ipProxy;
    /**
     * The port is a string, not a number; a caller that needs it as a number has to parse it and
     * handle a bad value.
     */
    private String portNumber;

    public APNInfo(String apn, String username, String password, String ipProxy, String portNumber) {
        this.apn = apn;
        this.username = username;
        this.password = password;
        this.ipProxy = ipProxy;
        this.portNumber = portNumber;
    }

    public String getApn() {
        return apn;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getIpProxy() {
        return ipProxy;
    }

    public String getPortNumber() {
        return portNumber;
    }
}

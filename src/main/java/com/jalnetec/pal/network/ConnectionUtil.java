package com.jalnetec.pal.network;

/**
 * Builds connection URLs from a config's host name and port.
 */
public final class ConnectionUtil {
    private static final String SCHEME_SEPARATOR = "://";

    private ConnectionUtil() {
    }

    /**
     * The host without prefix when it starts with it, the host as it is when it names no scheme,
     * and null when it names another scheme.
     */
    public static String fixHostName(String prefix, String host) {
        if (host.startsWith(prefix)) {
            return host.substring(prefix.length());
        }
        if (host.indexOf(SCHEME_SEPARATOR) < 0) {
            return host;
        }
        return null;
    }

    /**
     * prefix, the host part of rest, ":port" when port is positive, then the path of rest: e.g.
     * ("http://", "a.b/x", 8080) gives "http://a.b:8080/x".
     */
    public static String appendHostPort(String prefix, String rest, int port) {
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash);
        return prefix + host + (port > 0 ? ":" + port : "") + path;
    }
}

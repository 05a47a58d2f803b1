package com.jalnetec.pal.android.network;

import android.content.Context;

import com.jalnetec.debug.Debug;
import com.jalnetec.pal.network.ConnectionUtil;
import com.jalnetec.pal.network.HttpResponseException;
import com.jalnetec.pal.network.IConnectionConfig;
import com.jalnetec.pal.network.IHttpConnection;
import com.jalnetec.pal.network.NBUnknownHostException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class HttpConnection implements IHttpConnection {

    private HttpURLConnection connection;
    private InputStream in;
    private OutputStream out;
    private Context context;
    private String networkType;

    public HttpConnection(IConnectionConfig connectionConfig, Context ctx) throws IOException, SecurityException {
        context = ctx;
        String prefix = "http://";
        String restOfUrl = ConnectionUtil.fixHostName(prefix, connectionConfig.getHostName());
        if (restOfUrl == null) {
            prefix = "https://"; // fall back to https://
            restOfUrl = ConnectionUtil.fixHostName(prefix, connectionConfig.getHostName());

            // can not really recover
            if (restOfUrl == null) {
                throw new IllegalArgumentException("Open Http Connection with " + connectionConfig.getHostName());
            }
        }

        String sUrl = ConnectionUtil.appendHostPort(prefix, restOfUrl, connectionConfig.getHostPort());
        URL url = new URL(sUrl);
        connection = (HttpURLConnection) url.openConnection();

        initConnection(connection, connectionConfig);
        // The label is captured once, at construction. getInstance here may create the shared
        // connectivity manager and register its receiver with ctx.
        networkType = AndroidConnectivityManager.getInstance(ctx).getNetworkType();
    }

    @SuppressWarnings("deprecation")
	protected void initConnection(HttpURLConnection conn, IConnectionConfig config) throws IOException, SecurityException {

        log("Initializing connection: " + conn.getURL());

        String prop = config.getProperty("request.type");
        if (prop == null || prop.length() == 0) {
            prop = "GET";
        }
        log("requestMethod: " + prop);

        if ("POST".equalsIgnoreCase(prop)) {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
        } else if ("GET".equalsIgnoreCase(prop)) {
            conn.setRequestMethod("GET");
        } else {
            throw new IllegalArgumentException("Request type is unsupported: " + prop);
        }

        conn.setDoInput(true);

        prop = config.getProperty("replies_count");
        if (prop != null && prop.length() != 0) {
            log("Replies: " + prop);
            conn.setRequestProperty("Replies", prop);
        }

        log("Accept: */*");
        conn.setRequestProperty("Accept", "*/*");

        prop = config.getProperty("if-none-match");
        // Unlike the other properties, this header is sent whenever the property exists, even when
        // it is empty.
        if (prop != null) {
            // conditional request with the cached ETag
            log("If-None-Match: " + prop);
            conn.setRequestProperty("If-None-Match", prop);
        }

        prop = config.getClientGuid();
        if (prop != null) {
            log("X-NAVBUILDER-CLIENTID: " + prop);
            conn.setRequestProperty("X-NAVBUILDER-CLIENTID", prop);
        }

        prop = config.getProperty("content_type");
        if (prop != null && prop.length() != 0) {
            log("Content-Type: " + prop);
            conn.setRequestProperty("Content-Type", prop);
        }

        prop = config.getProperty("x-up-calling-line-id");
        if (prop != null && prop.length() != 0) {
            log("x-up-calling-line-id: " + prop);
            conn.setRequestProperty("x-up-calling-line-id", prop);
        }

        // The value is in milliseconds and is used for both the connect and read timeouts; zero or
        // negative leaves the defaults, and a non-numeric value throws NumberFormatException.
        prop = config.getProperty("idle_timeout");
        if (prop != null && prop.length() != 0) {
            int idleTimeout = Integer.parseInt(prop);
            if (idleTimeout > 0) {
                log("ConnectTimeout: " + idleTimeout);
                log("ReadTimeout: " + idleTimeout);
                conn.setConnectTimeout(idleTimeout);
                conn.setReadTimeout(idleTimeout);
            }
        }

        log("Connection initialized!");
    }

    public InputStream openInputStream() throws IOException {
        if (in == null) {
            // getResponseCode sends the request if it has not gone yet, and UnknownHostException
            // is rethrown as NBUnknownHostException with the same message. Any status other than
            // 200, including 304 for a matched If-None-Match, throws HttpResponseException
            // carrying the code.
            int response = HttpURLConnection.HTTP_OK;
            try {
                response = connection.getResponseCode();
            } catch (UnknownHostException uhe) {
                throw new NBUnknownHostException(uhe.getMessage());
            }
            log("Response Code: " + response);
            if (response != HttpURLConnection.HTTP_OK) {
                throw new HttpResponseException(connection.getResponseMessage(),
                                                null,
                                                response);
            }

            log("Opening input stream");
            in = connection.getInputStream();
            log("Input stream opened");
        }
        return in;
    }

    public OutputStream openOutputStream() throws IOException {
        // The body stream must be taken before openInputStream, since reading the response
        // completes the request and HttpURLConnection then refuses to give an output stream.
        if (out == null) {
            log("Opening output stream");
            out = connection.getOutputStream();
            log("Output stream opened");
        }
        return out;
    }

    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
        if (out != null) {
            out.close();
        }
        // The cached stream fields are not reset, so open calls after close return the already
        // closed streams.
        connection.disconnect();
    }

    /**
     * @return the network type that was active when the connection was opened
     */
    public String getNetworkType() {
        return networkType;
    }

    /**
     * @see IHttpConnection#getHeaderField
     */
    public String getHeaderField(String key) {
        return connection.getHeaderField(key);
    }

    private static void log(String msg) {
        Debug.log(msg, 1125899906842624L, (byte)8);
    }
}

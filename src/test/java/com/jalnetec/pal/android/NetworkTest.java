/*
 * Checks PALImpl's network services under Robolectric against servers on the loopback address.
 * setUp starts a local HttpServer whose /echo context stores selected request headers and the
 * method in `received`. It echoes the request body, or answers "hello" when the body is empty, and
 * returns 404 for paths ending in "missing". Tests drive network state through the shadow
 * ConnectivityManager and hand the connection handler a Config carrying host, port and named
 * properties. Raw socket round trips use echoOnce on the server side and exchange on the client
 * side. tearDown stops the server and destroys `pal` only when a test left one behind.
 */
package com.jalnetec.pal.android;

import static com.jalnetec.pal.android.Streams.readAll;
import static com.jalnetec.pal.android.Streams.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.jalnetec.nb.client.APNInfo;
import com.jalnetec.pal.android.impl.PALImpl;
import com.jalnetec.pal.android.network.ConnectionHandler;
import com.jalnetec.pal.network.ConnectivityListener;
import com.jalnetec.pal.network.HttpResponseException;
import com.jalnetec.pal.network.IConnection;
import com.jalnetec.pal.network.IConnectionConfig;
import com.jalnetec.pal.network.IHttpConnection;
import com.jalnetec.pal.network.NetworkConnectivityManager;
import com.jalnetec.pal.network.NetworkStatus;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import host.TelephonyCarriersProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Connectivity, HTTP, sockets and APN switching, against servers on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private Context context;
    /**
     * Shadow of the context's ConnectivityManager; tests change networks here even after PALImpl
     * exists, and the manager's answers follow those changes.
     */
    private ShadowConnectivityManager connectivity;
    /**
     * Stays null until a test builds one. A test that destroys it itself sets it back to null,
     * because a second destroy throws a NullPointerException (see PALImplTest).
     */
    private PALImpl pal;
    private HttpServer http;
    /**
     * Holds what the last request to /echo carried; each request overwrites the entries, and a
     * header that was not sent is stored as null.
     */
    private final Map<String, String> received = new HashMap<>();

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Port 0 lets the system choose a free port, so tests read it back with
        // http.getAddress().getPort() instead of assuming one.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/echo", exchange -> {
            Headers headers = exchange.getRequestHeaders();
            // Only these five request headers are recorded; the assertions rely on their exact
            // spelling as the server sees them.
            for (String name : new String[] { "Accept", "Content-Type", "If-None-Match", "X-NAVBUILDER-CLIENTID", "Replies" }) {
                received.put(name, headers.getFirst(name));
            }
            received.put("method", exchange.getRequestMethod());
            byte[] body = readAll(exchange.getRequestBody());
            // A GET sends no body and so gets "hello", while a POST gets its own bytes back, which
            // is how the tests tell the two paths apart.
            byte[] answer = body.length == 0 ? bytes("hello") : body;
            exchange.getResponseHeaders().add("X-Answer", "echo");
            // Any path ending in "missing" (for example /echo/missing) gets status 404 but still
            // carries the body, so the client must judge by the status code.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("missing") ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        http.start();
    }

    @After
    public void tearDown() {
        http.stop(0);
        if (pal != null) {
            pal.destroy();
        }
    }

    @Test
    public void reportsNetworkStatusAndType() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTING);
        mobile.setRoaming(true);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        connectivity.setActiveNetworkInfo(wifi);
        pal = new PALImpl(context);
        NetworkConnectivityManager manager = pal.getConnectivityManager();

        // The test expects byte 0 to select the wifi entry, 1 the mobile entry, and 2 to have no
        // status at all.
        NetworkStatus wifiStatus = manager.getNetworkStatus((byte) 0);
        assertEquals(0, wifiStatus.getType());
        assertTrue(wifiStatus.isAvailable() && wifiStatus.isConnected() && wifiStatus.isActive());
        assertFalse(wifiStatus.isConnecting() || wifiStatus.isRoaming());
        NetworkStatus mobileStatus = manager.getNetworkStatus((byte) 1);
        assertTrue(mobileStatus.isAvailable() && mobileStatus.isConnecting() && mobileStatus.isRoaming());
        assertFalse(mobileStatus.isConnected() || mobileStatus.isActive());
        assertNull(manager.getNetworkStatus((byte) 2));

        // The type string follows the current active network: wifi gives "wifi", mobile LTE gives
        // "lte", UMTS gives "umts", NR falls back to "mobile", and no active network gives
        // "nonetwork".
        assertEquals("wifi", manager.getNetworkType());
        connectivity.setActiveNetworkInfo(mobile);
        assertEquals("lte", manager.getNetworkType());
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true, NetworkInfo.State.CONNECTED));
        assertEquals("umts", manager.getNetworkType());
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, true, NetworkInfo.State.CONNECTED));
        assertEquals("mobile", manager.getNetworkType());
        connectivity.setActiveNetworkInfo(null);
        assertEquals("nonetwork", manager.getNetworkType());
    }

    @Test
    public void tellsTheListenerOfConnectivityChanges() {
        // Starting disconnected means the broadcast sent after connecting is the first one that
        // sees a connection.
        setNetworks(false);
        pal = new PALImpl(context);
        final List<String> events = new ArrayList<>();
        pal.getConnectivityManager().setConnectivityListener(new ConnectivityListener() {
            public void onNetworkConnectionStarted() {
                events.add("started");
            }

            public void onConnectivityChanged() {
                events.add("changed");
            }
        });
        // The listener is set first and the network state changes only afterwards, so the
        // broadcast is the event being observed.
        setNetworks(true);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so it must run before the events list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("started", "changed"), events);

        // A second broadcast while the networks stay connected yields only "changed"; "started" is
        // expected just once, on the move from disconnected to connected.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("started", "changed", "changed"), events);
    }

    @Test
    public void measuresWifiSignalLevel() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // With an RSSI of -50 the manager is expected to report level 4, and -1 once wifi is
        // disabled.
        shadowOf(info).setRssi(-50);
        shadowOf(wifiManager).setConnectionInfo(info);
        pal = new PALImpl(context);
        assertEquals(4, pal.getConnectivityManager().getWifiSignalLevel());
        wifiManager.setWifiEnabled(false);
        assertEquals(-1, pal.getConnectivityManager().getWifiSignalLevel());
    }

    @Test
    public void getsAndPostsOverHttp() throws IOException {
        pal = new PALImpl(context);
        Config config = new Config("http://127.0.0.1/echo", http.getAddress().getPort());
        // Properties become request headers: "if-none-match" is sent as If-None-Match,
        // "replies_count" as Replies, and the client GUID as X-NAVBUILDER-CLIENTID.
        config.properties.put("if-none-match", "\"v1\"");
        config.properties.put("replies_count", "2");
        config.properties.put("idle_timeout", "5000");
        IHttpConnection get = pal.getConnectionHandler().openHttpConnection(config);
        assertArrayEquals(bytes("hello"), readAll(get.openInputStream()));
        assertEquals("echo", get.getHeaderField("X-Answer"));
        // The connection reports the same network type string as the connectivity manager.
        assertEquals(pal.getConnectivityManager().getNetworkType(), get.getNetworkType());
        get.close();
        // These checks run after the response has been read, so the handler has already filled
        // `received`.
        assertEquals("GET", received.get("method"));
        assertEquals("*/*", received.get("Accept"));
        assertEquals("\"v1\"", received.get("If-None-Match"));
        assertEquals("client-guid", received.get("X-NAVBUILDER-CLIENTID"));
        assertEquals("2", received.get("Replies"));

        // A host with no scheme is also accepted and treated as HTTP.
        Config post = new Config("127.0.0.1/echo", http.getAddress().getPort());
        // "post" in lower case selects POST, and "content_type" is sent as Content-Type.
        post.properties.put("request.type", "post");
        post.properties.put("content_type", "application/octet-stream");
        IHttpConnection connection = pal.getConnectionHandler().openHttpConnection(post);
        // The body is written before openInputStream, which sends the request and returns the
        // echoed bytes.
        connection.openOutputStream().write(bytes("posted body"));
        assertArrayEquals(bytes("posted body"), readAll(connection.openInputStream()));
        connection.close();
        assertEquals("POST", received.get("method"));
        assertEquals("application/octet-stream", received.get("Content-Type"));
    }

    @Test
    public void refusesWhatHttpCannotServe() throws IOException {
        pal = new PALImpl(context);
        int port = http.getAddress().getPort();
        IHttpConnection missing = pal.getConnectionHandler().openHttpConnection(new Config("127.0.0.1/echo/missing", port));
        // A 404 does not fail when the connection is opened; it surfaces as HttpResponseException
        // carrying the code when the response is read.
        HttpResponseException notFound = assertThrows(HttpResponseException.class, missing::openInputStream);
        assertEquals(404, notFound.getResponseCode());

        Config put = new Config("127.0.0.1/echo", port);
        put.properties.put("request.type", "PUT");
        // Unsupported methods such as PUT, and non-HTTP schemes such as ftp, are rejected at open
        // time with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> pal.getConnectionHandler().openHttpConnection(put));
        assertThrows(IllegalArgumentException.class,
                () -> pal.getConnectionHandler().openHttpConnection(new Config("ftp://127.0.0.1/echo", port)));
        Config https = new Config("https://127.0.0.1/echo", port);
        https.properties.put("idle_timeout", "1000");
        IHttpConnection secure = pal.getConnectionHandler().openHttpConnection(https);
        // An https connection to this plain HTTP server opens, then fails with an IOException once
        // it is read.
        assertThrows(IOException.class, secure::openInputStream);

        // With every network disconnected, even the loopback address fails with
        // UnknownHostException, so the failure comes from the network state and not from the
        // address.
        setNetworks(false);
        assertThrows(UnknownHostException.class,
                () -> pal.getConnectionHandler().openHttpConnection(new Config("127.0.0.1/echo", port)));
    }

    @Test
    public void opensPlainSocketsAndHttpByHandler() throws Exception {
        pal = new PALImpl(context);
        // The server listens on loopback with a backlog of one, because only one client connects.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            // The echo thread is started before connecting so that accept is already waiting.
            Thread echo = echoOnce(server);
            // A Config whose host has no path gives a plain socket connection, not an HTTP one.
            IConnection connection = pal.getConnectionHandler().openConnection(new Config("127.0.0.1", server.getLocalPort()));
            assertArrayEquals(bytes("ping"), exchange(connection, bytes("ping")));
            connection.close();
            // The join is bounded so that a stuck echo thread cannot hang the test.
            echo.join(5000);
        }

        // A ConnectionHandler built with true returns an IHttpConnection from openConnection, so
        // the same host string goes to the HTTP server instead of a raw socket.
        IConnection viaHttp = new ConnectionHandler(context, true)
                .openConnection(new Config("127.0.0.1/echo", http.getAddress().getPort()));
        assertTrue(viaHttp instanceof IHttpConnection);
        assertArrayEquals(bytes("hello"), readAll(viaHttp.openInputStream()));
        viaHttp.close();
    }

    @Test
    public void opensTlsSocketsToTrustedServersOnly() throws Exception {
        pal = new PALImpl(context);
        File dir = Files.createTempDirectory("tls").toFile();
        File keystore = new File(dir, "server.p12");
        // Runs the JDK's keytool to create a self-signed RSA certificate for CN=localhost in a
        // PKCS12 keystore; the test needs an exit code of 0 before it goes on.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        // The server context gets key managers only; passing null trust managers and a null random
        // source leaves those to the defaults.
        serverContext.init(keyManagers.getKeyManagers(), null, null);

        // Port 0 is only a placeholder; config.port is set once the TLS server socket is bound.
        Config config = new Config("127.0.0.1", 0);
        // TLSMODE "1" makes openConnection use TLS; idle_timeout is passed through as a property.
        config.properties.put("TLSMODE", "1");
        config.properties.put("idle_timeout", "5000");
        // A backlog of 2 because two clients connect in turn: the rejected one and then the
        // accepted one.
        try (ServerSocket server = serverContext.getServerSocketFactory().createServerSocket(0, 2,
                java.net.InetAddress.getLoopbackAddress())) {
            config.port = server.getLocalPort();

            Thread refused = echoOnce(server);
            IConnection untrusted = pal.getConnectionHandler().openConnection(config);
            // With no trust store configured, the client rejects the self-signed certificate, so
            // the round trip throws an IOException; the server's failed handshake is swallowed by
            // echoOnce.
            assertThrows(IOException.class, () -> exchange(untrusted, bytes("no")));
            untrusted.close();
            refused.join(5000);

            // These properties point the default trust store at the generated keystore, so the
            // next connection accepts the server's certificate.
            System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            try {
                Thread echo = echoOnce(server);
                IConnection trusted = pal.getConnectionHandler().openConnection(config);
                assertArrayEquals(bytes("secret"), exchange(trusted, bytes("secret")));
                trusted.close();
                echo.join(5000);
            } finally {
                System.clearProperty("javax.net.ssl.trustStore");
                System.clearProperty("javax.net.ssl.trustStorePassword");
                System.clearProperty("javax.net.ssl.trustStoreType");
            }
        }
    }

    @Test
    public void makesTheConfiguredApnPreferredUntilDestroy() throws IOException {
        Robolectric.setupContentProvider(TelephonyCarriersProvider.class, "telephony");
        ContentResolver resolver = context.getContentResolver();
        // Seeds an "internet" APN and marks it preferred, so the test can check that destroy
        // restores it.
        ContentValues previous = new ContentValues();
        previous.put("apn", "internet");
        long previousId = Long.parseLong(resolver.insert(TelephonyCarriersProvider.CARRIERS, previous).getLastPathSegment());
        ContentValues preferred = new ContentValues();
        preferred.put("apn_id", previousId);
        resolver.update(Uri.parse("content://telephony/carriers/preferapn"), preferred, null, null);

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator "31026" is expected to split into mcc "310" and mnc "26", and the new APN's
        // name is built from the SIM operator name "Example" plus "_GPS".
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(1234, 56789);
        shadowOf(telephonyManager).setCellLocation(cell);
        shadowOf(telephonyManager).setNetworkOperator("31026");
        shadowOf(telephonyManager).setSimOperatorName("Example");
        pal = new PALImpl(context);

        Config config = new Config("127.0.0.1/echo", http.getAddress().getPort());
        // The APNInfo array travels as an object property; its fields end up in the apn, user,
        // password, proxy and port columns checked below.
        config.properties.put("default_apn", new APNInfo[] { new APNInfo("gps.example", "user", "pass", "proxy.example", "8080") });
        pal.getConnectionHandler().openHttpConnection(config).close();
        // Opening a second connection with the same config must not insert a second row; the query
        // below expects exactly one.
        pal.getConnectionHandler().openHttpConnection(config).close();

        long apnId;
        try (Cursor rows = resolver.query(TelephonyCarriersProvider.CARRIERS, null, "apn = ?", new String[] { "gps.example" }, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            apnId = rows.getLong(rows.getColumnIndex("_id"));
            String[] expected = { "Example_GPS", "310", "26", "31026", "user", "pass", "proxy.example", "8080" };
            String[] columns = { "name", "mcc", "mnc", "numeric", "user", "password", "proxy", "port" };
            for (int i = 0; i < columns.length; i++) {
                assertEquals(expected[i], rows.getString(rows.getColumnIndex(columns[i])));
            }
        }
        // Once a connection has been opened, the inserted APN is the preferred one.
        assertEquals(apnId, preferredApn(resolver));

        // destroy removes the inserted APN, leaving the one seeded row, and points the preference
        // back at it. `pal` is nulled so tearDown does not destroy it again.
        pal.destroy();
        pal = null;
        try (Cursor rows = resolver.query(TelephonyCarriersProvider.CARRIERS, null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
        assertEquals(previousId, preferredApn(resolver));
    }

    private static long preferredApn(ContentResolver resolver) {
        try (Cursor row = resolver.query(Uri.parse("content://telephony/carriers/preferapn"), null, null, null, null)) {
            // The assertion fails the test when the provider has no preferred row.
            assertTrue(row.moveToFirst());
            return row.getLong(row.getColumnIndex("_id"));
        }
    }

    /**
     * Sets wifi and mobile to the same state. The active network is wifi when connected and null
     * otherwise, which the manager reports as "nonetwork".
     */
    private void setNetworks(boolean connected) {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_MOBILE, 0, true, state));
        connectivity.setActiveNetworkInfo(connected ? wifi : null);
    }

    /**
     * Accepts one connection and echoes what it reads until the peer closes or fails.
     */
    private static Thread echoOnce(ServerSocket server) {
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                // The read timeout ends the thread with an exception if the peer goes quiet, so
                // the join calls in the tests finish.
                socket.setSoTimeout(5000);
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                byte[] buffer = new byte[64];
                // Each chunk of up to 64 bytes is written back and flushed at once, so the client
                // never waits on buffered data.
                for (int read; (read = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, read);
                    out.flush();
                }
            } catch (IOException expected) {
                // An untrusted client ends the handshake.
            }
        });
        thread.start();
        return thread;
    }

    private static byte[] exchange(IConnection connection, byte[] message) throws IOException {
        connection.openOutputStream().write(message);
        // The write is flushed before reading, so the request reaches the peer before the code
        // waits for its echo.
        connection.openOutputStream().flush();
        byte[] answer = new byte[message.length];
        int done = 0;
        // A single read may return part of the echo (for example 4 then 2 bytes of "secret"), so
        // reads repeat until the buffer is full.
        while (done < answer.length) {
            int read = connection.openInputStream().read(answer, done, answer.length - done);
            // End of stream before the whole echo arrives is turned into an IOException, which is
            // the failure the TLS test expects when the handshake is rejected.
            if (read < 0) {
                throw new IOException("closed");
            }
            done += read;
        }
        return answer;
    }

    /**
     * The app's connection config.
     */
    private static class Config implements IConnectionConfig {
        final Map<String, Object> properties = new HashMap<>();
        final String host;
        int port;

        Config(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getHostName() {
            return host;
        }

        public int getHostPort() {
            return port;
        }

        public String getProperty(String name) {
            return (String) properties.get(name);
        }

        public Object getObjectProperty(String name) {
            return properties.get(name);
        }

        /**
         * A fixed GUID; /echo sees it in the X-NAVBUILDER-CLIENTID header.
         */
        public String getClientGuid() {
            return "client-guid";
        }
    }
}

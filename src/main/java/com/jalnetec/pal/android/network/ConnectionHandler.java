/*
 * Opens network connections and, before each open, may point the device's preferred APN at one
 * given in the config. setDefaultAPN remembers the preferred APN row that was in place first,
 * finds a matching row in the carriers table or inserts one, and makes that row preferred; destroy
 * deletes that row and restores the earlier preference. openConnection chooses HTTP, a TLS socket
 * or a plain socket, while openHttpConnection first requires some network to be connected. APN row
 * ids use -1 to mean none or unknown.
 */
package com.jalnetec.pal.android.network;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jalnetec.debug.Debug;
import com.jalnetec.nb.client.APNInfo;
import com.jalnetec.pal.android.telephony.AndroidTelephonyStatusMonitor;
import com.jalnetec.pal.network.IConnection;
import com.jalnetec.pal.network.IConnectionConfig;
import com.jalnetec.pal.network.IConnectionHandler;
import com.jalnetec.pal.network.IHttpConnection;
import com.jalnetec.pal.telephony.GSMNetwork;

import java.io.IOException;
import java.net.UnknownHostException;

public class ConnectionHandler implements IConnectionHandler {
    /**
     * Set only at construction; the one-argument constructor leaves it false, so openConnection
     * returns socket connections.
     */
    private boolean http = false;
    private Context context;

    public ConnectionHandler(Context ctx, boolean http) {
        this.http = http;
        this.context = ctx;
    }

    public ConnectionHandler(Context ctx) {
        this.context = ctx;
    }

    /**
     * The http flag selects HttpConnection. Otherwise a non-empty TLSMODE property selects a
     * secure socket.
     */
    public IConnection openConnection(IConnectionConfig connectionConfig) throws SecurityException, IOException {
        setDefaultAPN((APNInfo[])connectionConfig.getObjectProperty("default_apn"));
        if (http)
            return new HttpConnection(connectionConfig, context);
        else {
            String tlsm = connectionConfig.getProperty("TLSMODE");
            if(tlsm != null && !"".equals(tlsm))
                return new SecureSocketConnection(connectionConfig, context);
            else
                return new SocketConnection(connectionConfig, context);
        }
    }

    public IHttpConnection openHttpConnection(IConnectionConfig connectionConfig) throws SecurityException, IOException {
        setDefaultAPN((APNInfo[])connectionConfig.getObjectProperty("default_apn"));
        boolean available = false;
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] allNetworkInfo = cm.getAllNetworkInfo();
        // The check passes if any reported network is connected, for example Wi-Fi disconnected
        // with mobile connected. A null array or no connected network throws UnknownHostException
        // before any connection object exists.
        if (allNetworkInfo != null) {
            for (NetworkInfo networkInfo : allNetworkInfo) {
                available = available || networkInfo.isConnected();
            }
        }
        if (!available) {
            throw new UnknownHostException("No network available");
        }
        return new HttpConnection(connectionConfig, context);
    }

    /**
     * Provider URIs for the table of all APN rows and for the single preferred-APN row.
     */
    final private Uri APN_TABLE_URI = Uri.parse("content://telephony/carriers");
    final private Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    /**
     * defaultAPNId is the row this handler last tried to make preferred, and previousAPNId is the
     * row preferred before the latest actual switch; destroy restores previousAPNId.
     */
    private APNInfo defaultAPN;
    private int defaultAPNId = -1;
    private int previousAPNId = -1;

    /**
     * Does nothing for -1 or when the row is already preferred. Otherwise it saves the current
     * preference in previousAPNId and writes apn_id to the preferred-APN URI, logging rather than
     * throwing if the update fails.
     */
    private void switchAPN(int apnId) {
        if (apnId == -1) {
            return;
        }
        int currentAPNId = getDefaultAPN();
        if (currentAPNId != apnId) {
            previousAPNId = currentAPNId;
            ContentValues cv = new ContentValues();
            cv.put("apn_id", Integer.valueOf(apnId));
            ContentResolver resolver = context.getContentResolver();
            try {
                resolver.update(PREFERRED_APN_URI, cv, null, null);
            } catch (Exception e) {
                Debug.log(e, 1125899906842624L);
            }
        }
    }

    /**
     * Returns the id of an existing matching row. If there is none and the telephony monitor
     * reports type 1, it inserts a row named after the SIM operator, with mcc and mnc taken from
     * the current cell and numeric as their concatenation, so MCC 310 and MNC 260 give "310260".
     * It returns -1 if there is no cell info or the type is not 1.
     */
    private int createAPN(APNInfo apnInfo) {
        int id = findAPN(apnInfo);
        // a new APN entry is only created on GSM networks
        if (id == -1 && AndroidTelephonyStatusMonitor.getInstance(context).GetNetworkType() == 1) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues cv = new ContentValues();
            TelephonyManager telManager = (TelephonyManager) context.
                    getSystemService(Context.TELEPHONY_SERVICE);
            GSMNetwork gsmNetwork = AndroidTelephonyStatusMonitor.getInstance(context).getGSMCellTowerInformation();
            if (gsmNetwork == null) {
                return -1;
            }
            String mcc = String.valueOf(gsmNetwork.getMCC());
            String mnc = String.valueOf(gsmNetwork.getMNC());
            cv.put("name", telManager.getSimOperatorName() + "_" + "GPS");
            cv.put("apn", apnInfo.getApn());
            cv.put("mcc", mcc);
            cv.put("mnc", mnc);
            cv.put("numeric", mcc + mnc);
            cv.put("user", apnInfo.getUsername());
            cv.put("password", apnInfo.getPassword());
            cv.put("proxy", apnInfo.getIpProxy());
            cv.put("port", apnInfo.getPortNumber());

            Uri newRow;
            Cursor cursor = null;
            try {
                // The new row's _id is read back by querying the Uri returned by insert; any
                // exception is logged and leaves id at -1.
                newRow = resolver.insert(APN_TABLE_URI, cv);
                if (newRow != null) {
                    cursor = resolver.query(newRow, null, null, null, null);
                    if (cursor != null) {
                        int idx = cursor.getColumnIndex("_id");
                        cursor.moveToFirst();
                        id = cursor.getShort(idx);
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                Debug.log(e, 1125899906842624L);
            }
        }
        return id;
    }

    /**
     * Scans rows for an apn column equal to the requested APN, then checks user, password, port
     * and proxy; the first full match wins. An empty table makes the first read throw
     * CursorIndexOutOfBoundsException, which is logged and gives -1.
     */
    private int findAPN(APNInfo apnInfo) {
        int id = -1;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(APN_TABLE_URI, null, null, null, null);
        if (cursor == null) {
            return id;
        }
        try {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex("apn");
            String apn = apnInfo.getApn();
            do {
                String current = cursor.getString(idx);
                if (apn.equals(current)) {
                    // check detail about username/password/port/proxy
                    if (detailEquals(cursor, apnInfo, cursor.getPosition())) {
                        idx = cursor.getColumnIndex("_id");
                        id = cursor.getShort(idx);
                        break;
                    }
                }
            } while (cursor.moveToNext());
        } catch (CursorIndexOutOfBoundsException ce) {
            Debug.log(ce, 1125899906842624L);
        }
        cursor.close();
        return id;
    }

    /**
     * For each of user, password, port and proxy, a null expected value matches a null or empty
     * column, and any other value must be exactly equal. So an expected null matches "", but an
     * expected "" does not match a null column.
     */
    private boolean detailEquals(Cursor cursor, APNInfo apnInfo, int position) {
        cursor.moveToPosition(position);
        String target = apnInfo.getUsername();
        int idx = cursor.getColumnIndex("user");
        String current = cursor.getString(idx);
        if (target == null) {
            if (current != null && current.length() != 0)
                return false;
        } else if (!target.equals(current)) {
            return false;
        }

        target = apnInfo.getPassword();
        idx = cursor.getColumnIndex("password");
        current = cursor.getString(idx);
        if (target == null) {
            if (current != null && current.length() != 0)
                return false;
        } else if (!target.equals(current)) {
            return false;
        }

        target = apnInfo.getPortNumber();
        idx = cursor.getColumnIndex("port");
        current = cursor.getString(idx);
        if (target == null) {
            if (current != null && current.length() != 0)
                return false;
        } else if (!target.equals(current)) {
            return false;
        }

        target = apnInfo.getIpProxy();
        idx = cursor.getColumnIndex("proxy");
        current = cursor.getString(idx);
        if (target == null) {
            if (current != null && current.length() != 0)
                return false;
        } else if (!target.equals(current)) {
            return false;
        }
        return true;
    }

    /**
     * Reads the _id of the preferred row; it gives -1 when the provider returns no cursor or when
     * there is no preferred row to read.
     */
    private int getDefaultAPN() {
        short apn = -1;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(PREFERRED_APN_URI, null, null, null, null);

        if (cursor == null) {
            return apn;
        }
        cursor.moveToFirst();
        try {
            int idx = cursor.getColumnIndex("_id");
            apn = cursor.getShort(idx);
        } catch (CursorIndexOutOfBoundsException ce) {
            Debug.log(ce, 1125899906842624L);
        }
        cursor.close();
        return apn;
    }

    /**
     * Ignores a null array or a null first element, and only the first element is used. If
     * createAPN returns -1, switchAPN leaves the preference unchanged.
     */
    private void setDefaultAPN(APNInfo[] apnInfo) {
        if (apnInfo == null || apnInfo[0] == null)
            return;
        // Seeded only once, on the first APN request, so destroy has the original preference to
        // restore.
        if (previousAPNId == -1 && defaultAPNId == -1) {
            previousAPNId = getDefaultAPN();
            defaultAPNId = previousAPNId;
        }
        defaultAPN = apnInfo[0];
        // create parameterized APN first
        defaultAPNId = createAPN(defaultAPN);
        Log.i("ConnectionHandler.java", "defaultAPN is "
                + defaultAPN.getApn());
        switchAPN(defaultAPNId);
    }

    private void deleteAPN(int id) {
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(APN_TABLE_URI, "_id = " + id, null);
    }

    public void destroy() {
        // Acts only when both ids are known. It deletes defaultAPNId when it differs from
        // previousAPNId, whether that row was inserted by createAPN or found by findAPN, and then
        // makes previousAPNId preferred again.
        if (previousAPNId != -1 && defaultAPNId != -1) {
            if (previousAPNId != defaultAPNId)
                deleteAPN(defaultAPNId);

            switchAPN(previousAPNId);
        }
        defaultAPN = null;
        context = null;
    }
}

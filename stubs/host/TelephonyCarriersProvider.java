package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Host stand-in for the device's telephony carriers provider (authority "telephony"), which
 * Robolectric lacks. The APN rows live in a table of an in-memory database: content://telephony/carriers
 * lists, inserts and deletes them, carriers/ID reads one, and carriers/preferapn reads the preferred
 * row and takes a new preferred id ("apn_id") by update. A test registers it with
 * Robolectric.setupContentProvider(TelephonyCarriersProvider.class, "telephony").
 */
public class TelephonyCarriersProvider extends ContentProvider {
    public static final Uri CARRIERS = Uri.parse("content://telephony/carriers");
    private static final String TABLE = "carriers";
    private static final String PREFERRED = "preferapn";

    private SQLiteDatabase db;
    private long preferredId = -1;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, apn TEXT, "
                + "mcc TEXT, mnc TEXT, numeric TEXT, user TEXT, password TEXT, proxy TEXT, port TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String last = uri.getLastPathSegment();
        if (TABLE.equals(last)) {
            return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        }
        String id = PREFERRED.equals(last) ? String.valueOf(preferredId) : last;
        return db.query(TABLE, projection, "_id = ?", new String[] { id }, null, null, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(CARRIERS, db.insert(TABLE, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (PREFERRED.equals(uri.getLastPathSegment())) {
            preferredId = values.getAsLong("apn_id");
            return 1;
        }
        return db.update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

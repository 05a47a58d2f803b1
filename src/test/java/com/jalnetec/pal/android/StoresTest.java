/*
 * Exercises the persistent stores that PALImpl hands out; each test gets a new PALImpl in setUp,
 * which tearDown destroys. exerciseRecordStore applies one sequence of expectations to the SQLite
 * record store and to a SynchronizedStore wrapping it, so both must behave alike. The file store,
 * reached through AndroidStoreFactory.getInstance, has its own test covering persistence across
 * close and reopen, and it throws on missing ids where the SQLite store returns null.
 * DESCENDING_DATA with enumeratedIds collects ids in comparator order, and entry builds the
 * location tile entries.
 */
package com.jalnetec.pal.android;

import static com.jalnetec.pal.android.Streams.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.jalnetec.pal.android.impl.PALImpl;
import com.jalnetec.pal.android.store.AndroidStoreFactory;
import com.jalnetec.pal.android.store.DbAccess;
import com.jalnetec.pal.android.store.SynchronizedStore;
import com.jalnetec.pal.location.ILocationCache;
import com.jalnetec.pal.location.NBCDMALocationTileEntry;
import com.jalnetec.pal.location.NBGSMLocationTileEntry;
import com.jalnetec.pal.location.NBLocationTileEntry;
import com.jalnetec.pal.location.NBWIFILocationTileEntry;
import com.jalnetec.pal.store.IHashStore;
import com.jalnetec.pal.store.IStore;
import com.jalnetec.pal.store.IStoreComparator;
import com.jalnetec.pal.store.IStoreFactory;
import com.jalnetec.pal.store.ITileCache;
import com.jalnetec.pal.store.NimRecordEnumerator;
import com.jalnetec.pal.store.NimStoreException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * SQLite record and hash stores, the image tile and location caches, the file store.
 */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private Context context;
    private PALImpl pal;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        pal = new PALImpl(context);
    }

    @After
    public void tearDown() {
        pal.destroy();
    }

    @Test
    public void sqliteRecordStoreKeepsRecords() {
        IStoreFactory factory = pal.getStoreFactory();
        exerciseRecordStore(factory.openStore("records", true));
        factory.deleteStore("records");
        // After deleteStore, opening without create throws with the message "<name> Not found".
        NimStoreException missing = assertThrows(NimStoreException.class, () -> factory.openStore("records", false));
        assertEquals("records Not found", missing.getMessage());
    }

    @Test
    public void synchronizedStoreForwardsEveryCall() {
        // The wrapper takes a lock object and the SQLite store; passing the same sequence shows
        // that each call reaches the store.
        exerciseRecordStore(new SynchronizedStore(new Object(), pal.getStoreFactory().openStore("synced", true)));
    }

    /**
     * addRecord, getNextRecordId, getRecord, setRecord on an existing and a new id, deleteRecord,
     * getNumRecords, enumerateRecords in id order and by a comparator, clear and close.
     */
    private static void exerciseRecordStore(IStore store) {
        int first = store.addRecord(bytes("one"), 0, 3, true);
        int second = store.addRecord(bytes("two"), 0, 3, true);
        // addRecord copies `length` bytes starting at `offset`, so ("xthree", 1, 5) stores
        // "three".
        int third = store.addRecord(bytes("xthree"), 1, 5, true);
        assertArrayEquals(bytes("one"), store.getRecord(first));
        assertArrayEquals(bytes("three"), store.getRecord(third));
        assertEquals(3, store.getNumRecords());
        // The next id is one past the last id handed out.
        assertEquals(third + 1, store.getNextRecordId());

        store.setRecord(second, bytes("TWO!"), 0, 3, true);
        // Only the first 3 bytes of "TWO!" are stored.
        assertArrayEquals(bytes("TWO"), store.getRecord(second));
        // setRecord on an id that does not exist does not create that id; the data is added under
        // the next id (third + 1).
        store.setRecord(third + 100, bytes("four"), 0, 4, true);
        assertNull(store.getRecord(third + 100));
        assertArrayEquals(bytes("four"), store.getRecord(third + 1));
        assertEquals(4, store.getNumRecords());

        store.deleteRecord(first, true);
        // In the SQLite store a deleted or missing id reads as null instead of throwing.
        assertNull(store.getRecord(first));
        assertEquals(3, store.getNumRecords());

        List<Integer> ids = new ArrayList<>();
        NimRecordEnumerator records = store.enumerateRecords(null);
        while (records.hasNextElement()) {
            ids.add(records.nextRecordId());
        }
        // A null comparator enumerates in ascending id order, and calling nextRecordId after the
        // last element throws.
        assertEquals(Arrays.asList(second, third, third + 1), ids);
        assertThrows(NimStoreException.class, records::nextRecordId);
        // Descending by data: "three" > "four" > "TWO", because upper-case letters sort before
        // lower-case ones, giving third, third + 1, second.
        assertEquals(Arrays.asList(third, third + 1, second), enumeratedIds(store, DESCENDING_DATA));

        store.clear();
        assertEquals(0, store.getNumRecords());
        store.close();
        // After close, every operation throws NimStoreException.
        assertThrows(NimStoreException.class, () -> store.addRecord(bytes("x"), 0, 1, true));
        assertThrows(NimStoreException.class, () -> store.getRecord(second));
    }

    @Test
    public void sqliteHashStorePutsGetsAndCaps() throws InterruptedException {
        IHashStore store = pal.getStoreFactory().openHashStore("hash", true);
        // Cleared first so the counts below do not depend on what the store held before.
        store.clear();
        store.put("a", bytes("alpha"));
        // The short sleeps give the puts distinct times; when the cap is enforced, the entry
        // written longest ago is removed.
        Thread.sleep(5);
        store.put("b", bytes("beta"));
        assertArrayEquals(bytes("alpha"), store.get("a"));
        assertArrayEquals(bytes("beta"), store.get("b"));
        assertNull(store.get("missing"));

        Thread.sleep(5);
        // Overwriting "a" keeps two records and makes "a" newer than "b".
        store.put("a", bytes("ALPHA"));
        assertArrayEquals(bytes("ALPHA"), store.get("a"));
        assertEquals(2, store.getNumRecords());

        store.setMaxRecords(2);
        Thread.sleep(5);
        // With a cap of 2 holding a (newer) and b, putting "c" evicts "b".
        store.put("c", bytes("gamma"));
        assertEquals(2, store.getNumRecords());
        assertNull(store.get("b"));
        assertArrayEquals(bytes("ALPHA"), store.get("a"));
        assertArrayEquals(bytes("gamma"), store.get("c"));
        Thread.sleep(5);
        // Replacing an existing key at the cap evicts nothing; "a" survives.
        store.put("c", bytes("GAMMA"));
        assertEquals(2, store.getNumRecords());
        assertArrayEquals(bytes("ALPHA"), store.get("a"));
        assertArrayEquals(bytes("GAMMA"), store.get("c"));

        // remove reports whether the key was present.
        assertTrue(store.remove("a"));
        assertNull(store.get("a"));
        assertArrayEquals(bytes("GAMMA"), store.get("c"));
        assertFalse(store.remove("never"));

        store.clear();
        assertEquals(0, store.getNumRecords());
        store.close();
        assertThrows(NimStoreException.class, () -> store.put("d", bytes("delta")));
        assertThrows(NimStoreException.class, () -> store.get("c"));
        assertThrows(NimStoreException.class, () -> store.remove("c"));
    }

    @Test
    public void hashStoreCacheIdDropsAnotherIdsCache() {
        IHashStore store = pal.getStoreFactory().openHashStore("cached", true);
        // Setting the same cache id again keeps the data; a different id empties the store.
        store.setCacheID(7);
        store.put("k", bytes("kept"));
        store.setCacheID(7);
        assertArrayEquals(bytes("kept"), store.get("k"));
        store.setCacheID(8);
        assertNull(store.get("k"));
        assertEquals(0, store.getNumRecords());
        store.close();
    }

    @Test
    public void imageTileCacheKeepsTilesAndItsLimit() {
        ITileCache tiles = pal.getImageTileCache();
        tiles.open();
        // reset empties the cache after opening, so the checks start from nothing.
        tiles.reset();
        tiles.putTile("0/0/0", bytes("tile"));
        assertArrayEquals(bytes("tile"), tiles.getTile("0/0/0"));

        // Lowering the limit to 1 and resetting drops the earlier tile; after that each new tile
        // replaces the previous one.
        tiles.setMaxRecords(1);
        tiles.reset();
        assertNull(tiles.getTile("0/0/0"));
        tiles.putTile("1/0/0", bytes("first"));
        tiles.putTile("1/1/0", bytes("second"));
        assertNull(tiles.getTile("1/0/0"));
        assertArrayEquals(bytes("second"), tiles.getTile("1/1/0"));
        assertTrue(tiles.removeTile("1/1/0"));
        assertNull(tiles.getTile("1/1/0"));
        tiles.close();
    }

    @Test
    public void locationCacheStoresTypedEncryptedEntries() throws InterruptedException {
        ILocationCache cache = pal.getLocationCache();
        cache.clear();
        // The key prefixes CDMA:, GSM: and WIFI: select the entry subclass returned by getEntries.
        cache.putLocationTile(new Vector<>(Arrays.asList(
                entry("CDMA:1", "tile-1", "cdma data"),
                entry("GSM:2", "tile-1", "gsm data"),
                entry("WIFI:3", "tile-2", "wifi data"))));

        Vector<?> found = cache.getEntries(new Vector<>(Arrays.asList("CDMA:1", "GSM:2", "WIFI:3", "GSM:missing")));
        // Entries come back in the order the keys were requested, and the missing key is skipped,
        // so 4 keys give 3 entries.
        assertEquals(3, found.size());
        assertTrue(found.get(0) instanceof NBCDMALocationTileEntry);
        assertTrue(found.get(1) instanceof NBGSMLocationTileEntry);
        assertTrue(found.get(2) instanceof NBWIFILocationTileEntry);
        NBLocationTileEntry gsm = (NBLocationTileEntry) found.get(1);
        assertEquals("GSM:2", gsm.getKey());
        assertEquals("tile-1", gsm.getTileKey());
        assertArrayEquals(bytes("gsm data"), gsm.getData());
        assertEquals("WIFI:3", ((NBLocationTileEntry) found.get(2)).getKey());

        DbAccess db = new DbAccess(context);
        try (Cursor raw = db.getReadableDatabase().rawQuery("SELECT value FROM 'LocCache' WHERE key = ?",
                new String[] { "GSM:2" })) {
            assertTrue(raw.moveToFirst());
            // The blob stored in the LocCache table is not the plaintext "gsm data", so values are
            // transformed before storage.
            assertFalse(Arrays.equals(bytes("gsm data"), raw.getBlob(0)));
        } finally {
            db.close();
        }

        cache.deleteEntries(new Vector<>(Arrays.asList("CDMA:1")));
        assertEquals(2, cache.getEntries(new Vector<>(Arrays.asList("CDMA:1", "GSM:2", "WIFI:3"))).size());
        // Deleting by time: -1 removes nothing and returns false, while the current time removes
        // every entry stored before it and returns true.
        assertFalse(cache.deleteEntries(-1L));
        assertTrue(cache.deleteEntries(System.currentTimeMillis()));
        assertEquals(0, cache.getEntries(new Vector<>(Arrays.asList("GSM:2", "WIFI:3"))).size());

        cache.putLocationTile(new Vector<>(Arrays.asList(entry("WIFI:4", "tile-3", "more"))));
        cache.clear();
        // 100 tiles of 100 entries each, 10,000 entries in all; the sleep after tile 0 makes it
        // the oldest tile.
        for (int tile = 0; tile < 100; tile++) {
            Vector<NBLocationTileEntry> entries = new Vector<>();
            for (int k = 0; k < 100; k++) {
                entries.add(entry("WIFI:" + tile + "-" + k, "tile-" + tile, "data"));
            }
            cache.putLocationTile(entries);
            if (tile == 0) {
                Thread.sleep(5);
            }
        }
        cache.putLocationTile(new Vector<>(Arrays.asList(entry("WIFI:new", "tile-new", "newest"))));
        assertEquals(1, cache.getEntries(new Vector<>(Arrays.asList("WIFI:new"))).size());
        // After one more put, all of tile 0's entries are gone while tile 1's remain, so eviction
        // removes the oldest tile as a whole.
        assertEquals(0, cache.getEntries(new Vector<>(Arrays.asList("WIFI:0-0", "WIFI:0-99"))).size());
        assertEquals(1, cache.getEntries(new Vector<>(Arrays.asList("WIFI:1-0"))).size());
        cache.clear();
        assertEquals(0, cache.getEntries(new Vector<>(Arrays.asList("WIFI:4"))).size());
        cache.close();
        // After close, getEntries throws even for an empty key list.
        assertThrows(NimStoreException.class, () -> cache.getEntries(new Vector<>()));
    }

    @Test
    public void fileStoreKeepsRecordsAndKeysAcrossOpens() {
        AndroidStoreFactory factory = AndroidStoreFactory.getInstance(context);
        // Deleted first so ids start at 1 whatever earlier runs left behind.
        factory.deleteStore("files");
        IStore store = factory.openStore("files", true);
        assertEquals(1, store.addRecord(bytes("one"), 0, 3, true));
        assertEquals(2, store.addRecord(bytes("xtwo"), 1, 3, true));
        store.setRecord(1, bytes("ONE"), 0, 3, true);
        store.close();
        // After close, the handle throws on every call.
        assertThrows(NimStoreException.class, store::getNumRecords);

        IStore reopened = factory.openStore("files", false);
        assertEquals(2, reopened.getNumRecords());
        // Reopening restores the record count, the next id (3) and the data, including the earlier
        // setRecord.
        assertEquals(3, reopened.getNextRecordId());
        assertArrayEquals(bytes("ONE"), reopened.getRecord(1));
        assertArrayEquals(bytes("two"), reopened.getRecord(2));
        NimRecordEnumerator records = reopened.enumerateRecords(null);
        assertEquals(1, records.nextRecordId());
        assertEquals(2, records.nextRecordId());
        assertFalse(records.hasNextElement());
        // Unlike the SQLite store, the file store throws on an unknown id.
        assertThrows(NimStoreException.class, () -> reopened.getRecord(9));

        reopened.addRecord(bytes("three"), 0, 5, true);
        reopened.addRecord(bytes("four"), 0, 4, true);
        reopened.deleteRecord(2, true);
        assertThrows(NimStoreException.class, () -> reopened.getRecord(2));
        assertArrayEquals(bytes("three"), reopened.getRecord(3));
        assertEquals(3, reopened.getNumRecords());
        assertEquals(Arrays.asList(1, 3, 4), enumeratedIds(reopened, null));
        // Descending by data: "three" > "four" > "ONE", giving 3, 4, 1.
        assertEquals(Arrays.asList(3, 4, 1), enumeratedIds(reopened, DESCENDING_DATA));
        reopened.clear();
        assertEquals(0, reopened.getNumRecords());
        assertThrows(NimStoreException.class, () -> reopened.getRecord(1));
        // After clear, ids start again at 1.
        assertEquals(1, reopened.addRecord(bytes("new"), 0, 3, true));
        reopened.close();
        assertThrows(NimStoreException.class, () -> reopened.deleteRecord(1, true));

        IHashStore keys = factory.openHashStore("keys", true);
        keys.put("k", bytes("value"));
        // A second handle opened without create sees the value written through the first.
        assertArrayEquals(bytes("value"), factory.openHashStore("keys", false).get("k"));
        assertTrue(keys.remove("k"));
        assertFalse(keys.remove("k"));
        // In the file hash store a missing key throws instead of returning null.
        assertThrows(NimStoreException.class, () -> keys.get("k"));

        factory.deleteStore("files");
        NimStoreException missing = assertThrows(NimStoreException.class, () -> factory.openStore("files", false));
        assertEquals("files Not found", missing.getMessage());
        factory.destroy();
    }

    /**
     * Compares record data as strings in reverse order; String ordering puts upper-case letters
     * before lower-case ones.
     */
    private static final IStoreComparator DESCENDING_DATA = (one, other) -> new String(other).compareTo(new String(one));

    private static List<Integer> enumeratedIds(IStore store, IStoreComparator comparator) {
        List<Integer> ids = new ArrayList<>();
        NimRecordEnumerator records = store.enumerateRecords(comparator);
        while (records.hasNextElement()) {
            ids.add(records.nextRecordId());
        }
        return ids;
    }

    private static NBLocationTileEntry entry(String key, String tileKey, String data) {
        NBLocationTileEntry entry = new NBLocationTileEntry();
        entry.setKey(key);
        entry.setTileKey(tileKey);
        entry.setData(bytes(data));
        return entry;
    }
}

/*
 * Runs the platform layer end to end on a Robolectric device. One PALImpl, built from the
 * application context, hands out a file factory, a record store, the image tile cache, the
 * connectivity manager and a crypter. Each of these is used in a write-then-read round trip, and
 * the result is printed. The store and the cache are opened before use and closed after, and
 * destroy is called last, once no service is in use.
 */
import android.content.Context;

import com.jalnetec.pal.android.impl.PALImpl;
import com.jalnetec.pal.store.IFileFactory;
import com.jalnetec.pal.store.IStore;
import com.jalnetec.pal.store.ITileCache;
import com.jalnetec.pal.utils.INBCrypter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * The app's part: start the platform layer, use a few of its services, print what comes back and
 * tear it down. Robolectric is the device (mvn -Pexample test).
 */
@RunWith(RobolectricTestRunner.class)
public class PALExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // All services below are taken from this instance; destroy at the end releases it only
        // after the last of them is closed.
        PALImpl pal = new PALImpl(context);

        IFileFactory files = pal.getFileFactory();
        String path = context.getFilesDir() + "/example/hello.txt";
        byte[] hello = "hello, file".getBytes(StandardCharsets.UTF_8);
        // Offset 0 and the full length write the whole array, so reading the same path back should
        // print the same text.
        files.saveFile(path, hello, 0, hello.length);
        System.out.println("file:    " + new String(files.getFile(path), StandardCharsets.UTF_8));

        IStore store = pal.getStoreFactory().openStore("example", true);
        byte[] record = "hello, record".getBytes(StandardCharsets.UTF_8);
        // The returned id is the key that getRecord takes on the next line.
        int id = store.addRecord(record, 0, record.length, true);
        System.out.println("record:  " + id + " = " + new String(store.getRecord(id), StandardCharsets.UTF_8));
        store.close();

        ITileCache tiles = pal.getImageTileCache();
        tiles.open();
        tiles.putTile("tile-1", "hello, tile".getBytes(StandardCharsets.UTF_8));
        System.out.println("tile:    " + new String(tiles.getTile("tile-1"), StandardCharsets.UTF_8));
        tiles.close();

        System.out.println("network: " + pal.getConnectivityManager().getNetworkType());

        INBCrypter crypter = pal.getCrypter();
        crypter.setPassword("example password");
        byte[] secret = crypter.encrypt("hello, crypter".getBytes(StandardCharsets.UTF_8));
        System.out.println("crypted: " + secret.length + " bytes, back to \""
                + new String(crypter.decrypt(secret), StandardCharsets.UTF_8) + "\"");

        pal.destroy();
        System.out.println("destroyed");
    }
}

/*
 * Exercises the file factory of a platform instance under Robolectric, with every path placed
 * under one folder in the app's files directory. setUp builds a fresh platform and takes its
 * factory, and tearDown destroys it, so only what stays on disk carries over between tests. The
 * tests cover saving, sizing, listing and removing paths, asset reads behind a custom prefix,
 * unzipping, streamed saves and folder deletion with progress callbacks, space figures from
 * shadowed file-system stats, and random-access writes through an acquired handle. Failures
 * surface as false, null or numeric error codes, which are checked by value.
 */
package com.jalnetec.pal.android;

import static com.jalnetec.pal.android.Streams.readAll;
import static com.jalnetec.pal.android.Streams.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.jalnetec.pal.android.impl.PALImpl;
import com.jalnetec.pal.store.File;
import com.jalnetec.pal.store.FileInputStream;
import com.jalnetec.pal.store.FileOutputStream;
import com.jalnetec.pal.store.IFileFactory;
import com.jalnetec.pal.store.NBFileOperationException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Files, folders, assets, archives, streams and space through the file factory.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private PALImpl pal;
    private IFileFactory files;
    private String root;

    @Before
    public void setUp() {
        pal = new PALImpl(RuntimeEnvironment.getApplication());
        files = pal.getFileFactory();
        root = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + "/files-test";
    }

    @After
    public void tearDown() {
        pal.destroy();
    }

    @Test
    public void savesReadsAndRemovesFiles() {
        // Offset 2 with length 5 writes only "hello" out of "xxhello", and the missing maps folder
        // is created by the save.
        String path = root + "/maps/a.bin";
        assertTrue(files.saveFile(path, bytes("xxhello"), 2, 5));
        assertTrue(files.hasFile(path));
        // The doubled slash still resolves to the same file.
        assertArrayEquals(bytes("hello"), files.getFile(root + "/maps//a.bin"));
        assertEquals(5, files.getFileSize(path));

        // Missing parent folders are created along with a file of the requested size. A negative
        // size, or a path that is already a folder, returns false.
        assertTrue(files.createFile(root + "/maps/deep/b.bin", 100));
        assertFalse(files.createFile(root + "/maps/c.bin", -1));
        assertFalse(files.createFile(root + "/maps", 1));
        // A folder's size is the sum of the files beneath it: 5 bytes in a.bin plus 100 in
        // deep/b.bin gives 105.
        assertEquals(105, files.getFileSize(root + "/maps"));
        // list returns only direct children and promises no order, so the result is sorted before
        // comparing.
        assertEquals(Arrays.asList("a.bin", "deep"), sorted(files.list(root + "/maps")));
        assertTrue(files.isDirectory(root + "/maps/deep"));
        assertTrue(files.mkDirs(root + "/other/inner"));

        assertTrue(files.renameFile(path, root + "/other/renamed.bin"));
        assertFalse(files.hasFile(path));
        // After the rename, a read of the old path returns null rather than throwing.
        assertNull(files.getFile(path));
        assertTrue(files.touchFile(root + "/other/renamed.bin"));
        assertTrue(files.lastUpdate(root + "/other/renamed.bin") > 0);

        // 14 is the full length of the text. Lines split on both CRLF and a bare LF, and a missing
        // file gives null.
        files.saveFile(root + "/lines.txt", bytes("one\r\ntwo\nthree"), 0, 14);
        assertArrayEquals(new String[] { "one", "two", "three" }, files.getFileInLines(root + "/lines.txt"));
        assertNull(files.getFileInLines(root + "/missing.txt"));

        assertTrue(files.removeFile(root + "/other/renamed.bin"));
        assertFalse(files.removeFile(root + "/other/renamed.bin"));
    }

    @Test
    public void readsAssetsUnderTheCustomUri() throws IOException {
        // With the prefix registered, "assets:/maps/..." and "assets:maps/..." reach the same
        // asset, both as bytes and as a stream.
        files.addCustomURI("assets:");
        assertArrayEquals(bytes("first line\nsecond line\n"), files.getFile("assets:/maps/readme.txt"));
        try (FileInputStream in = files.getFileInputStream("assets:maps/readme.txt")) {
            assertArrayEquals(bytes("first line\nsecond line\n"), readAll(in));
        }
        // A missing asset throws the factory's exception with error code 10.
        NBFileOperationException missing = assertThrows(NBFileOperationException.class,
                () -> files.getFileInputStream("assets:/maps/none.txt"));
        assertEquals(10, missing.getErrorCode());

        // The rejected prefix throws, and afterwards the asset path no longer resolves.
        assertThrows(IllegalArgumentException.class, () -> files.addCustomURI("http://maps"));
        assertNull(files.getFile("assets:/maps/readme.txt"));
    }

    @Test
    public void unzipsFoldersFilesAndNestedArchives() throws IOException {
        byte[] inner = zip("inner.txt", bytes("inner"));
        String archive = root + "/archive.zip";
        // Saving an empty file first creates the root folder, which java.io.FileOutputStream in
        // writeZip will not create.
        files.saveFile(archive, new byte[0], 0, 0);
        writeZip(archive, new String[] { "folder/", "folder/a.txt", "nested.zip" },
                new byte[][] { null, bytes("a"), inner });

        // Zero means success. The folder entry becomes a directory, and the nested archive's
        // inner.txt is expanded into the output root.
        assertEquals(0, files.unZipFile(root + "/out", archive));
        assertArrayEquals(bytes("a"), files.getFile(root + "/out/folder/a.txt"));
        assertArrayEquals(bytes("inner"), files.getFile(root + "/out/inner.txt"));

        String evil = root + "/evil.zip";
        // The entry "../x" points outside the output folder, so unZipFile returns 14 and writes
        // nothing at root/x. A missing archive returns 10.
        writeZip(evil, new String[] { "../x" }, new byte[][] { bytes("x") });
        assertEquals(14, files.unZipFile(root + "/out2", evil));
        assertFalse(files.hasFile(root + "/x"));
        assertEquals(10, files.unZipFile(root + "/out3", root + "/none.zip"));
    }

    @Test
    public void savesStreamsAndDeletesFoldersWithProgress() {
        new java.io.File(root).mkdirs();
        Listener saving = new Listener();
        byte[] content = new byte[20000];
        assertEquals(0, files.saveStreamToFile(root + "/stream.bin", new ByteArrayInputStream(content), saving));
        // Progress reports running byte totals in 8192-byte steps: 8192, then 16384, then the last
        // 3616 bytes reach 20000, and complete follows.
        assertEquals(Arrays.asList("start", "8192", "16384", "20000", "complete"), saving.events);
        assertEquals(20000, files.getFileSize(root + "/stream.bin"));

        Listener empty = new Listener();
        // An empty stream is an error with code 13. It is reported after start with no complete,
        // and no file is left behind.
        assertEquals(13, files.saveStreamToFile(root + "/empty.bin", new ByteArrayInputStream(new byte[0]), empty));
        assertEquals(Arrays.asList("start", "error 13"), empty.events);
        assertFalse(files.hasFile(root + "/empty.bin"));

        // The files hold 300 and 100 of the tree's 400 bytes, so the first progress is 75 or 25
        // depending on which file goes first, then 100.
        files.createFile(root + "/tree/a.bin", 300);
        files.createFile(root + "/tree/sub/b.bin", 100);
        Listener deleting = new Listener();
        files.deleteDir(root + "/tree", deleting);
        assertEquals(4, deleting.events.size());
        assertTrue(Arrays.asList("25", "75").contains(deleting.events.get(1)));
        assertEquals(Arrays.asList("100", "complete"), deleting.events.subList(2, 4));
        assertFalse(files.hasFile(root + "/tree"));
        assertFalse(files.hasFile(root + "/.0_tree"));

        // Because ".0_old" is already taken, marking "old" renames it to ".1_old". The returned
        // vector holds two entries.
        files.mkDirs(root + "/.0_old");
        files.mkDirs(root + "/old");
        Vector<?> marked = files.markAsDelete(root + "/old");
        assertEquals(2, marked.size());
        assertTrue(files.isDirectory(root + "/.1_old"));
        assertFalse(files.hasFile(root + "/old"));
    }

    @Test
    public void reportsFreeAndOccupiedSpace() {
        String data = Environment.getDataDirectory().getAbsolutePath();
        String external = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The arguments are total, free and available block counts. Available size is the
        // available count and occupied size is total minus available: 100 - 30 = 70 internal, 200
        // - 20 = 180 external.
        ShadowStatFs.registerStats(data, 100, 40, 30);
        ShadowStatFs.registerStats(external, 200, 50, 20);
        long block = ShadowStatFs.BLOCK_SIZE;

        assertEquals(30 * block, files.getInternalAvailableSize());
        assertEquals(70 * block, files.getInternalOccupySize());
        // A path under the data directory takes that volume's figures, and an empty path gives 0.
        assertEquals(30 * block, files.getDriverFreeSpace(data + "/some/file"));
        assertEquals(0, files.getDriverFreeSpace(""));

        // While external storage is unmounted, its available size reads -1.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(files.externalMemoryAvailable());
        assertEquals(-1, files.getExternalAvailableSize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(20 * block, files.getExternalAvailableSize());
        assertEquals(180 * block, files.getExternalOccupySize());
        assertEquals(20 * block, files.getDriverFreeSpace(external + "/x"));
    }

    @Test
    public void acquiredFileWritesReadsAndTruncates() throws IOException {
        File folder = files.acquireFile(root + "/acquired");
        assertTrue(folder.mkdirs());
        assertTrue(folder.isDirectory());
        File file = files.acquireFile(root + "/acquired/data.bin");
        assertFalse(file.exists());
        file.create();
        assertTrue(file.exists());
        assertEquals("data.bin", file.getName());

        FileOutputStream out = file.openFileOutputStream();
        out.write(bytes("0123456789"));
        // Seeking to 2 and writing two bytes overwrites in place: the position ends at 4 and the
        // length stays 10, giving "01AB456789".
        out.setPosition(2);
        out.write(bytes("AB"));
        assertEquals(4, out.getPosition());
        out.flush();
        assertEquals(10, file.fileSize());
        assertArrayEquals(bytes("01AB456789"), readAll(file.openFileInputStream()));

        // After truncating to 4 and closing, the handle reports exists() as false, yet the path
        // still reads back "01AB" through the factory.
        file.truncate(4);
        assertEquals(4, file.fileSize());
        file.close();
        assertFalse(file.exists());

        try (FileInputStream in = files.getFileInputStream(root + "/acquired/data.bin")) {
            assertArrayEquals(bytes("01AB"), readAll(in));
        }
        NBFileOperationException missing = assertThrows(NBFileOperationException.class,
                () -> files.getFileInputStream(root + "/acquired/none.bin"));
        assertEquals(10, missing.getErrorCode());
    }

    /**
     * Records the listener calls in order.
     */
    private static class Listener implements IFileFactory.FileOperationStatusListener {
        /**
         * Each callback appends one string: "start", the progress number, "complete", or "error "
         * plus the code.
         */
        final List<String> events = new ArrayList<>();

        public void onStart() {
            events.add("start");
        }

        public void onProgress(long progress) {
            events.add(String.valueOf(progress));
        }

        public void onComplete() {
            events.add("complete");
        }

        public void onError(NBFileOperationException exception) {
            events.add("error " + exception.getErrorCode());
        }
    }

    private static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
        }
        return bytes.toByteArray();
    }

    /**
     * Entries are written in order. A null content leaves an entry empty, which with a trailing
     * slash marks a folder.
     */
    private static void writeZip(String path, String[] names, byte[][] contents) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new java.io.FileOutputStream(path))) {
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                if (contents[i] != null) {
                    zip.write(contents[i]);
                }
            }
        }
    }

    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        // A null comparator sorts by natural String order.
        list.sort(null);
        return list;
    }
}

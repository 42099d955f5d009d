/*
 * Exercises the Premium rules for a member who is not premium, FileManager's local paths, and the
 * download service from the start of a download to its stored database row. Setup builds a
 * two-entry ZIP in memory. A local server serves an intact copy, a copy with one data bit flipped
 * and a copy cut short, and answers 404 for any other path. The download helper starts the service
 * that Downloader requested. It then pumps the main looper until the listener logs that file's
 * finish, and reads the DownloadTable row through a Sugar ORM query. The events list collects
 * entries from both the premium callback and the download listener, so the tests can compare order
 * as one string.
 */
package mobile9.common;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mobile9.backend.model.FileLinks;
import mobile9.backend.model.GalleryFile;
import mobile9.database.DownloadTable;
import mobile9.service.DownloadService;
import mobile9.service.DownloadService$DownloadInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    private HttpServer server;
    private String base;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        // Byte offset where each entry's data starts inside the archive, used below to damage
        // exactly that data.
        int[] dataAt = new int[2];
        int i = 0;
        // Entries are written as b.png then a.png. The download test later expects a.png first
        // among the unzipped paths.
        for (String name : new String[]{"b.png", "a.png"}) {
            // Each entry's content is its own name, so "b.png" is 5 bytes.
            byte[] data = name.getBytes("UTF-8");
            CRC32 crc = new CRC32();
            crc.update(data);
            // Stored, with size and checksum ahead of the data, so a bad entry leaves the next one readable.
            ZipEntry entry = new ZipEntry(name);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            // After putNextEntry the local header has been written, so the stream size is the
            // offset of the first data byte.
            dataAt[i++] = zip.size();
            out.write(data);
            out.closeEntry();
        }
        // Closing writes the central directory at the end of the archive.
        out.close();
        final Map<String, byte[]> files = new HashMap<>();
        files.put("/pack.zip", zip.toByteArray());
        // One flipped bit fails the first entry's check; a cut inside the second entry's data leaves the archive short.
        files.put("/corrupt.zip", zip.toByteArray());
        // XOR with 1 flips the lowest bit of the first data byte of b.png, so its stored CRC no
        // longer matches.
        files.get("/corrupt.zip")[dataAt[0]] ^= 1;
        // This keeps everything up to two bytes into a.png's data. The rest of that entry and the
        // central directory are dropped.
        files.put("/broken.zip", Arrays.copyOf(zip.toByteArray(), dataAt[1] + 2));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] found = files.get(exchange.getRequestURI().getPath());
                // A length of -1 tells HttpExchange there is no body. Unknown paths such as
                // "/missing.jpg" get a bare 404.
                exchange.sendResponseHeaders(found != null ? 200 : 404, found != null ? found.length : -1);
                OutputStream body = exchange.getResponseBody();
                if (found != null) {
                    body.write(found);
                }
                body.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // The listener is static on Downloader, so it is reset here to keep later tests from
        // feeding this test's events list.
        Downloader.setListener(null);
        server.stop(0);
    }

    /**
     * Builds a free file whose download link is the given URL and whose name is "file " followed
     * by the id.
     */
    private static GalleryFile file(int id, String family, String ext, String link) {
        GalleryFile file = new GalleryFile();
        file.id = id;
        file.family = family;
        file.ext = ext;
        file.name = "file " + id;
        file.kind = "free";
        file.links = new FileLinks();
        file.links.download = link;
        return file;
    }

    /**
     * Logs each callback as "status,purchased", for example "true,false".
     */
    private final Premium$Callback recorder = new Premium$Callback() {
        @Override
        public void onResult(boolean status, boolean purchased) {
            events.add(status + "," + purchased);
        }
    };

    @Test
    public void premiumLimitsAndFamilyFilterForMemberWhoIsNotPremium() {
        // Only the second value is expected to hit the browsing limit: 1 gives null and 10 gives a
        // non-null result.
        assertNull(Premium.checkBrowsingLimit(RuntimeEnvironment.getApplication(), 1));
        assertNotNull(Premium.checkBrowsingLimit(RuntimeEnvironment.getApplication(), 10));
        assertTrue(Premium.isFamilyFilterEnabled());
        assertTrue(Premium.isLocked());

        GalleryFile filtered = file(1, "wallpapers", "jpg", null);
        filtered.ff = true;
        Premium.checkFile(null, filtered, recorder);
        Premium.checkFile(null, file(2, "wallpapers", "jpg", null), recorder);
        // Turning the filter off needs premium; no setting or call passes it.
        Premium.requestChange(null, false, recorder);
        Premium.requestChange(null, true, recorder);
        // There is one entry per call, in call order. The filtered file gives false,false and the
        // unfiltered one gives true,false. requestChange(false) gives false,false and
        // requestChange(true) gives true,false.
        assertEquals("[false,false, true,false, false,false, true,false]", events.toString());

        // Switching premium off leaves the member locked, as before.
        Premium.setActive(false);
        assertTrue(Premium.isLocked());
    }

    @Test
    public void fileManagerPaths() {
        String storage = FileManager.getStorageDir().getAbsolutePath();
        assertTrue(storage, storage.endsWith("/mobile9"));
        // A wallpaper sits at storage/wallpapers/7.jpg, while a sticker pack gets a folder named
        // by its id: storage/stickers/5/5.zip.
        assertEquals(storage + "/wallpapers/7.jpg", FileManager.getLocalFile(file(7, "wallpapers", "jpg", null)).getAbsolutePath());
        assertEquals(storage + "/stickers/5/5.zip", FileManager.getLocalFile(file(5, "stickers", "zip", null)).getAbsolutePath());
    }

    private DownloadTable download(GalleryFile file) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Downloader.download(file);
        // Downloader.download is expected to have started the service. Robolectric records the
        // intent instead of running it, so the test picks it up here.
        Intent intent = shadowOf(app).getNextStartedService();
        // No look at the service's infos here: a failing download may already have left them.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        // Polls for up to 100 times 50 ms, about 5 s. The main looper is idled each time so
        // listener calls posted from the download can run.
        for (int i = 0; i < 100 && !events.toString().contains("finished " + file.getFileId()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reads back the row for this file through its "file_id" column, or null if none was
        // stored.
        return Select.from(DownloadTable.class).where(Condition.prop("file_id").eq(file.getFileId())).first();
    }

    @Test
    public void downloadServiceUnzipsAndKeepsRows() throws InterruptedException {
        // Only started, saving and finished are recorded, so the order of those three can be
        // checked across all downloads.
        Downloader.setListener(new Downloader$Listener() {
            public void onDownloadStatus(boolean status, Map<String, DownloadService$DownloadInfo> infos) {
            }

            public void onDownloadStarted(GalleryFile file, boolean started, int total) {
                events.add("started " + file.getFileId());
            }

            public void onDownloadProgress(GalleryFile file, int progress, int total) {
            }

            public void onDownloadSaving(GalleryFile file) {
                events.add("saving " + file.getFileId());
            }

            public void onDownloadFinished(GalleryFile file, boolean status, boolean aborted) {
                events.add("finished " + file.getFileId() + " " + status);
            }
        });
        GalleryFile pack = file(5, "stickers", "zip", base + "/pack.zip");
        DownloadTable row = download(pack);
        // A completed download is expected to store status 3, and each failing one below stores
        // -1.
        assertEquals(3, row.getStatus());
        // Both archive entries count as unzipped files.
        assertEquals(2, row.getUnzippedFiles());
        List<String> paths = FileManager.getUnzippedFilePaths(pack, row.getUnzippedFiles());
        assertEquals(2, paths.size());
        assertTrue(paths.get(0).endsWith("/stickers/5/a.png"));
        // The archive itself is not kept after extraction.
        assertFalse(FileManager.getLocalFile(pack).exists());

        // This link answers 404.
        row = download(file(6, "wallpapers", "jpg", base + "/missing.jpg"));
        assertEquals(-1, row.getStatus());

        // A damaged archive fails as a whole and leaves none of its files.
        GalleryFile broken = file(7, "stickers", "zip", base + "/broken.zip");
        assertEquals(-1, download(broken).getStatus());
        assertTrue(FileManager.getFiles(broken).isEmpty());
        assertEquals(-1, download(file(8, "stickers", "zip", base + "/corrupt.zip")).getStatus());
        // The 404 download never reaches "saving". The two damaged archives are fetched and reach
        // saving, then finish with false.
        assertEquals("[started 5, saving 5, finished 5 true, started 6, finished 6 false, started 7, saving 7, finished 7 false, "
                + "started 8, saving 8, finished 8 false]", events.toString());
    }
}

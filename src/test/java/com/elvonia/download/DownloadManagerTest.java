/*
 * Tests DownloadManager and FileManager against a Backend that serves stubs/backend/seed.json plus
 * two generated files on a free port. setUp loads config.txt and points documentroot at a
 * temporary folder. It sets the encrypted and media patterns, installs a random key and deletes
 * the database. The Backend subclass handles /api/upload itself and builds a playlist with
 * absolute segment URLs for /files/53/abs.m3u8. For big.pdf, the test flags can make it ignore
 * Range, stall after 2 KB to run an action, or cut a resume short. Each test queues rows, calls
 * downloadPending and polls DownloadTask.activeDownloads until it is empty. It then checks the
 * files on disk, DownloadList status, progress, expiry, pause and resume, cancel, zip extraction,
 * decrypted serving, key URL rewriting and multipart upload.
 */
package com.elvonia.download;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elvonia.app.FileUtils;
import com.elvonia.app.LogHolder;
import com.elvonia.app.WebServer;
import com.elvonia.core.CoreApplication;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.core.worker.BackgroundWorker;
import com.elvonia.crypto.CryptoFactory;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.DownloadList;
import com.elvonia.download2.FileManager;
import com.elvonia.handlers.MediaFileHandler;
import com.elvonia.server.handlers.FileRequestHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import backend.Backend;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rows queued by FileManager.addDownloadFromJson and run by DownloadManager.downloadPending against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The config is a shared singleton, so values changed here stay for later tests; tearDown puts
     * encryptedfilelist back.
     */
    private final AppConfig config = AppConfig.getInstance();
    /** The list the app set at start, put back afterwards for the tests that follow. */
    private String encrypted;
    private Backend backend;
    private String base;
    /** Run by the backend after it sent the first 2 KB of big.pdf, before it sends the rest. */
    private volatile Runnable midway;
    /**
     * The Range header of the latest big.pdf request, or null if it had none; it is written on the
     * server's thread and read on the test thread.
     */
    private volatile String rangeAsked;
    /** The backend answers the next big.pdf requests in full whatever their Range, or cuts the next resume short. */
    private volatile boolean ignoreRange, cutShort;
    /**
     * Maps the upload's "file" parameter (u1.txt in the upload test) to the content the backend
     * received.
     */
    private final Map<String, String> uploaded = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        CoreApplication.setAppContext(app);
        // The asset config is loaded first; the set calls that follow override some of its values
        // for the test.
        config.load(app.getAssets().open("config.txt"));
        config.set("documentroot", tmp.getRoot().getAbsolutePath());
        encrypted = config.get("encryptedfilelist");
        // .pdf is not in this pattern, so pdf files are stored plain and compared byte for byte.
        // .mp4 matches it, and the zip test checks that big.mp4 on disk differs from its text.
        config.set("encryptedfilelist", "(.*)(\\.ts|\\.mp4|\\.png|\\.jpg|\\.zip|\\.m3u8)");
        config.set("medialist", "(.*)(\\.ts|\\.mp3|\\.mp4|\\.emp4|\\.png|\\.jpeg|\\.jpg)");
        // Each run uses a fresh random key; tearDown clears it with clearKeys.
        CryptoFactory.setKeyWithAlgorithm(CryptoUtils.generateRandomKeyHex(), "algo", "content");
        LogHolder.setLogger(new BackgroundWorker(app));
        // The database manager is closed before the file is deleted, and each test starts from an
        // empty database.
        DatabaseManager.getInstance().close();
        app.deleteDatabase(config.get("database_name"));

        JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/backend/seed.json").toPath()), UTF_8));
        // Adds an 8000-character pdf and a 70000-character mp4, both longer than the 2048 bytes
        // Stalling sends before its action.
        seed.getJSONObject("files").put("files/52/big.pdf", text(8000)).put("files/51/big.mp4", text(70000));
        File seedFile = tmp.newFile("seed.json");
        Files.write(seedFile.toPath(), seed.toString().getBytes(UTF_8));
        int port;
        // Binding to port 0 and closing the socket at once yields a free port number, which is
        // what the Backend constructor takes.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        backend = new Backend(port, seedFile.getPath()) {
            @Override
            public Response serve(IHTTPSession s) {
                if (s.getUri().equals("/api/upload")) return upload(s);
                if (s.getUri().equals("/files/53/abs.m3u8"))
                    return Backend.newFixedLengthResponse(Response.Status.OK, "text/plain", "#EXTM3U\n#EXTINF:2.0,\n" + base
                            + "/files/51/seg0.ts\n#EXTINF:2.0,\n" + base + "/files/51/seg1.ts\n#EXT-X-ENDLIST\n");
                // Without its Range header, super.serve answers a resume with the whole body,
                // which is the case tested with ignoreRange.
                if (ignoreRange) s.getHeaders().remove("range");
                Response r = super.serve(s);
                if (s.getUri().endsWith("big.pdf")) {
                    // Read after the header removal, so rangeAsked is null whenever ignoreRange is
                    // set.
                    rangeAsked = s.getHeaders().get("range");
                    if (midway != null) r.setData(new Stalling(r.getData(), midway));
                    // Only a request with a Range (a resume) is cut, and only once, because the
                    // flag is cleared at the same moment.
                    if (cutShort && rangeAsked != null) {
                        cutShort = false;
                        // Chunked transfer sends no Content-Length, so the stream ending after
                        // 1000 bytes looks like a normal end to the client.
                        r.setChunkedTransfer(true);
                        r.setData(new FilterInputStream(r.getData()) {
                            private int left = 1000;

                            @Override
                            public int read(byte[] b, int off, int len) throws IOException {
                                // With left at 1000, reads return at most what remains, then -1;
                                // for example, a 4096-byte read gets 1000 and the next gets -1.
                                int n = left <= 0 ? -1 : super.read(b, off, Math.min(len, left));
                                left -= Math.max(n, 0);
                                return n;
                            }
                        });
                    }
                }
                return r;
            }
        };
        backend.start();
        base = "http://localhost:" + port;
    }

    @After
    public void tearDown() {
        backend.stop();
        CryptoFactory.clearKeys();
        config.set("encryptedfilelist", encrypted);
    }

    private static String text(int length) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; b.length() < length; i++) b.append("line ").append(i).append('\n');
        return b.substring(0, length);
    }

    /** Hands on 2 KB, then runs the action once before the rest: the client checks its state after each chunk it stores. */
    private static class Stalling extends FilterInputStream {
        private Runnable action;
        private int sent;

        Stalling(InputStream in, Runnable action) {
            super(in);
            this.action = action;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Reads are capped so exactly 2048 bytes go out first; the first read after that runs
            // the action once and clears it.
            if (sent >= 2048 && action != null) {
                action.run();
                action = null;
            }
            // For example, with sent at 1500 a 4096-byte read is limited to 548, so sent lands on
            // 2048 exactly.
            int n = super.read(b, off, sent < 2048 ? Math.min(len, 2048 - sent) : len);
            sent += Math.max(n, 0);
            return n;
        }
    }

    /**
     * Multipart handler: parseBody writes the uploaded part to a temp file named in
     * files.get("file"), and the "file" parameter carries the original file name.
     */
    private Response upload(IHTTPSession s) {
        try {
            Map<String, String> files = new HashMap<>();
            s.parseBody(files);
            uploaded.put(s.getParameters().get("file").get(0), new String(Files.readAllBytes(new File(files.get("file")).toPath()), UTF_8));
            // It answers with the same fid array shape used elsewhere; any failure becomes a 500
            // carrying the exception text.
            return Backend.newFixedLengthResponse(Response.Status.OK, "application/json", "[{\"fid\":\"9\"}]");
        } catch (Exception e) {
            return Backend.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
        }
    }

    /** Queues a file as the page does: serverurl, localurl, objectid and its content type. */
    private void queue(String serverPath, String localUrl, String objectId, String type) throws Exception {
        FileManager.addDownloadFromJson(entry(serverPath, localUrl, objectId, type));
    }

    private JSONObject entry(String serverPath, String localUrl, String objectId, String type) throws Exception {
        // objectid doubles as youtubeid; format "480" matches what available() asks about.
        return new JSONObject().put("serverurl", base + serverPath).put("localurl", localUrl).put("objectid", objectId)
                .put("youtubeid", objectId).put("objecttype", "resource").put("type", type).put("format", "480")
                .put("expiryduration", "").put("message", "").put("sync", false);
    }

    /** Runs the pending rows and waits (two minutes at most) for their tasks. */
    private void runDownloads() throws Exception {
        new DownloadManager().downloadPending();
        // Polls every 100 ms for up to 120 s; assertFalse fails the test if downloads are still
        // running at the deadline.
        for (long end = System.currentTimeMillis() + 120000; active() && System.currentTimeMillis() < end; ) Thread.sleep(100);
        assertFalse(active());
    }

    private static boolean active() {
        // Reads the shared set under its own monitor, since download threads change it while the
        // test polls.
        synchronized (DownloadTask.activeDownloads) {
            return !DownloadTask.activeDownloads.isEmpty();
        }
    }

    private File local(String uri) {
        // The on-disk location: the internal path, passed through encodePath.
        return new File(FileUtils.encodePath(CommonUtils.resolveInternalPath(uri)));
    }

    private static String available(String nid) throws Exception {
        // The nid is passed as both ids, with the "480" format used by entry().
        return new JSONObject(DownloadList.isContentAvailable(nid, nid, "480", "product", "video")).getString("filestatus");
    }

    @Test
    public void aQueuedFileDownloadsAndIsAvailableUntilItsExpiry() throws Exception {
        // courseid 31 links the file to the course, so after the run the course's downloaded count
        // is "1".
        FileManager.addDownloadFromJson(entry("/files/52/notes.pdf", "/video/52/notes.pdf", "52", "content").put("courseid", "31"));
        ObjectHandler.addOrUpdateCourseDownloadStatus("31", "inprogress");
        // Before the run the file is queued but not available.
        assertEquals("Not Available", available("52"));
        assertTrue(DownloadList.isFileAddedForDownload("52"));

        runDownloads();
        assertEquals("1", ObjectHandler.getCourseDownloadedFileCount("31"));
        ObjectHandler.updateCourseDownloadStatus();
        assertTrue(ObjectHandler.getAllDownloadStatusByCourse().contains("completed"));
        // A finished file reports its progress as "100-100".
        assertEquals("100-100", FileManager.getDownloadFileProgress("/video/52/notes.pdf", base + "/files/52/notes.pdf", ""));
        assertEquals("%PDF-1.4\nMotion notes: an object at rest stays at rest.\n%%EOF\n", new String(Files.readAllBytes(local("/video/52/notes.pdf").toPath()), UTF_8));
        assertEquals(0, FileManager.getAllFilesToBeDownloaded().length());
        assertEquals("Available", available("52"));
        assertFalse(DownloadList.isFileAddedForDownload("52"));
        assertEquals(CommonUtils.resolveInternalPath("/video/52/notes.pdf"), DownloadList.getDownloadEntry("52").getString("contentpath"));
        assertEquals(1, DownloadList.getListOfContentToSync().length());

        // A product that expired yesterday gives the files queued now an expiry in the past.
        ObjectHandler.addOrUpdateProductExpiry(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L)));
        queue("/api/downloadposter?nid=51", "/video/51/medium.jpg", "51", "poster");
        runDownloads();
        assertTrue(local("/video/51/medium.jpg").exists());
        assertFalse(DownloadList.isFileAddedForDownload("51"));
        // The poster file is on disk, but it is expired, so it is neither queued nor available.
        assertFalse(DownloadList.isContentPosterAvailable("51", "", ""));

        // The pdf's 240 hours (no product expiry when it was queued) run out.
        DatabaseManager.getInstance().getDatabase().execSQL("update fileexpirytable set download_timestamp = download_timestamp - 241 * 3600000");
        assertEquals("Not Available", available("52"));
        // An expired entry no longer reports a contentpath.
        assertFalse(DownloadList.getDownloadEntry("52").has("contentpath"));
        // Processing the queue deletes both the expired pdf and the expired poster from disk.
        DownloadList.processQueue();
        assertFalse(local("/video/52/notes.pdf").exists());
        assertFalse(local("/video/51/medium.jpg").exists());
    }

    @Test
    public void aPausedDownloadResumesFromItsPartAndACancelledOneLeavesNothing() throws Exception {
        String path = CommonUtils.resolveInternalPath("/video/52/big.pdf");
        queue("/files/52/big.pdf", "/video/52/big.pdf", "52", "content");
        // The action runs on the download's thread after 2 KB; it pauses every download id of
        // object 52.
        midway = () -> {
            for (String id : FileManager.getDownloadIds("52")) LogHolder.getLogger().getDownloadController().setPaused(id, "true");
        };
        runDownloads();
        // The .part file holds the bytes stored before the pause, so its length is strictly
        // between 0 and 8000.
        long part = new File(path + ".part").length();
        assertTrue(part + " bytes", part > 0 && part < 8000);
        // The pause is set by download id but checked, and later cleared, by the resolved path.
        assertTrue(LogHolder.getLogger().getDownloadController().isPaused(path));
        assertEquals(0, FileManager.getAllFilesToBeDownloaded().length());

        midway = null;
        LogHolder.getLogger().getDownloadController().setPaused(path, "false");
        runDownloads();
        // The resume asks for the remainder starting at the part's length; for example, a
        // 2048-byte part gives "bytes=2048-".
        assertEquals("bytes=" + part + "-", rangeAsked);
        assertEquals(text(8000), new String(Files.readAllBytes(local("/video/52/big.pdf").toPath()), UTF_8));
        assertEquals("Available", available("52"));

        // Deleted and queued again, so the cancel case starts from nothing.
        FileManager.deleteFileFromDocRoot("52");
        queue("/files/52/big.pdf", "/video/52/big.pdf", "52", "content");
        // The download stops once its file is in the cancel list, which can be before the cancel has removed its record and folder.
        CountDownLatch cancelled = new CountDownLatch(1);
        midway = () -> {
            LogHolder.getLogger().getDownloadController().cancelDownloads("52");
            cancelled.countDown();
        };
        runDownloads();
        // The action runs on the download thread, so the latch shows that the cancel call finished
        // before the folder checks.
        assertTrue(cancelled.await(10, TimeUnit.SECONDS));
        assertFalse(new File(path).getParentFile().exists());
        assertFalse(local("/video/52").exists());
        assertEquals(0, FileManager.getAllFilesToBeDownloaded().length());
        assertEquals("Not Available", available("52"));
    }

    /** A resume that the server answers with the whole body, or ends early without an error, still leaves the whole file. */
    @Test
    public void aResumeAnsweredInFullOrCutShortStillEndsWithTheWholeFile() throws Exception {
        String path = CommonUtils.resolveInternalPath("/video/52/big.pdf");
        // The loop runs twice: the first pass has the server ignore Range, the second has it cut
        // the resume after 1000 bytes.
        for (boolean full : new boolean[] {true, false}) {
            // Each pass starts without the file or its part.
            FileManager.deleteFileFromDocRoot("52");
            queue("/files/52/big.pdf", "/video/52/big.pdf", "52", "content");
            midway = () -> {
                for (String id : FileManager.getDownloadIds("52")) LogHolder.getLogger().getDownloadController().setPaused(id, "true");
            };
            runDownloads();
            assertTrue(new File(path + ".part").exists());

            midway = null;
            // The flags are set only after the pause, so they affect the resume and not the first
            // transfer.
            ignoreRange = full;
            cutShort = !full;
            LogHolder.getLogger().getDownloadController().setPaused(path, "false");
            runDownloads();
            if (!full) {
                // A resume that ends short does not produce the final file; another run resumes it
                // and completes it.
                assertFalse(local("/video/52/big.pdf").exists());
                runDownloads();
            }
            assertEquals(text(8000), new String(Files.readAllBytes(local("/video/52/big.pdf").toPath()), UTF_8));
            assertEquals("Available", available("52"));
        }
    }

    @Test
    public void zipIsExtractedAndEncryptedMediaAndM3u8AreServedDecrypted() throws Exception {
        // The quiz zip's localurl has no leading slash; its contents are extracted into video/61.
        queue("/api/downloadquiz?quizid=61", "video/61/1700000100.zip", "61", "content");
        queue("/files/51/big.mp4", "/video/51/big.mp4", "51", "content");
        queue("/files/51/index.m3u8", "/video/51/index.m3u8", "51", "content");
        // Absolute segment URLs without an fname parameter are stored under the last part of their path.
        queue("/files/53/abs.m3u8", "/video/53/abs.m3u8", "53", "content");
        runDownloads();
        byte[] stored = Files.readAllBytes(local("/video/51/big.mp4").toPath());
        // The first 100 stored bytes differ from the plain text because .mp4 matches
        // encryptedfilelist.
        assertFalse(Arrays.equals(text(100).getBytes(UTF_8), Arrays.copyOf(stored, 100)));

        // The server gets the same document root and encrypted pattern, so it decrypts files as it
        // serves them.
        WebServer server = new WebServer(null, 0, config.get("documentroot"), config.get("encryptedfilelist"), "");
        server.addRouteHandler(new MediaFileHandler());
        server.addRouteHandler(new FileRequestHandler());
        server.start();
        try {
            String local = "http://localhost:" + server.getPort();
            assertEquals(text(70000), get(local + "/video/51/big.mp4"));
            assertEquals("segment 0 of Speed and velocity", get(local + "/video/51/seg0.ts"));
            assertTrue(get(local + "/video/51/index.m3u8").contains("seg1.ts"));
            // The absolute URL pointed at /files/51/seg1.ts, yet the segment is stored under the
            // playlist's folder by its last path part.
            assertEquals("segment 1 of Speed and velocity", get(local + "/video/53/seg1.ts"));
            // The stored playlist no longer contains "http", so its absolute segment URLs were
            // rewritten.
            assertFalse(get(local + "/video/53/abs.m3u8").contains("http"));
            // quiz.json and poster.jpg come out of the extracted zip.
            assertTrue(get(local + "/video/61/quiz.json").contains("Unit of speed?"));
            assertEquals("poster of Motion quiz", get(local + "/video/61/poster.jpg"));
        } finally {
            server.stop();
        }
        // The key URL becomes a path relative to the playlist, with its query only when it has one.
        String key = "#EXT-X-KEY:METHOD=AES-128,URI=\"http://localhost:8089/keys/k%s\",IV=0x1\n";
        assertEquals(String.format(key, "1?t=a").replace("http://localhost:8089/", ""), FileManager.resolveAesKeyUrl(String.format(key, "1?t=a")));
        assertEquals(String.format(key, "2").replace("http://localhost:8089/", ""), FileManager.resolveAesKeyUrl(String.format(key, "2")));
    }

    @Test
    public void aZipEntryWithoutExtensionIsAFileAndAFailedReencodeCopyKeepsTheFolder() throws Exception {
        File zip = tmp.newFile("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An entry with no extension in its name, inside a folder.
            out.putNextEntry(new ZipEntry("docs/README"));
            out.write("read me".getBytes(UTF_8));
        }
        File dir = new File(tmp.getRoot(), "pack");
        // unzip returns true, and README ends up as a file rather than a folder.
        assertTrue(FileUtils.unzip(zip.getPath(), dir.getPath()));
        assertEquals("read me", new String(Files.readAllBytes(new File(dir, "docs/README").toPath()), UTF_8));

        // A file where the encoded folder should go makes the copy fail; the folder stays.
        config.set("PATH_ENCODE", "true");
        File notes = new File(config.get("documentroot"), "video/62/notes.pdf");
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), "notes".getBytes(UTF_8));
        // The parent of the encoded folder path is created as a plain file, so nothing can be made
        // under it.
        Files.write(new File(FileUtils.encodePath(notes.getParent())).getParentFile().toPath(), "x".getBytes(UTF_8));
        FileUtils.reencodeDirectory(notes.getParent());
        // After the failed copy the original file is still in place.
        assertTrue(notes.exists());
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The URL is the assertion message, so a failure names the request.
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    @Test
    public void aQueuedUploadIsPostedAsAMultipartFile() throws Exception {
        File file = local("/files/upload/u1.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "answer sheet".getBytes(UTF_8));
        // Queued under upload id "f1##photo"; the next line finds the row under "f1".
        FileManager.queueUpload(base + "/api/upload", file.getPath(), "f1##photo");
        JSONObject row = FileManager.getAllFilesToBeUploaded("f1").getJSONObject(0);

        assertEquals(200, FileManager.uploadFile(row.getString("server_url"), row.getString("local_url")).getStatusCode());
        // The backend keyed the content by the file name u1.txt.
        assertEquals("answer sheet", uploaded.get("u1.txt"));
    }
}

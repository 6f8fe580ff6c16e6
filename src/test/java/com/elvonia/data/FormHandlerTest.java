/*
 * Runs one SyncManager.syncForms pass against a local HttpServer that records every request as
 * method, path and body. The server answers /form/f2 with a one-item array holding a title and
 * every other path with a one-item array holding fid 9. The test queues one form download, one
 * file queued by the page and three form uploads. It then checks the six requests in the order
 * they arrived: the download comes first, and each upload is preceded by the file it sends.
 * Afterwards the fetched form must be a FORMDOWNLOAD pending event, the sent file must be deleted,
 * and the form and formupload tables must be empty.
 */
package com.elvonia.data;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import com.elvonia.core.bridge.CoreBootstrap;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.download2.FileManager;
import com.elvonia.sync2.SyncManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Forms down and up (job G4, syncForms) for forms the page queued, against a recording server. */
@RunWith(RobolectricTestRunner.class)
public class FormHandlerTest {

    @Test
    public void aQueuedFormIsFetchedIntoAPendingEventAndAQueuedFormIsSentAfterItsFile() throws Exception {
        // The test depends on a successful bootstrap; assertTrue stops it at once if initialize
        // returns false.
        assertTrue(CoreBootstrap.getInstance().initialize(RuntimeEnvironment.getApplication()));
        List<String> seen = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back into base below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is recorded as well, so the assertions can check the uploaded file's bytes
            // and the posted "content=" field.
            seen.add(exchange.getRequestMethod() + " " + path + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // The fid 9 answer is what a file upload returns; for form lab9 it replaces the file
            // field, giving {"photo":"9"} at index 4.
            byte[] reply = (path.equals("/form/f2") ? "[{\"title\":\"Survey\"}]" : "[{\"fid\":\"9\"}]").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            // Closing the exchange ends the response, so the client's read completes.
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            File answers = new File(RuntimeEnvironment.getApplication().getFilesDir(), "answers.txt");
            Files.write(answers.toPath(), "forty-two".getBytes(UTF_8));
            // as the bridge queues them: downloadForm(id, url), uploadFile(url, path, false), uploadForm(id, url, data);
            // a file queued by the page carries upload id "0", so only form "0" sends it
            FormHandler.queueDownload(base + "/form/f2", "f2");
            // Upload id "0" matches the id of the form queued on the next line, so that file goes
            // out just before form "0" (indexes 1 and 2).
            FileManager.queueUpload(base + "/upload", answers.getPath(), "0");
            FormHandler.queueUpload(base + "/submit", "0", "[{\"answer\":\"42\"}]");
            // a form's own file field "file##<upload url>##<path>" is sent first and posted as its server id
            File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
            Files.write(photo.toPath(), "photo bytes".getBytes(UTF_8));
            // The field value is "file##" + upload URL + "##" + path; the upload's fid 9 takes its
            // place in the posted JSON.
            FormHandler.queueUpload(base + "/submit", "lab9", "{\"photo\":\"file##" + base + "/upload##" + photo.getPath() + "\"}");
            // a form without files is posted as it is
            FormHandler.queueUpload(base + "/submit", "plain", "{\"answer\":\"7\"}");

            SyncManager.syncForms();

            // Six requests: 1 GET for f2, 2 for form "0" (file, then form), 2 for lab9 (photo,
            // then form) and 1 for plain.
            assertEquals(6, seen.size());
            // Each assertion uses the recorded request as its message, so a failure shows what
            // actually arrived at that index.
            assertTrue(seen.get(5), seen.get(5).startsWith("POST /submit ") && seen.get(5).endsWith("content={\"answer\":\"7\"}"));
            assertTrue(seen.get(3), seen.get(3).startsWith("POST /upload ") && seen.get(3).contains("photo bytes"));
            assertTrue(seen.get(4), seen.get(4).startsWith("POST /submit ") && seen.get(4).endsWith("content={\"photo\":\"9\"}"));
            assertTrue(seen.get(0), seen.get(0).startsWith("GET /form/f2 "));
            assertTrue(seen.get(1), seen.get(1).startsWith("POST /upload ") && seen.get(1).contains("forty-two"));
            assertTrue(seen.get(2), seen.get(2).startsWith("POST /submit ") && seen.get(2).endsWith("content=[{\"answer\":\"42\"}]"));
            // The stored events are read as a single JSON object, which is the f2 download
            // carrying the server's array as its event_data.
            JSONObject event = new JSONObject(PendingEventStore.getPendingEventsJson());
            assertEquals("f2", event.getString("name"));
            assertEquals("FORMDOWNLOAD", event.getString("event_type"));
            assertEquals("Survey", event.getJSONArray("event_data").getJSONObject(0).getString("title"));
            // A file queued by the page is deleted once it has been sent.
            assertFalse(answers.exists());
            assertEquals(0, DatabaseUtils.queryNumEntries(DatabaseManager.getInstance().getDatabase(), "form"));
            assertEquals(0, DatabaseUtils.queryNumEntries(DatabaseManager.getInstance().getDatabase(), "formupload"));
        } finally {
            // stop(0) frees the port without a grace period, and the finally block runs it even
            // when an assertion fails.
            server.stop(0);
        }
    }
}

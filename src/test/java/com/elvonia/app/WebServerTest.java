/*
 * Robolectric tests that start the app's embedded HTTP server through CoreBootstrap and send it
 * real requests at the address in the LOCALDOMAIN config key. Tests write files into the document
 * root with docFile and seed objects and relations through ObjectHandler. They then read status
 * codes, headers and bodies back through get and body, or through exchange when several requests
 * must share one socket. The AppConfig singleton and the CryptoFactory keys are shared with the
 * running server and persist across tests. For that reason setup clears the keys, and teardown
 * turns local auth and the transparent proxy back off. A test that changes any other key restores
 * it itself, as the auth test does with TIMEOUT.
 */
package com.elvonia.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.elvonia.auth.AuthUtils;
import com.elvonia.core.bridge.CoreBootstrap;
import com.elvonia.core.worker.BackgroundWorker;
import com.elvonia.crypto.CryptoFactory;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.server.handlers.FileRequestHandler;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

    /**
     * The singleton is the one the running server reads, so a set here changes how it answers the
     * next request.
     */
    private final AppConfig config = AppConfig.getInstance();
    private Context context;

    /** The local server as the app starts it: CoreBootstrap.initialize (config, document root, port, handlers). */
    @Before
    public void startServer() {
        context = RuntimeEnvironment.getApplication();
        LogHolder.setLogger(new BackgroundWorker(context));
        // If initialize returns false the test fails here, before any request reaches a server
        // that may not be listening.
        assertTrue(CoreBootstrap.getInstance().initialize(context));
        // Keys are cleared after start so a key left by an earlier test plays no part in this one.
        CryptoFactory.clearKeys();
    }

    @After
    public void resetAuthAndKeys() {
        CryptoFactory.clearKeys();
        // Values are strings; writing "false" puts the next test back on the unauthenticated,
        // non-proxied path.
        config.set("local_auth", "false");
        config.set("transparant_proxy_enable", "false");
    }

    /**
     * Only prepares the connection, and nothing is sent until a caller reads the response code or
     * a stream, which is why nids can still turn it into a POST. A null range sends no Range
     * header.
     */
    private HttpURLConnection get(String path, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(config.get("LOCALDOMAIN") + path).openConnection();
        if (range != null)
            c.setRequestProperty("Range", range);
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        // HttpURLConnection throws from getInputStream on codes from 400 up, so those bodies come
        // from the error stream; that stream is null when no body was sent, which gives an empty
        // array.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }

    /** Sends the GETs on one kept-alive connection and returns everything that came back. */
    private String exchange(String... paths) throws Exception {
        // A raw socket shows whether requests share one connection, which HttpURLConnection hides;
        // the port comes from CoreBootstrap rather than LOCALDOMAIN.
        try (Socket socket = new Socket("localhost", CoreBootstrap.getInstance().getPort())) {
            StringBuilder requests = new StringBuilder();
            // All requests are pipelined in one write, and only the last asks the server to close.
            // For paths a and b the bytes are "GET a HTTP/1.1", Host, a blank line, then "GET b",
            // Host, Connection: close and a blank line.
            for (int i = 0; i < paths.length; i++)
                requests.append("GET ").append(paths[i]).append(" HTTP/1.1\r\nHost: localhost\r\n")
                        .append(i == paths.length - 1 ? "Connection: close\r\n\r\n" : "\r\n");
            socket.getOutputStream().write(requests.toString().getBytes(UTF_8));
            // Returns only once the server closes the socket after the last reply, so a server
            // that ignored Connection: close would block here.
            return new String(socket.getInputStream().readAllBytes(), UTF_8);
        }
    }

    private File docFile(String uri, byte[] content) throws Exception {
        // The path is built with CommonUtils.resolveInternalPath and then FileUtils.encodePath,
        // and the tests expect a GET of the same URI to return these bytes.
        File file = new File(FileUtils.encodePath(CommonUtils.resolveInternalPath(uri)));
        // Creates any missing folders of the served path; folders that already exist are left as
        // they are.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void webAppPagesComeFromTheApkAssets() throws Exception {
        // client_name picks the web app's asset folder, and the /app/ prefix maps the rest of the
        // path into the APK assets, as the byte comparison below checks.
        String page = config.get("client_name") + "/html/index.html";
        HttpURLConnection c = get("/app/" + page, null);
        assertEquals(200, c.getResponseCode());
        assertEquals("text/html", c.getContentType());
        try (InputStream asset = context.getAssets().open(page)) {
            assertArrayEquals(asset.readAllBytes(), body(c));
        }
    }

    @Test
    public void documentRootFilesAreServedAndAMissingOneIsNotFound() throws Exception {
        docFile("/docs/page.html", "<p>page</p>".getBytes(UTF_8));
        HttpURLConnection c = get("/docs/page.html", null);
        assertEquals(200, c.getResponseCode());
        // Range support is advertised for document-root files, and the encrypted MP4 test below
        // relies on it.
        assertEquals("bytes", c.getHeaderField("Accept-Ranges"));
        assertEquals("<p>page</p>", new String(body(c), UTF_8));

        // With the transparent proxy off, missing files under both /docs and /video give 404.
        assertEquals(404, get("/docs/missing.html", null).getResponseCode());
        assertEquals(404, get("/video/missing.mp4", null).getResponseCode());
    }

    /** Offline with the transparent proxy on, a missing script gets the content-incomplete redirect and other files not found. */
    @Test
    public void offlineAMissingProxiedScriptRedirectsToContentIncomplete() throws Exception {
        // networkStatus is static, hence the null target, and private, hence setAccessible; it is
        // set to the storage of the logger from setup before the network is removed.
        Field network = FileRequestHandler.class.getDeclaredField("networkStatus");
        network.setAccessible(true);
        network.set(null, LogHolder.getLogger().getStorage());
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        config.set("transparant_proxy_enable", "true");
        // The pattern matches both app.js and app.css, yet only the script gets the redirect page,
        // so the outcome does not rest on this list alone.
        config.set("downloadfilelist", "(.*)(\\.js|\\.css)");

        HttpURLConnection c = get("/sites/all/app.js", null);
        // The redirect is a 200 whose body names the content-incomplete page, not an HTTP 3xx
        // reply.
        assertEquals(200, c.getResponseCode());
        assertTrue(new String(body(c), UTF_8).contains("/platform/html/contentIncomplete.html"));
        assertEquals(404, get("/sites/all/app.css", null).getResponseCode());
    }

    @Test
    public void aRangeOfAnEncryptedMp4ComesBackDecrypted() throws Exception {
        // A fresh random key is registered for content; teardown clears it again.
        CryptoFactory.setKeyWithAlgorithm(CryptoUtils.generateRandomKeyHex(), "algo", "content");
        byte[] plain = new byte[200000];
        // A fixed seed gives the same plaintext on every run, so a failure reproduces.
        new Random(7).nextBytes(plain);
        // docFile creates the folders and an empty file at the served path, and the encrypting
        // stream then writes the ciphertext to it.
        File file = docFile("/video/clip.mp4", new byte[0]);
        try (OutputStream out = CryptoFactory.createEncryptingStream(file.getAbsolutePath())) {
            out.write(plain);
        }
        // The first 100 bytes on disk must differ from the plaintext, so a matching range below
        // shows the server decrypted rather than copied.
        assertFalse(Arrays.equals(Arrays.copyOf(plain, 100), Arrays.copyOf(Files.readAllBytes(file.toPath()), 100)));

        // The range 65000 to 66999 is inclusive, so it covers 2000 bytes. That equals
        // copyOfRange(plain, 65000, 67000), whose end is exclusive, and the total after the slash
        // is the plaintext size 200000.
        HttpURLConnection c = get("/video/clip.mp4", "bytes=65000-66999");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 65000-66999/200000", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(plain, 65000, 67000), body(c));

        c = get("/video/clip.mp4", "bytes=200000-");
        assertEquals(416, c.getResponseCode());
        assertEquals("bytes */200000", c.getHeaderField("Content-Range"));
    }

    @Test
    public void pingAnswersPeersWithTheClientName() throws Exception {
        // The reply is a JSON object whose clientname field equals the client_name config value.
        HttpURLConnection c = get("/ping", null);
        assertEquals(200, c.getResponseCode());
        assertEquals(config.get("client_name"), new JSONObject(new String(body(c), UTF_8)).getString("clientname"));
    }

    @Test
    public void localAuthRefusesUnsignedUrlsAndPassesSignedOnes() throws Exception {
        docFile("/docs/page.html", "<p>page</p>".getBytes(UTF_8));
        // With local_auth on, getAuthenticatedUrl adds an authtoken query parameter to the URL.
        config.set("local_auth", "true");
        String signed = AuthUtils.getAuthenticatedUrl(config.get("LOCALDOMAIN") + "/docs/page.html", "GET");
        assertTrue(signed.contains("authtoken="));

        // The unsigned request follows a signed one on the same connection: it must not pass on its query.
        String replies = exchange(signed.substring(config.get("LOCALDOMAIN").length()), "/docs/page.html");
        // Replies arrive in request order, so the signed request's 200 must come before the
        // unsigned one's 403; on failure the message prints the whole exchange.
        int first = replies.indexOf("HTTP/1.1 200"), second = replies.indexOf("HTTP/1.1 403");
        assertTrue(replies, first >= 0 && second > first && replies.contains("<p>page</p>"));
        // A query without a valid token is refused as well.
        assertEquals(403, get("/docs/page.html?x=1", null).getResponseCode());
        // A link signed with an expiry already past is refused.
        String timeout = config.get("TIMEOUT");
        // The expiry is fixed when the link is signed, so at -1 it already lies before the
        // request. TIMEOUT is restored right after signing so that later signing uses the usual
        // value.
        config.set("TIMEOUT", "-1");
        String expired = AuthUtils.getAuthenticatedUrl(config.get("LOCALDOMAIN") + "/docs/page.html", "GET");
        config.set("TIMEOUT", timeout);
        assertEquals(403, get(expired.substring(config.get("LOCALDOMAIN").length()), null).getResponseCode());
        // Web app pages under /app/ still answer 200 without a token while local auth is on.
        assertEquals(200, get("/app/" + config.get("client_name") + "/html/index.html", null).getResponseCode());
    }

    /** The nids of a content API reply: a GET with the query, or a POST with it as the form body. */
    private String nids(String path, String form) throws Exception {
        // The connection is not yet open, so setDoOutput still turns it into a POST, and writing
        // the form sends it.
        HttpURLConnection c = get(path, null);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(UTF_8));
        }
        // The path is the failure message, naming the call that failed.
        assertEquals(path, 200, c.getResponseCode());
        JSONArray items = new JSONArray(new String(body(c), UTF_8));
        StringBuilder ids = new StringBuilder();
        // Joins the nid of each reply object with commas in reply order. Objects k1 and k2 give
        // "k1,k2", and an empty array gives an empty string.
        for (int i = 0; i < items.length(); i++) ids.append(ids.length() > 0 ? "," : "").append(items.getJSONObject(i).getString("nid"));
        return ids.toString();
    }

    @Test
    public void contentAndPeerApiAnswerFromTheObjectStore() throws Exception {
        // group g1 > category c1 > courses k1 (also in g1) and k2; course k1 > chapter h1
        for (String object : new String[]{"group/g1", "category/c1", "course/k1", "course/k2", "chapter/h1"}) {
            String[] o = object.split("/");
            // Each object's content is JSON holding only its nid, the one field the API replies
            // are read back for.
            ObjectHandler.saveObject(o[0], o[1], "content", "{\"nid\":\"" + o[1] + "\"}");
        }
        ObjectHandler.addRelation("group", "g1", "category", "c1", "");
        ObjectHandler.addRelation("group", "g1", "course", "k1", "");
        // The last argument is 0 for k1 and 1 for k2, and the course list below comes back as k1
        // then k2.
        ObjectHandler.addRelation("category", "c1", "course", "k1", "0");
        ObjectHandler.addRelation("category", "c1", "course", "k2", "1");
        ObjectHandler.addRelation("course", "k1", "chapter", "h1", "");
        // A one-byte file gives the download-list call exactly one file under docs.
        docFile("/docs/page.html", new byte[1]);

        assertEquals("{\"nid\":\"k1\"}", new String(body(get("/api/getcoursefromid?nid=k1", null)), UTF_8));
        assertEquals("c1", nids("/api/getallcategory?groupid=g1", null));
        // An empty groups parameter gives every course of c1, while groups=g1 keeps only k1, the
        // one course also related to g1.
        assertEquals("k1,k2", nids("/api/getcoursesforcategory?nid=c1&groups=", null));
        assertEquals("k1", nids("/api/getcoursesforcategory?nid=c1&groups=g1", null));
        // The chapters call is sent as a POST with the nid in the form body.
        assertEquals("h1", nids("/api/getchaptersforcourse", "nid=k1"));
        // The peer sync call returns every stored object of the type, here both courses.
        assertEquals("k1,k2", nids("/peersync/getmodifiedobjectbytype?type=course", null));
        JSONArray files = new JSONArray(new String(body(get("/api/getlistoffilestodownload?path=docs", null)), UTF_8));
        // localurl is the server path with a leading slash, though the query named the folder
        // without one.
        assertEquals("/docs/page.html", files.getJSONObject(0).getString("localurl"));
        assertEquals(1, files.length());
        // without a query or form body the API passes the request on
        assertEquals(404, get("/api/getcoursefromid", null).getResponseCode());
    }
}

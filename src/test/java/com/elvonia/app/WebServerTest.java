package com.elvonia.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elvonia.auth.AuthUtils;
import com.elvonia.core.CoreApplication;
import com.elvonia.core.assets.AssetRequestHandler;
import com.elvonia.crypto.CryptoFactory;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.ComponentProvider;
import com.elvonia.handlers.MediaFileHandler;
import com.elvonia.server.handlers.FileRequestHandler;
import com.elvonia.server.handlers.LocalAuthHandler;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final AppConfig config = AppConfig.getInstance();
    private Context context;
    private WebServer server;

    /** A provider whose objects answer "", false, 0 or another such object. */
    private static Object quiet(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            Class<?> r = m.getReturnType();
            if (r.isInterface()) return quiet(r);
            if (r == String.class) return "";
            if (r == boolean.class) return false;
            return r == int.class ? 0 : null;
        });
    }

    /** Config, document root and handlers as CoreBootstrap.initialize and startServer set them (on a free port). */
    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        CoreApplication.setAppContext(context);
        LogHolder.setLogger((ComponentProvider) quiet(ComponentProvider.class));
        config.load(context.getAssets().open("config.txt"));
        config.set("encryptedfilelist", "(.*)(\\.ts|\\.mp4|\\.mp3|\\.png|\\.jpeg|\\.jpg|\\.toc|\\.txt|\\.quiz|\\.page|\\.zip|\\.cid|\\.m3u8)");
        config.set("downloadfilelist", "(.*)(\\.png|\\.jpeg|\\.jpg|\\.gif)");
        config.set("medialist", "(.*)(\\.ts|\\.mp3|\\.mp4|\\.emp4|\\.png|\\.jpeg|\\.jpg)");
        config.set("documentroot", tmp.getRoot().getAbsolutePath());
        config.set("local_auth", "false");
        CryptoFactory.clearKeys();

        server = new WebServer(null, 0, config.get("documentroot"), config.get("encryptedfilelist"), "");
        server.addRouteHandler(new AssetRequestHandler());
        server.addRouteHandler(new LocalAuthHandler());
        server.addRouteHandler(new MediaFileHandler());
        server.addRouteHandler(new FileRequestHandler());
        server.start();
        config.set("LOCALDOMAIN", "http://localhost:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
        CryptoFactory.clearKeys();
        config.set("local_auth", "false");
    }

    private HttpURLConnection get(String path, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(config.get("LOCALDOMAIN") + path).openConnection();
        if (range != null)
            c.setRequestProperty("Range", range);
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }

    /** Sends the GETs on one kept-alive connection and returns everything that came back. */
    private String exchange(String... paths) throws Exception {
        try (Socket socket = new Socket("localhost", server.getPort())) {
            StringBuilder requests = new StringBuilder();
            for (int i = 0; i < paths.length; i++)
                requests.append("GET ").append(paths[i]).append(" HTTP/1.1\r\nHost: localhost\r\n")
                        .append(i == paths.length - 1 ? "Connection: close\r\n\r\n" : "\r\n");
            socket.getOutputStream().write(requests.toString().getBytes(UTF_8));
            return new String(socket.getInputStream().readAllBytes(), UTF_8);
        }
    }

    private File docFile(String uri, byte[] content) throws Exception {
        File file = new File(FileUtils.encodePath(CommonUtils.resolveInternalPath(uri)));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void webAppPagesComeFromTheApkAssets() throws Exception {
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
        assertEquals("bytes", c.getHeaderField("Accept-Ranges"));
        assertEquals("<p>page</p>", new String(body(c), UTF_8));

        assertEquals(404, get("/docs/missing.html", null).getResponseCode());
        assertEquals(404, get("/video/missing.mp4", null).getResponseCode());
    }

    @Test
    public void aRangeOfAnEncryptedMp4ComesBackDecrypted() throws Exception {
        CryptoFactory.setKeyWithAlgorithm(CryptoUtils.generateRandomKeyHex(), "algo", "content");
        byte[] plain = new byte[200000];
        new Random(7).nextBytes(plain);
        File file = docFile("/video/clip.mp4", new byte[0]);
        try (OutputStream out = CryptoFactory.createEncryptingStream(file.getAbsolutePath())) {
            out.write(plain);
        }
        assertFalse(Arrays.equals(Arrays.copyOf(plain, 100), Arrays.copyOf(Files.readAllBytes(file.toPath()), 100)));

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
        HttpURLConnection c = get("/ping", null);
        assertEquals(200, c.getResponseCode());
        assertEquals(config.get("client_name"), new JSONObject(new String(body(c), UTF_8)).getString("clientname"));
    }

    @Test
    public void localAuthRefusesUnsignedUrlsAndPassesSignedOnes() throws Exception {
        docFile("/docs/page.html", "<p>page</p>".getBytes(UTF_8));
        config.set("local_auth", "true");
        String signed = AuthUtils.getAuthenticatedUrl(config.get("LOCALDOMAIN") + "/docs/page.html", "GET");
        assertTrue(signed.contains("authtoken="));

        // The unsigned request follows a signed one on the same connection: it must not pass on its query.
        String replies = exchange(signed.substring(config.get("LOCALDOMAIN").length()), "/docs/page.html");
        int first = replies.indexOf("HTTP/1.1 200"), second = replies.indexOf("HTTP/1.1 403");
        assertTrue(replies, first >= 0 && second > first && replies.contains("<p>page</p>"));
        assertEquals(403, get("/docs/page.html?x=1", null).getResponseCode());
        assertEquals(200, get("/app/" + config.get("client_name") + "/html/index.html", null).getResponseCode());
    }
}

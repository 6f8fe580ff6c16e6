/*
 * Tests the download2 HTTP helpers. parseGmtDate must read a Date-header string while the default
 * locale is German. HttpHelper get and post must reach a local HttpServer that records method, raw
 * query and body. The query must carry this device's id and the stored user id, and the posted
 * JSON must arrive as a content= field.
 */
package com.elvonia.download2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvonia.app.LogHolder;
import com.elvonia.core.bridge.CoreBootstrap;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    /** A server's Date header parses whatever the default locale. */
    @Test
    public void serverDatesParseInAnyLocale() {
        Locale locale = Locale.getDefault();
        try {
            // German day and month names differ from "Sun" and "Nov", so a parser that followed
            // the default locale would fail here.
            Locale.setDefault(Locale.GERMANY);
            // The expected value is that instant in milliseconds since the epoch.
            assertEquals(784111777000L, CommonUtils.parseGmtDate("Sun, 06 Nov 1994 08:49:37 GMT"));
        } finally {
            // Restores the original locale so later tests are not affected.
            Locale.setDefault(locale);
        }
    }

    /** get and post reach a server on localhost with this device's id and the stored user id (the uid= of buildUrl). */
    @Test
    public void getAndPostReachTheServerAsThisDeviceAndTheStoredUser() throws Exception {
        assertTrue(CoreBootstrap.getInstance().initialize(RuntimeEnvironment.getApplication()));
        LogHolder.getLogger().getPreferences().setUserId("u42");
        List<String> seen = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // The reply carries the request count, so "reply 1" and "reply 2" show which call got
            // which response.
            byte[] reply = ("reply " + seen.size()).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/api/notes/create?auth=true";
            ApiResult got = new HttpHelper().get(url);
            ApiResult posted = new HttpHelper().post(url, "[{\"note\":\"n\"}]");
            assertEquals("reply 1", got.getBody());
            assertEquals(200, posted.getStatusCode());
            assertEquals("reply 2", posted.getBody());

            String device = LogHolder.getLogger().getStorage().getDeviceId();
            assertTrue(device.length() > 0);
            for (String request : seen)
                assertTrue(request, request.contains("&deviceid=" + device + "&") && request.contains("&uid=u42"));
            assertTrue(seen.get(0), seen.get(0).startsWith("GET "));
            // The post body is sent as a form field, content=<json>.
            assertTrue(seen.get(1), seen.get(1).startsWith("POST ") && seen.get(1).endsWith(" content=[{\"note\":\"n\"}]"));
        } finally {
            server.stop(0);
        }
    }
}

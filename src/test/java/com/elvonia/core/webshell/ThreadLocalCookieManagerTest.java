/*
 * Checks that ThreadLocalCookieManager copies only a response's Set-Cookie value into the WebView
 * CookieManager, and that CoreBootstrap.clearCookies removes it again. The bootstrap is
 * initialized with the Robolectric application first.
 */
package com.elvonia.core.webshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.CookieManager;

import com.elvonia.core.bridge.CoreBootstrap;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThreadLocalCookieManagerTest {

    @Test
    public void aResponseCookieReachesTheWebViewNoOtherHeaderDoesAndClearingRemovesIt() throws Exception {
        CoreBootstrap.getInstance().initialize(RuntimeEnvironment.getApplication());
        URI page = new URI("http://localhost:9999/app/demo/html/index.html");
        Map<String, List<String>> response = new HashMap<>();
        // The null key carries the status line, as in HttpURLConnection header maps. Neither it
        // nor Cache-Control may turn into a cookie, so the stored cookie must be exactly
        // session=abc.
        response.put(null, Collections.singletonList("HTTP/1.1 200 OK"));
        response.put("Cache-Control", Collections.singletonList("max-age=60"));
        response.put("Set-Cookie", Collections.singletonList("session=abc"));
        ThreadLocalCookieManager cookies = new ThreadLocalCookieManager();
        // a thread of the page's own; the background threads share no cookies
        Thread request = new Thread(() -> cookies.put(page, response));
        // join() makes sure put has finished on the other thread before the cookie is read on this
        // one.
        request.start();
        request.join();
        assertEquals("session=abc", CookieManager.getInstance().getCookie(page.toString()));

        CoreBootstrap.getInstance().clearCookies();
        assertNull(CookieManager.getInstance().getCookie(page.toString()));
    }
}

/*
 * Bridges java.net cookie handling to the Android WebView cookie store, so HTTP code that uses
 * this as its cookie handler shares cookies with the WebView. get builds a single Cookie request
 * header from the WebView store, and put copies Set-Cookie and Set-Cookie2 response values into
 * it. Both methods lock on the shared Android manager, and both skip the store entirely on a
 * thread named BACKGROUND_THREAD.
 */
package com.elvonia.core.webshell;

import java.net.CookieManager;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadLocalCookieManager extends CookieManager {

    private final android.webkit.CookieManager androidCookieManager;

    public ThreadLocalCookieManager() {
        super();
        androidCookieManager = android.webkit.CookieManager.getInstance();
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {

        synchronized (androidCookieManager) {
            String threadName = Thread.currentThread().getName();

            if (threadName.equals("BACKGROUND_THREAD")) {
                // No cookies are shared with the background thread
                return new HashMap<String, List<String>>();
            }
            String uriString = uri.toString();
            Map<String, List<String>> response = new HashMap<String, List<String>>();
            // getCookie returns every cookie for the URL as one string, so a single header value
            // carries them all; with none stored the map stays empty.
            String cookie = androidCookieManager.getCookie(uriString);
            if (cookie != null) {
                response.put("Cookie", Collections.singletonList(cookie));
            }
            return response;
        }

    }

    @Override
    public void put(URI uri, Map<String, List<String>> headers) {
        synchronized (androidCookieManager) {
            String threadName = Thread.currentThread().getName();
            // Cookies received on the background thread are dropped rather than stored.
            if (threadName.equals("BACKGROUND_THREAD")) {
                return;
            }

            String uriString = uri.toString();

            for (String key : headers.keySet()) {
                // Only the cookie headers hold cookies; the status line has a null key.
                if (!"Set-Cookie".equalsIgnoreCase(key) && !"Set-Cookie2".equalsIgnoreCase(key)) {
                    continue;
                }
                List<String> cookies = headers.get(key);
                // Each header value is passed unchanged to setCookie under the request URI.
                for (String cookie : cookies) {
                    androidCookieManager.setCookie(uriString, cookie);
                }
            }
        }
    }
}

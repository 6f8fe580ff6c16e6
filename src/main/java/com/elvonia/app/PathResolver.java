/*
 * Contract for resolving a request path, plus MIME type lookup.
 */
package com.elvonia.app;

public interface PathResolver {
    String resolvePath(Http.Request r, String path);
    String getMimeType(String path);
}

/*
 * Handles one URI with its request, given a PathResolver for path lookups.
 */
package com.elvonia.app;

public interface RouteHandler {
    Http.Response handle(String uri, Http.Request request, PathResolver pathResolver);
}

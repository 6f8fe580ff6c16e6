/*
 * Builds Http.Response objects for file, stream and text bodies. Text and stream responses carry
 * an Accept-Ranges: bytes header, while file responses do not. The 404, 403 and 500 helpers wrap
 * textResponse with a plain-text body and a fixed prefix.
 */
package com.elvonia.app;

import java.io.File;
import java.io.InputStream;

public class ResponseFactory {

    public static Http.Response notFoundResponse() {
        return textResponse(Http.Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
    }



    public static Http.Response fileResponse(Http.Response.Status status, String mime, File file) {
        return new Http.Response(status, mime, file);
    }


    public static Http.Response streamResponse(Http.Response.Status status, String mime, InputStream decryptedBytes) {
        Http.Response basicResponse = new Http.Response(status, mime, decryptedBytes);
        basicResponse.addHeader("Accept-Ranges", "bytes");
        return basicResponse;


    }

    public static Http.Response textResponse(Http.Response.Status status, String mime, String response) {
        Http.Response basicResponse = new Http.Response(status, mime, response);
        basicResponse.addHeader("Accept-Ranges", "bytes");
        return  basicResponse;

    }

    /**
     * The body is the prefix followed by content, e.g. content "x" gives "FORBIDDEN: x".
     */
    public static Http.Response forbiddenResponse(String content) {
        return textResponse(Http.Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: " + content);
    }

    public static Http.Response internalErrorResponse(String content) {
        return textResponse(Http.Response.Status.INTERNAL_ERROR, "text/plain", "INTERNAL ERRROR: " + content);
    }
}

package com.elvonia.app;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Request and response types of the local server (WebServer). The request reads a NanoHTTPD session.
 */
public class Http {

    public enum Method { GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH, PROPFIND, PROPPATCH, MKCOL, MOVE, COPY, LOCK, UNLOCK }

    public static class Request {
        private final NanoHTTPD.IHTTPSession session;

        Request(NanoHTTPD.IHTTPSession session) {
            this.session = session;
        }

        public String getUri() {
            return session.getUri();
        }

        /**
         * The raw query string (after parseBody, the url-encoded form body), null when there is none.
         * A kept-alive NanoHTTPD session keeps the previous request's string, so it counts only with parameters.
         */
        public String getQueryParameterString() {
            return session.getParameters().isEmpty() ? null : session.getQueryParameterString();
        }

        public String getQuery() {
            return getQueryParameterString();
        }

        /** Header names are lower case. */
        public Map<String, String> getHeaders() {
            return session.getHeaders();
        }

        public Method getMethod() {
            return Method.valueOf(session.getMethod().name());
        }

        public void parseBody(Map<String, String> files) throws IOException {
            try {
                session.parseBody(files);
            } catch (NanoHTTPD.ResponseException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    public static class Response {
        public enum Status { OK, FORBIDDEN, NOT_FOUND, INTERNAL_ERROR }

        final Status status;
        final String mime;
        /** A File, an InputStream or a String. */
        final Object data;
        final Map<String, String> headers = new LinkedHashMap<>();

        public Response(Status status, String mime, File file) {
            this(status, mime, (Object) file);
        }

        public Response(Status status, String mime, InputStream in) {
            this(status, mime, (Object) in);
        }

        public Response(Status status, String mime, String text) {
            this(status, mime, (Object) text);
        }

        private Response(Status status, String mime, Object data) {
            this.status = status;
            this.mime = mime;
            this.data = data;
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }
    }
}

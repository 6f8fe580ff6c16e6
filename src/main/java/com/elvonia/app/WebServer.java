/*
 * Serves HTTP for the app on NanoHTTPD. serve answers GET /ping itself, then asks each added
 * RouteHandler in turn and sends the first non-null Http.Response, or not-found when none answers.
 * send converts an Http.Response by the kind of its data and passes File data to sendFile, which
 * decrypts listed content and serves a single byte range. Handlers get this server as their
 * PathResolver for path and MIME lookups.
 */
package com.elvonia.app;

import com.elvonia.crypto.CryptoFactory;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

/**
 * The app's local HTTP server on NanoHTTPD: runs the route handlers in the order they were added
 * (a null answer passes on), answers /ping for peers, and sends files decrypted and by byte range.
 */
public class WebServer extends NanoHTTPD implements PathResolver {

    private static final Map<String, String> MIME_TYPES = new HashMap<>();
    static {
        // Flat pairs of extension then MIME type; the loop steps by two, so an entry added without
        // its partner would shift every later pair.
        String[] types = {"html", "text/html", "htm", "text/html", "css", "text/css", "js", "application/javascript",
                "json", "application/json", "xml", "text/xml", "txt", "text/plain", "png", "image/png", "jpg", "image/jpeg",
                "jpeg", "image/jpeg", "gif", "image/gif", "svg", "image/svg+xml", "ico", "image/x-icon", "mp4", "video/mp4",
                "mp3", "audio/mpeg", "m3u8", "application/vnd.apple.mpegurl", "ts", "video/mp2t", "pdf", "application/pdf",
                "zip", "application/zip", "woff", "font/woff", "woff2", "font/woff2", "ttf", "font/ttf"};
        for (int i = 0; i < types.length; i += 2)
            MIME_TYPES.put(types[i], types[i + 1]);
    }

    private final List<RouteHandler> handlers = new ArrayList<>();
    /**
     * A regular expression matched case-insensitively anywhere in the request uri; an empty string
     * turns decryption off.
     */
    private final String encryptedFileList;

    /** host null listens on every interface; the document root is the one CommonUtils resolves against. */
    public WebServer(String host, int port, String documentRoot, String encryptedFileList, String unused) {
        super(host, port);
        this.encryptedFileList = encryptedFileList;
    }

    public void addRouteHandler(RouteHandler handler) {
        handlers.add(handler);
    }

    public int getPort() {
        return getListeningPort();
    }

    @Override
    public String resolvePath(Http.Request r, String path) {
        return CommonUtils.resolveInternalPath(path);
    }

    /** The MIME type for the path's extension, "" when unknown. */
    @Override
    public String getMimeType(String path) {
        // Only the last path segment counts, so a dot in a directory name is ignored: "a.b/c"
        // gives "" while "x/Clip.MP4" gives "video/mp4" after lowercasing.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : MIME_TYPES.get(name.substring(dot + 1).toLowerCase());
        return type == null ? "" : type;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        // Checked before any handler, so no route can take over /ping; JSONObject.quote turns the
        // client name into a valid JSON string.
        if (session.getMethod() == Method.GET && uri.equals("/ping"))
            return send(session, ResponseFactory.textResponse(Http.Response.Status.OK, "application/json",
                    "{\"clientname\":" + JSONObject.quote(AppConfig.getInstance().get("client_name")) + "}"));
        Http.Request request = new Http.Request(session);
        for (RouteHandler handler : handlers) {
            Http.Response response = handler.handle(uri, request, this);
            if (response != null)
                return send(session, response);
        }
        return send(session, ResponseFactory.notFoundResponse());
    }

    private Response send(IHTTPSession session, Http.Response r) {
        Response res;
        // sendFile sets its own status and headers, so the status and headers on r are not used
        // for file responses.
        if (r.data instanceof File)
            return sendFile(session, r.mime, (File) r.data);
        // Maps by name, which works because each Http.Response.Status constant has a NanoHTTPD
        // status of the same name.
        Response.Status status = Response.Status.valueOf(r.status.name());
        if (r.data instanceof InputStream)
            res = newChunkedResponse(status, r.mime, (InputStream) r.data);
        else
            res = newFixedLengthResponse(status, r.mime, (String) r.data);
        for (Map.Entry<String, String> h : r.headers.entrySet())
            res.addHeader(h.getKey(), h.getValue());
        return res;
    }

    /**
     * Content whose uri is in the encrypted list goes out decrypted. "Range: bytes=a-b" (or "a-") gets
     * 206 with Content-Range, or 416 when it starts past the end.
     */
    private Response sendFile(IHTTPSession session, String mime, File file) {
        if (!file.isFile())
            return send(session, ResponseFactory.notFoundResponse());
        String uri = session.getUri();
        try {
            InputStream in;
            long total;
            // Both checks must pass: the uri matches the list pattern, and CommonUtils also
            // reports it as encrypted. The "content" keys are loaded before the decrypting stream
            // is built from the file on disk.
            if (encryptedFileList.length() > 0 && Pattern.compile(encryptedFileList, Pattern.CASE_INSENSITIVE).matcher(uri).find()
                    && CommonUtils.isEncryptedFile(uri)) {
                CryptoUtils.loadKeys("content");
                in = CryptoFactory.createDecryptingStream(uri, file.getAbsolutePath());
                total = in.available();
            } else {
                in = new FileInputStream(file);
                total = file.length();
            }
            Response res;
            String range = session.getHeaders().get("range");
            if (range == null || !range.startsWith("bytes=")) {
                res = newFixedLengthResponse(Response.Status.OK, mime, in, total);
            } else {
                String[] ends = range.substring(6).split("-", 2);
                long start = Long.parseLong(ends[0].trim());
                // A missing end, or one past the content, is clamped to the last byte: with 1000
                // bytes, "bytes=900-" and "bytes=900-5000" both give end 999 and a 100-byte body.
                long end = ends.length < 2 || ends[1].trim().isEmpty() ? total - 1 : Math.min(Long.parseLong(ends[1].trim()), total - 1);
                if (start > end) {
                    in.close();
                    res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.addHeader("Content-Range", "bytes */" + total);
                } else {
                    // skip may move fewer bytes than asked, so it repeats until start bytes are
                    // passed or it stops making progress.
                    for (long left = start, n; left > 0 && (n = in.skip(left)) > 0; )
                        left -= n;
                    res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, in, end - start + 1);
                    res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + total);
                }
            }
            res.addHeader("Accept-Ranges", "bytes");
            return res;
        } catch (Exception e) {
            // A malformed range number or a read or decrypt failure ends here as a 500 response.
            return send(session, ResponseFactory.internalErrorResponse("Reading file failed"));
        }
    }
}

/*
 * Sends one multipart/form-data POST to a single URL. The constructor opens the connection and its
 * request body, each addFilePart call streams one file in as a part, and finish writes the closing
 * boundary, sends the request and reads the reply. Calls must follow that order, and finish
 * disconnects, so each instance serves one request.
 */
package com.elvonia.http;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Posts files to one URL as multipart/form-data and reads the reply.
 */
public class MultipartUploader {
    private static final String CRLF = "\r\n";
    private final String boundary = "----" + Long.toHexString(System.nanoTime());
    private final String charset;
    private final HttpURLConnection conn;
    private final OutputStream out;

    public MultipartUploader(String url, String charset) throws IOException {
        this.charset = charset;
        conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Every request property is set before the output stream is opened, because headers cannot
        // change once the body has started.
        out = conn.getOutputStream();
    }

    public void addFilePart(String field, File file) throws IOException {
        // The type is guessed from the file extension, and an unknown extension falls back to
        // application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + file.getName() + "\"" + CRLF
                + "Content-Type: " + (type == null ? "application/octet-stream" : type) + CRLF + CRLF);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; )
                out.write(buf, 0, n);
        }
        write(CRLF);
    }

    /** Ends the body and returns the status, with the reply text for a 2xx status ("" otherwise). */
    public HttpResponse finish() throws IOException {
        write("--" + boundary + "--" + CRLF);
        out.close();
        int code = conn.getResponseCode();
        StringBuilder body = new StringBuilder();
        // Integer division maps any status from 200 to 299 to 2. For example, 204 gives 2 and 404
        // gives 4.
        if (code / 100 == 2) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset))) {
                // readLine strips line breaks, so the lines of a multi-line reply are joined with
                // no separator.
                for (String line; (line = reader.readLine()) != null; )
                    body.append(line);
            }
        }
        conn.disconnect();
        return new HttpResponse(code, body.toString());
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(charset));
    }
}

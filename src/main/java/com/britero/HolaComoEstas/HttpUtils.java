package com.britero.HolaComoEstas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public class HttpUtils {
    /**
     * Redirects between http and https are not followed by HttpURLConnection itself, so they are
     * followed here, up to this many.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Opens and connects a GET request; the Accept and User-Agent headers are set only when given.
     * The returned connection has already followed any redirects.
     */
    static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            // The connection follows same-protocol redirects itself; an http to https hop comes
            // back as a 3xx code and is handled by this loop.
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
            connection.connect();
            // getResponseCode waits for the status line, so code and Location are read from the
            // finished response.
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // After MAX_REDIRECTS, or on a 3xx with no Location, the 3xx connection is returned as
            // is, and downloadToFile then throws on it.
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                // Location may be relative, so it is resolved against the URL this connection
                // actually reached.
                url = new URL(connection.getURL(), location).toString();
                // The previous hop's connection is dropped before the next one opens.
                connection.disconnect();
            } else return connection;
        }
    }

    /**
     * Compares only the media type, the part before any ';', ignoring case.
     */
    static boolean hasContentType(HttpURLConnection connection, Collection<String> contentTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) return false;
        int semicolon = contentType.indexOf(';');
        // A header such as "Audio/MPEG ; q=1" is cut to "Audio/MPEG" and then matches
        // "audio/mpeg".
        if (semicolon >= 0) contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim();
        for (String type : contentTypes) {
            if (contentType.equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    /**
     * Writes the response body to file, creating its folder. A response outside 2xx throws.
     * onProgress is called after each chunk and once at the end; if it answers true, the transfer
     * stops and the partial file is left as it is.
     */
    static void downloadToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            // -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLengthLong());
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // A report comes once at least getChunkSize more bytes have arrived since the last
                // one. Reads of up to 8192 bytes can overshoot the threshold.
                long nextProgress = callback.getChunkSize();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextProgress) {
                        // Returning here still runs both finally blocks, closing the streams and
                        // disconnecting.
                        if (callback.onProgress(bytes)) return;
                        nextProgress = bytes + callback.getChunkSize();
                    }
                }
                // The answer of this final call is ignored because the file is already complete.
                callback.onProgress(bytes);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    public interface DownloadCallback {
        int getChunkSize();
        /**
         * Returns true to stop the transfer.
         */
        boolean onProgress(long bytes);
        void setTotalBytes(long totalBytes);
    }
}

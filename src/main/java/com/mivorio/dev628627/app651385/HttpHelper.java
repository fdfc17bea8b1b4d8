package com.mivorio.dev628627.app651385;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP downloads for FileDownloader and SetRingtoneService.
 */
public final class HttpHelper {

    /** Progress is reported at most this often (ms). */
    private static final long PROGRESS_INTERVAL = 250;
    private static final int MAX_REDIRECTS = 5;

    public interface DownloadListener {
        /** Bytes written so far; returning true cancels the download. */
        boolean onProgress(long downloadedBytes);

        /** The size of the body, reported once when the server gives it. */
        void onTotalBytes(long fileSize);
    }

    private HttpHelper() {
    }

    /**
     * Opens a GET connection and reads the response status, following redirects, also between
     * http and https. A status outside 2xx, or a url of another scheme, throws an IOException.
     * Accept and User-Agent are set when not null.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URL location = new URL(url);
        for (int redirects = 0; ; redirects++) {
            URLConnection opened = location.openConnection();
            if (!(opened instanceof HttpURLConnection)) {
                throw new IOException("Not an http(s) url: " + location);
            }
            HttpURLConnection connection = (HttpURLConnection) opened;
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int status = connection.getResponseCode();
            String target = connection.getHeaderField("Location");
            if (status >= 300 && status < 400 && target != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                location = new URL(location, target);
                continue;
            }
            if (status < 200 || status >= 300) {
                connection.disconnect();
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + location);
            }
            return connection;
        }
    }

    /** Whether the response's Content-Type, without its parameters, is one of the types. */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        String type = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        for (String candidate : types) {
            if (type.equalsIgnoreCase(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file. When the listener cancels, the download stops, the
     * partial file is removed and the method returns normally; on a failure the partial file is
     * removed and the IOException is thrown.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            long total = contentLength(connection);
            if (total > 0 && listener != null) {
                listener.onTotalBytes(total);
            }
            byte[] buffer = new byte[8192];
            long written = 0;
            long reported = uptime() - PROGRESS_INTERVAL;
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
                written += count;
                long now = uptime();
                if (listener != null && now - reported >= PROGRESS_INTERVAL) {
                    reported = now;
                    if (listener.onProgress(written)) {
                        return;
                    }
                }
            }
            complete = listener == null || !listener.onProgress(written);
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }

    private static long uptime() {
        return System.nanoTime() / 1000000;
    }

    private static long contentLength(HttpURLConnection connection) {
        try {
            return Long.parseLong(connection.getHeaderField("Content-Length"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}

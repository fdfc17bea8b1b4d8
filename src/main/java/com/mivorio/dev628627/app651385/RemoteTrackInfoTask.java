/*
 * Builds the address of a stream server's /7.html status page from the stream url, downloads at
 * most about 8 KB of it and parses its comma-separated fields into a ShoutcastInfo. A non-200
 * answer, a page with fewer than six fields or a non-numeric count ends in an exception thrown
 * from load.
 */
package com.mivorio.dev628627.app651385;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream's server: the SHOUTcast-style {@code /7.html} page at the stream url's scheme,
 * host and port, {@code current,status,peak,max,unique,bitrate,songtitle}.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    private static final int TIMEOUT_MS = 12000;
    /**
     * The loop below stops once the body has reached this size, so up to one extra 1024-byte
     * buffer may be kept.
     */
    private static final int MAX_BYTES = 8192;

    public RemoteTrackInfoTask(TrackInfoListener<ShoutcastInfo> listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo load(String streamUrl) throws Exception {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            // SHOUTcast servers answer their html pages only to a browser; any other agent gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(page + ": HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            for (int n; body.size() < MAX_BYTES && (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return parse(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    @SuppressWarnings("deprecation")
    private static ShoutcastInfo parse(String page) {
        // Tags are stripped first, and the limit of 7 keeps commas in the song title. For example,
        // "<body>3,1,5,100,4,128,A, B</body>" gives six numbers and the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            throw new IllegalArgumentException("Not a 7.html page");
        }
        int[] values = new int[6];
        for (int i = 0; i < 6; i++) {
            // A field that is not an integer throws NumberFormatException.
            values[i] = Integer.parseInt(fields[i].trim());
        }
        // fromHtml decodes entities such as &amp; in the title.
        String song = fields.length > 6 ? Html.fromHtml(fields[6]).toString().trim() : "";
        return new ShoutcastInfo(values[0], values[1], values[2], values[3], values[4], values[5], song);
    }
}

/*
 * Runs RemoteTrackInfoTask against a local station, a plain web page and a closed port, and checks
 * what reaches its listener. fetch starts the task on the default executor, and
 * RecordingListener.await waits for the background work, then idles the main looper so that
 * exactly one callback is delivered on the main thread. The cancel test holds the connection open
 * with its own server socket, so the cancel happens while the task is still waiting for a reply.
 */
package com.mivorio.dev628627.app651385;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteTrackInfoTaskTest {
    private StationServer station;
    private String stream;

    @Before
    public void startStation() throws Exception {
        // Port 0 lets the system pick a free port. The 8 and the 64 come back below as
        // maxListeners and bitrate, and "Station Jingle" comes back as the song title.
        station = new StationServer(0, new File("stubs/station/station.ogg"), "Station Jingle", 8, 64).start();
        stream = "http://localhost:" + station.getPort() + "/stream";
    }

    @After
    public void stopStation() {
        station.stop();
    }

    private Object fetch(String url) throws Exception {
        RecordingListener<ShoutcastInfo> listener = new RecordingListener<>();
        return listener.await(new RemoteTrackInfoTask(listener).execute(url));
    }

    @Test
    public void liveStreamStatusFollowsTheServer() throws Exception {
        ShoutcastInfo idle = (ShoutcastInfo) fetch(stream);
        assertEquals(1, idle.online);
        assertEquals(0, idle.currentListeners);
        assertEquals(8, idle.maxListeners);
        assertEquals(64, idle.bitrate);
        assertEquals("Station Jingle", idle.getSongTitle());

        HttpURLConnection first = (HttpURLConnection) new URL(stream).openConnection();
        HttpURLConnection second = (HttpURLConnection) new URL(stream).openConnection();
        try {
            // Reading the response code opens the stream, and the station counts that connection
            // as one listener.
            assertEquals(200, first.getResponseCode());
            assertEquals(1, ((ShoutcastInfo) fetch(stream)).currentListeners);
            // The new title contains commas, so this checks that the title is not split along with
            // the status fields.
            station.setSongTitle("Song, with commas & more");
            assertEquals(200, second.getResponseCode());
            ShoutcastInfo busy = (ShoutcastInfo) fetch(stream);
            assertEquals(2, busy.currentListeners);
            assertEquals(2, busy.peakListeners);
            // Both connections come from the same host, so peak listeners is 2 while unique
            // listeners is 1.
            assertEquals(1, busy.uniqueListeners);
            assertEquals("Song, with commas & more", busy.getSongTitle());
        } finally {
            // Disconnecting in finally frees the station's listener slots even when an assertion
            // fails.
            first.disconnect();
            second.disconnect();
        }
    }

    @Test
    public void errorsTellTheUrlAndTheKind() throws Exception {
        // A loopback server on a free port answers every path with 200 and an ordinary HTML page.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            byte[] page = "<html><head><title>Welcome</title></head><body><p>It works, 1,2,3</p></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        web.start();
        String notStatus = "http://localhost:" + web.getAddress().getPort() + "/;";
        try {
            // The page arrives, but its body does not have the status format, so the listener
            // reports ERROR_FORMAT along with the URL.
            assertEquals(notStatus + " " + TrackInfoListener.ERROR_FORMAT, fetch(notStatus));
        } finally {
            web.stop(0);
        }

        String nobody;
        // The socket is bound and then closed, which leaves a port with nothing listening;
        // connecting to it fails and the listener reports ERROR_IO.
        try (ServerSocket closed = new ServerSocket(0)) {
            nobody = "http://localhost:" + closed.getLocalPort() + "/stream";
        }
        assertEquals(nobody + " " + TrackInfoListener.ERROR_IO, fetch(nobody));
    }

    @Test
    public void cancelBeforeTheAnswerCallsNothing() throws Exception {
        RecordingListener<ShoutcastInfo> listener = new RecordingListener<>();
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // The server accepts the task's connection but does not reply yet; the 20-second timeout
        // limits how long accept can block.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(20000);
            // A separate worker thread lets the background request really run while the test
            // thread holds the connection open.
            task.executeOnExecutor(worker, "http://localhost:" + server.getLocalPort() + "/stream");
            try (Socket request = server.accept()) {
                assertTrue(task.cancel(true));
                // The reply is valid, but it is written only after the cancel, so it reaches a
                // task that is already cancelled.
                request.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n<html><body>1,1,1,8,1,64,Late</body></html>")
                        .getBytes(StandardCharsets.US_ASCII));
            }
        }
        worker.shutdown();
        assertTrue(worker.awaitTermination(20, TimeUnit.SECONDS));
        // Once the worker has finished, idling the main looper would deliver any pending callback;
        // the listener must still be empty.
        shadowOf(getMainLooper()).idle();
        assertTrue(listener.calls.isEmpty());
    }
}

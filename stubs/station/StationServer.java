package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio station's server (a SHOUTcast-style stream server), for runs and tests on this
 * machine only. It serves:
 * <ul>
 * <li>{@code /stream}: the sound file it is given, over and over, at about its bitrate, while the client listens;</li>
 * <li>{@code /7.html}: its status, {@code current,status,peak,max,unique,bitrate,songtitle}, from its own state:
 * open stream connections, their peak, distinct listener addresses, and the max, bitrate and song it is given;</li>
 * <li>{@code /admin.cgi?mode=updinfo&song=...}: changes the song title;</li>
 * <li>{@code /listen.pls} and {@code /listen.m3u}: playlists that list its own stream;</li>
 * <li>{@code /podcast.ogg}: the sound file as a file to download.</li>
 * </ul>
 * Start: {@code java stubs/station/StationServer.java [port] [sound file] [song title] [max listeners] [bitrate]}
 */
public class StationServer {
    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;
    private final byte[] sound;
    private final int maxListeners;
    private final int bitrate;
    private final Set<String> listenerAddresses = new HashSet<>();
    private volatile String songTitle;
    private int currentListeners;
    private int peakListeners;

    public StationServer(int port, File soundFile, String songTitle, int maxListeners, int bitrate) throws IOException {
        this.sound = Files.readAllBytes(soundFile.toPath());
        this.songTitle = songTitle;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "station");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", exchange -> send(exchange, 200, "text/html",
                "<html><body>" + status() + "</body></html>"));
        server.createContext("/admin.cgi", this::admin);
        server.createContext("/listen.pls", exchange -> send(exchange, 200, "audio/x-scpls",
                "[playlist]\nNumberOfEntries=1\nFile1=" + streamUrl(exchange) + "\nTitle1=" + songTitle
                        + "\nLength1=-1\nVersion=2\n"));
        server.createContext("/listen.m3u", exchange -> send(exchange, 200, "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:-1," + songTitle + "\n" + streamUrl(exchange) + "\n"));
        server.createContext("/podcast.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, sound.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(sound);
            }
        });
    }

    public StationServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The 7.html line: current listeners, source status (1: on air), peak, max, unique listeners, bitrate, song. */
    synchronized String status() {
        return currentListeners + ",1," + peakListeners + "," + maxListeners + "," + listenerAddresses.size() + ","
                + bitrate + "," + songTitle;
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (currentListeners >= maxListeners) {
                send(exchange, 503, "text/plain", "Server full");
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.getResponseHeaders().set("icy-name", songTitle);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            int chunk = Math.max(1024, bitrate * 1000 / 8 / 4);
            for (int offset = 0, length; ; offset = (offset + length) % sound.length) {
                length = Math.min(chunk, sound.length - offset);
                out.write(sound, offset, length);
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException listenerLeft) {
            // The listener closed the connection, or the server stops.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private void admin(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null && query.contains("mode=updinfo")) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("song=")) {
                    setSongTitle(URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8.name()));
                    send(exchange, 200, "text/plain", "OK");
                    return;
                }
            }
        }
        send(exchange, 400, "text/plain", "Expected mode=updinfo&song=...");
    }

    private String streamUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "localhost:" + getPort()) + "/stream";
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File sound = new File(args.length > 1 ? args[1] : "stubs/station/station.ogg");
        String title = args.length > 2 ? args[2] : "Station Jingle";
        int max = args.length > 3 ? Integer.parseInt(args[3]) : 32;
        int bitrate = args.length > 4 ? Integer.parseInt(args[4]) : 64;
        new StationServer(port, sound, title, max, bitrate).start();
        System.out.println("Station server on http://localhost:" + port + "/ (stream, 7.html, listen.pls, listen.m3u, podcast.ogg)");
    }
}

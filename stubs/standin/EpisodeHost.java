package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the podcast's episode host: a tiny HTTP server on 127.0.0.1 (ephemeral port) for
 * tests and local runs. It serves the episode files it is given (path -> bytes, content type),
 * can serve a text/html page for a path (what a host sends instead of audio, e.g. a login page),
 * and answers 404 for any other path. chunkDelayMillis slows the body down (per 8 KB) so a
 * download can be watched or cancelled midway; lastAcceptHeader records the last Accept header.
 */
public final class EpisodeHost implements AutoCloseable {
    private record Episode(byte[] body, String contentType) {}

    private final Map<String, Episode> episodes = new ConcurrentHashMap<>();
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final HttpServer server;
    public volatile int chunkDelayMillis;
    public volatile String lastAcceptHeader;

    public EpisodeHost() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
    }

    public EpisodeHost serve(String path, byte[] body, String contentType) {
        episodes.put(path, new Episode(body, contentType));
        return this;
    }

    public EpisodeHost serveHtml(String path, String html) {
        return serve(path, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    /** The full http:// address of a path on this host. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        lastAcceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        Episode episode = episodes.get(exchange.getRequestURI().getPath());
        if (episode == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = episode.body();
        exchange.getResponseHeaders().set("Content-Type", episode.contentType());
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0; at < body.length; at += 8192) {
                out.write(body, at, Math.min(8192, body.length - at));
                out.flush();
                Thread.sleep(chunkDelayMillis);
            }
        } catch (IOException | InterruptedException exception) {
            // the client went away (a cancelled download) or the host is closing
        }
    }

    @Override
    public void close() {
        server.stop(0);
        threads.shutdownNow();
    }
}

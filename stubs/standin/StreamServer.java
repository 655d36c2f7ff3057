package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the live stream's SHOUTCAST v1 server, on 127.0.0.1 at a free port. "/" plays a
 * short stream (8 KB of audio bytes over about a second, then it closes); "/7.html" gives the
 * stats line from its own counts: listeners connected to "/" now, the most at once, distinct
 * client addresses, and the maximum, bitrate and song title it was made with. Like the real
 * server, it gives a client that is not a browser (User-Agent without "Mozilla") the stream.
 */
public final class StreamServer implements AutoCloseable {
    private static final int CHUNK = 512, CHUNKS = 16, CHUNK_DELAY_MILLIS = 60;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(); // streams run side by side
    private final int maxListeners, bitrate;
    private final String songTitle;
    private final Set<InetAddress> clients = new HashSet<>();
    private int current, peak;

    public StreamServer(int maxListeners, int bitrate, String songTitle) throws IOException {
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::stream);
        server.createContext("/7.html", this::stats);
        server.setExecutor(executor);
        server.start();
    }

    /** The stream's url, e.g. http://127.0.0.1:40123/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        synchronized (this) {
            clients.add(exchange.getRemoteAddress().getAddress());
            peak = Math.max(peak, ++current);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            for (int i = 0; i < CHUNKS; i++) {
                out.write(new byte[CHUNK]);
                out.flush();
                Thread.sleep(CHUNK_DELAY_MILLIS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) { current--; }
        }
    }

    private void stats(HttpExchange exchange) throws IOException {
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        if (agent == null || !agent.contains("Mozilla")) {
            stream(exchange);
            return;
        }
        String line;
        synchronized (this) {
            line = current + ",1," + peak + "," + maxListeners + "," + clients.size() + "," + bitrate + ","
                    + songTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }
}

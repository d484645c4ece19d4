/*
 * What the loopback stand-in servers (RoutingServer, TileServer) share: an HTTP server bound to
 * 127.0.0.1 on a free port, which the tests and the start example start, point the app at through
 * its base URL, and stop after use.
 */
package org.alvavik.alvavik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class LoopbackServer {
    private HttpServer server;
    private ExecutorService executor;

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    /** Stops serving and frees the port. */
    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    /** For example "http://127.0.0.1:41234" (no trailing slash). */
    public synchronized String getBaseUrl() {
        if (server == null) throw new IllegalStateException(getClass().getSimpleName() + " not started");
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers one request. */
    protected abstract void handle(HttpExchange exchange) throws IOException;
}

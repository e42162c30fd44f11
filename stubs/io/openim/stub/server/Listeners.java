// Part of the stand-in server (StubServer): its loopback listeners. The server can answer on
// further loopback ports with the same routes and data, and any one of them can be stopped, so
// the app's endpoint choice has a second candidate and a first one that stops answering.
package io.openim.stub.server;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The server as its routes see it: contexts are made on the first listener and repeated on every
 * listener opened later (same handlers and filters, so the same data). The address is the first
 * listener still running.
 */
final class Listeners extends HttpServer {
    private final List<HttpServer> running = new ArrayList<>();
    private final List<HttpContext> contexts = new ArrayList<>();
    private Executor executor;

    Listeners(HttpServer first) {
        running.add(first);
    }

    /** Opens one more listener on a free loopback port; returns its base URL. */
    synchronized String open() throws IOException {
        HttpServer more = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        more.setExecutor(executor);
        for (HttpContext context : contexts) {
            more.createContext(context.getPath(), context.getHandler())
                    .getFilters().addAll(context.getFilters());
        }
        more.start();
        running.add(more);
        return baseUrl(more);
    }

    /** Stops the listener with this base URL; the others keep answering. */
    synchronized void close(String baseUrl) {
        for (HttpServer server : new ArrayList<>(running)) {
            if (baseUrl(server).equals(baseUrl)) {
                server.stop(0);
                running.remove(server);
            }
        }
    }

    private static String baseUrl(HttpServer server) {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    @Override public void bind(InetSocketAddress address, int backlog) throws IOException {
        throw new IOException("each listener is bound when it is made");
    }

    @Override public synchronized void start() {
        running.get(0).start();
    }

    @Override public synchronized void setExecutor(Executor executor) {
        this.executor = executor;
        for (HttpServer server : running) server.setExecutor(executor);
    }

    @Override public synchronized Executor getExecutor() {
        return executor;
    }

    @Override public synchronized void stop(int delay) {
        for (HttpServer server : running) server.stop(delay);
    }

    @Override public synchronized InetSocketAddress getAddress() {
        return running.get(0).getAddress();
    }

    @Override public synchronized HttpContext createContext(String path, HttpHandler handler) {
        HttpContext first = null;
        for (HttpServer server : running) {
            HttpContext context = server.createContext(path, handler);
            if (first == null) first = context;
        }
        contexts.add(first);
        return first;
    }

    @Override public synchronized HttpContext createContext(String path) {
        throw new UnsupportedOperationException("contexts are made with their handler");
    }

    @Override public synchronized void removeContext(String path) {
        for (HttpServer server : running) server.removeContext(path);
        contexts.removeIf(context -> context.getPath().equals(path));
    }

    @Override public synchronized void removeContext(HttpContext context) {
        removeContext(context.getPath());
    }
}

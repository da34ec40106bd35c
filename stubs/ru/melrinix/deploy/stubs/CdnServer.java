package ru.melrinix.deploy.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the CDN: an HTTP server on 127.0.0.1 (a free port) that serves one file under its
 * name; any other path answers 404.
 */
public final class CdnServer implements AutoCloseable {
    private final HttpServer server;
    private final File file;

    public CdnServer(File file) throws IOException {
        this.file = file;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            try (ex) {
                if (!ex.getRequestURI().getPath().equals("/" + file.getName())) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                ex.sendResponseHeaders(200, file.length());
                try (OutputStream os = ex.getResponseBody()) {
                    Files.copy(file.toPath(), os);
                }
            }
        });
        server.start();
    }

    /** The served file's address. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file.getName();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

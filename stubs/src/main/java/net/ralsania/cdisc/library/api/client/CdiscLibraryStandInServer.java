// Stand-in for the CDISC Library API server (outside service; see README.md): serves a folder's JSON files on loopback.
package net.ralsania.cdisc.library.api.client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers {@code GET /api/<path>} with {@code <folder>/<path>.json} (e.g. {@code /api/mdr/ct/packages} with
 * {@code mdr/ct/packages.json}), 401 without an {@code api-key} header and 404 for anything else. Run it with
 * {@code java ... CdiscLibraryStandInServer <folder> [port]} and point {@code -Dcorej.cdisc.library.apiUrl} at the
 * URL it prints.
 */
public final class CdiscLibraryStandInServer implements AutoCloseable {

    private final HttpServer server;

    private CdiscLibraryStandInServer(HttpServer aServer) {
        server = aServer;
    }

    public static CdiscLibraryStandInServer start(Path aFolder, int aPort) throws IOException {
        Path root = aFolder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
        server.createContext("/api/", exchange -> {
            try (exchange) {
                String key = exchange.getRequestHeaders().getFirst("api-key");
                Path file = root.resolve(exchange.getRequestURI().getPath().substring("/api/".length()) + ".json")
                        .normalize();
                if (key == null || key.isBlank()) {
                    send(exchange, 401, "{\"message\":\"no api-key header\"}".getBytes());
                } else if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root)
                        || !Files.isRegularFile(file)) {
                    send(exchange, 404, "{\"message\":\"not found\"}".getBytes());
                } else {
                    send(exchange, 200, Files.readAllBytes(file));
                }
            }
        });
        server.start();
        return new CdiscLibraryStandInServer(server);
    }

    private static void send(HttpExchange aExchange, int aStatus, byte[] aBody) throws IOException {
        aExchange.getResponseHeaders().set("Content-Type", "application/json");
        aExchange.sendResponseHeaders(aStatus, aBody.length);
        try (OutputStream out = aExchange.getResponseBody()) {
            out.write(aBody);
        }
    }

    /** The base URL to set as {@code -Dcorej.cdisc.library.apiUrl}. */
    public String apiUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort()
                + "/api";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] aArgs) throws IOException {
        if (aArgs.length < 1) {
            System.err.println("usage: CdiscLibraryStandInServer <folder of JSON files> [port]");
            System.exit(2);
        }
        CdiscLibraryStandInServer server = start(Path.of(aArgs[0]), aArgs.length > 1 ? Integer.parseInt(aArgs[1]) : 0);
        System.out.println("CDISC Library API stand-in at " + server.apiUrl());
    }
}

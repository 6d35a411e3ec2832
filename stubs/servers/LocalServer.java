// Shared part of the local replacements for the web services that the code calls
// (IpCountryServer, ExchangeRateServer): an HTTP server on 127.0.0.1 that answers every request
// with the JSON that its answer gives for the caller's address, and the reader of their data files.
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class LocalServer {
    interface Answer {
        String forCaller(InetAddress caller) throws IOException;
    }

    private LocalServer() {}

    /** Starts a server on 127.0.0.1 at the port (0: a free one). */
    static HttpServer start(int port, Answer answer) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer.forCaller(exchange.getRemoteAddress().getAddress()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The address of a started server with the path, for the setting that points the code at it. */
    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The two fields of each line of a data file; '#' starts a comment, other lines are skipped. */
    static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            if (fields.length == 2) rows.add(fields);
        }
        return rows;
    }
}

/*
 * Stand-in for the consent service (publisher configurations, global vendor list and its
 * translations, geolocation, vendor disclosures, consent and daily-active-user logs), whose hosts
 * can't be had here. It serves the files under its data folder by request path (a path without a
 * file, such as an unknown app id's configuration, gets 404) and records every log record POSTed
 * to /kinesis/streams/<stream>/record. The SDK reaches it through the setting
 * RetrofitClient.SERVICE_ORIGIN, which keeps each request's path.
 */
package consentservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class ConsentServiceStub implements AutoCloseable {

    private static final String STREAMS = "/kinesis/streams/";

    private final Path data;
    private final HttpServer server;
    private final Map<String, List<String>> records = new ConcurrentHashMap<>();
    private final Map<String, String> replaced = new ConcurrentHashMap<>();

    /** Serves stubs/consentservice/data on a free loopback port. */
    public ConsentServiceStub() throws IOException {
        this(Paths.get("stubs/consentservice/data"), 0);
    }

    public ConsentServiceStub(Path data, int port) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The value for RetrofitClient.SERVICE_ORIGIN. */
    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The records received on a stream, oldest first. */
    public List<String> records(String stream) {
        return new ArrayList<>(records.getOrDefault(stream, List.of()));
    }

    /** Serves the given body at a path instead of its file. */
    public void replace(String path, String body) {
        replaced.put(path, body);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod()) && path.startsWith(STREAMS) && path.endsWith("/record")) {
            String stream = path.substring(STREAMS.length(), path.length() - "/record".length());
            String record = new String(body, StandardCharsets.UTF_8);
            records.computeIfAbsent(stream, key -> new CopyOnWriteArrayList<>()).add(record);
            System.out.println("[consent service] " + stream + ": " + record);
            body = "{}".getBytes(StandardCharsets.UTF_8);
        } else if (replaced.containsKey(path)) {
            body = replaced.get(path).getBytes(StandardCharsets.UTF_8);
        } else {
            Path file = data.resolve(path.substring(1)).normalize();
            if (file.startsWith(data) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            } else {
                status = 404;
                body = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            }
        }
        System.out.println("[consent service] " + exchange.getRequestMethod() + " " + path + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

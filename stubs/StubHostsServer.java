/*
 * Stand-in, not part of the app: one HTTPS server on 127.0.0.1:443 for the five hosts the app's code
 * names, so that code runs unchanged on a machine that cannot reach them.
 * - app-updates.example serves the files of the folder it is given, the URL path read below that
 *   folder: .json as application/json, .apk as application/vnd.android.package-archive, with their
 *   Content-Length and no compression; a missing file is 404.
 * - direct-api.example, books-api.example, api-primary.example and api-fallback.example (the backend
 *   and the sign-in service, which are not rebuilt) answer every request 200 with JSON made from the
 *   request itself: method, host, path, whether a bearer Authorization came, and the body.
 * Its certificate (stub-hosts.p12, password changeit) names the five hosts; a JVM reaches it under
 * those names with -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore=stubs/truststore.p12.
 * Run alone from the project folder (as root, for port 443): java stubs/StubHostsServer.java FOLDER
 */
package com.drasaren.portuguesecoach;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubHostsServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private StubHostsServer() {
    }

    public static HttpsServer start(Path folder) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/stub-hosts.p12")) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        // Sets up the provider's TLS state now, while the providers it was chosen from are in place:
        // a Robolectric test that adds Conscrypt later would otherwise fail every handshake.
        context.createSSLEngine();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        Path root = folder.toAbsolutePath().normalize();
        server.createContext("/", exchange -> {
            try (exchange) {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
                if ("app-updates.example".equalsIgnoreCase(host)) {
                    serveFile(exchange, root);
                } else {
                    echo(exchange, host);
                }
            }
        });
        server.start();
        return server;
    }

    private static void serveFile(HttpExchange exchange, Path root) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String name = file.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream output = exchange.getResponseBody()) {
            Files.copy(file, output);
        }
    }

    private static void echo(HttpExchange exchange, String host) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer = ("{\"method\":" + quote(exchange.getRequestMethod()) + ",\"host\":" + quote(host)
                + ",\"path\":" + quote(exchange.getRequestURI().getRawPath())
                + ",\"bearer\":" + (authorization != null && authorization.startsWith("Bearer "))
                + ",\"body\":" + quote(body) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(answer);
        }
    }

    private static String quote(String value) {
        StringBuilder builder = new StringBuilder("\"");
        for (char character : value.toCharArray()) {
            if (character == '"' || character == '\\') {
                builder.append('\\').append(character);
            } else if (character < 0x20) {
                builder.append(String.format("\\u%04x", (int) character));
            } else {
                builder.append(character);
            }
        }
        return builder.append('"').toString();
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]));
        System.out.println("Serving " + args[0] + " as https://app-updates.example/ and echoing the API hosts on 127.0.0.1:443");
    }
}

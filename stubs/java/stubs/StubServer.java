/*
 * Stand-in for the servers the code talks to (the app's own, the user shop, the ad and SDK services).
 * One HTTP (port 80) and one HTTPS (port 443) listener on loopback; the code's host names reach it
 * through the JVM's hosts file (stubs/hosts, -Djdk.net.hosts.file). Each part registers its paths
 * here and keeps its own state in memory.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final Map<String, HttpHandler> routes = new TreeMap<>();
    private static boolean started;

    private StubServer() {
    }

    /** Starts the listeners once per JVM, with every part's paths registered. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // each part's paths, one line a part
        MediaServer.register();
        AppServer.register();
        NativeXServer.register();
        SurveyServer.register();
        AdServer.register();
        ReportServer.register();
        ShopServer.register();
        AffiliateServer.register();
        HttpHandler dispatch = StubServer::dispatch;
        HttpServer http = HttpServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 80), 50);
        http.createContext("/", dispatch);
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", dispatch);
        https.start();
        started = true;
    }

    /** Registers a handler for a path prefix, optionally qualified by host ("host/path"). */
    public static synchronized void route(String prefix, HttpHandler handler) {
        routes.put(prefix, handler);
    }

    private static SSLContext tls() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub-tls.p12"))) {
            store.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        HttpHandler best = null;
        int bestLength = -1;
        synchronized (StubServer.class) {
            for (Map.Entry<String, HttpHandler> e : routes.entrySet()) {
                String key = e.getKey();
                boolean match = key.startsWith("/") ? path.startsWith(key) : (host + path).startsWith(key);
                if (match && key.length() > bestLength) {
                    best = e.getValue();
                    bestLength = key.length();
                }
            }
        }
        try {
            if (best == null) {
                reply(exchange, 404, "text/plain", "not found");
            } else {
                best.handle(exchange);
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** The query's and the url-encoded body's parameters. */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/")) {
            parse(new String(body(exchange), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parse(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    public static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        reply(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for the NativeX ad service (com.nativex SDK, host api.nativex.example): starts sessions,
 * serves a placement's next offer with its files and its content, from stubs/data/nativex/, and
 * records the sessions and the shows. An offer is served to a user until it was shown to him
 * ShowsPerUser times; after that the placement has no ad for him.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class NativeXServer {
    static final String HOST = "api.nativex.example";
    private static final Path DATA = Paths.get("stubs/data/nativex");
    /** Session id to the device info the session was started with. */
    private static final Map<String, JsonObject> sessions = new LinkedHashMap<>();
    /** One entry a show: user id, placement, offer id. */
    private static final List<String> shows = new ArrayList<>();
    private static final Map<String, Integer> downloads = new HashMap<>();

    private NativeXServer() {
    }

    static void register() {
        StubServer.route(HOST + "/", NativeXServer::handle);
    }

    /** The user ids of the sessions started, in order. */
    public static synchronized List<String> sessionUsers() {
        List<String> users = new ArrayList<>();
        for (JsonObject device : sessions.values()) {
            users.add(string(device, "PublisherUserId"));
        }
        return users;
    }

    /** The shows recorded, each "user placement offerId". */
    public static synchronized List<String> shows() {
        return new ArrayList<>(shows);
    }

    /** How often a file was downloaded. */
    public static synchronized int downloads(String name) {
        return downloads.getOrDefault(name, 0);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            Path file = DATA.resolve("files").resolve(Paths.get(path.substring(7)).getFileName());
            if (!Files.isRegularFile(file)) {
                StubServer.reply(exchange, 404, "text/plain", "no such file");
                return;
            }
            downloads.merge(file.getFileName().toString(), 1, Integer::sum);
            StubServer.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
            return;
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(pair.substring(0, Math.max(eq, 0)), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        JsonObject body = JsonParser.parseString(new String(StubServer.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        if (path.equals("/session")) {
            if (string(body, "AppId") == null || !body.has("UDIDs")) {
                StubServer.reply(exchange, 400, "text/plain", "AppId and UDIDs required");
                return;
            }
            String id = UUID.randomUUID().toString();
            sessions.put(id, body);
            JsonObject reply = new JsonObject();
            JsonObject session = new JsonObject();
            session.addProperty("SessionId", id);
            reply.add("Session", session);
            reply.addProperty("ApiDeviceId", md5(body.get("UDIDs").toString().getBytes(StandardCharsets.UTF_8)));
            StubServer.reply(exchange, 200, "application/json", reply.toString());
            return;
        }
        JsonObject device = body.has("Session") ? sessions.get(string(body.getAsJsonObject("Session"), "SessionId")) : null;
        if (device == null) {
            StubServer.reply(exchange, 401, "text/plain", "unknown session");
            return;
        }
        JsonObject data = JsonParser.parseString(Files.readString(DATA.resolve("offers.json"))).getAsJsonObject();
        String user = string(device, "PublisherUserId");
        String placement = query.get("placement");
        JsonArray offers = data.getAsJsonObject("Placements").getAsJsonArray(placement);
        if (offers == null) {
            offers = new JsonArray();
        }
        if (path.equals("/fetch")) {
            // the offer shown least to this user, while under the cap
            JsonObject next = null;
            int least = data.get("ShowsPerUser").getAsInt();
            for (JsonElement element : offers) {
                int shown = Collections.frequency(shows, user + " " + placement + " " + element.getAsJsonObject().get("OfferId").getAsString());
                if (shown < least) {
                    next = element.getAsJsonObject();
                    least = shown;
                }
            }
            JsonArray served = new JsonArray();
            if (next != null) {
                served.add(offerFiles(exchange, data, next));
            }
            JsonObject reply = new JsonObject();
            reply.add("CacheSizeMax", data.get("CacheSizeMax"));
            reply.add("FreeSpaceMin", data.get("FreeSpaceMin"));
            reply.add("Offers", served);
            StubServer.reply(exchange, 200, "application/json", reply.toString());
        } else if (path.equals("/show")) {
            for (JsonElement element : offers) {
                JsonObject offer = element.getAsJsonObject();
                if (offer.get("OfferId").getAsString().equals(query.get("offer"))) {
                    shows.add(user + " " + placement + " " + query.get("offer"));
                    String content = offer.get("Content").getAsString();
                    for (JsonElement name : offer.getAsJsonArray("Files")) {
                        content = content.replace("{" + name.getAsString() + "}", cacheName(name.getAsString()));
                    }
                    JsonObject reply = new JsonObject();
                    JsonArray ids = new JsonArray();
                    ids.add(query.get("offer"));
                    reply.add("OfferIds", ids);
                    reply.add("ViewTimeout", data.get("ViewTimeout"));
                    reply.addProperty("Content", content);
                    StubServer.reply(exchange, 200, "application/json", reply.toString());
                    return;
                }
            }
            StubServer.reply(exchange, 404, "text/plain", "no such offer");
        } else {
            StubServer.reply(exchange, 404, "text/plain", "not found");
        }
    }

    /** The offer with its files as the SDK caches them: where, checksum, size, until when. */
    private static JsonObject offerFiles(HttpExchange exchange, JsonObject data, JsonObject offer) throws IOException {
        JsonArray files = new JsonArray();
        for (JsonElement name : offer.getAsJsonArray("Files")) {
            byte[] bytes = Files.readAllBytes(DATA.resolve("files").resolve(name.getAsString()));
            JsonObject file = new JsonObject();
            file.addProperty("CDN", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/");
            file.addProperty("RelativeUrl", name.getAsString());
            file.addProperty("MD5", md5(bytes));
            file.addProperty("Ext", extension(name.getAsString()));
            file.addProperty("FileSize", bytes.length);
            file.addProperty("ExpirationDateUTC", System.currentTimeMillis() + data.get("HoursValid").getAsLong() * 3600000L);
            files.add(file);
        }
        JsonObject served = new JsonObject();
        served.add("OfferId", offer.get("OfferId"));
        served.add("Files", files);
        return served;
    }

    /** The name the SDK caches a file under: its checksum and extension. */
    private static String cacheName(String name) throws IOException {
        return md5(Files.readAllBytes(DATA.resolve("files").resolve(name))) + "." + extension(name);
    }

    private static String extension(String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}

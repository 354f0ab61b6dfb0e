/*
 * Stand-in for the lock screen ad service (a plain stand-in, not a rebuilt ad service): answers
 * /api/v2/ad and /api/v2/meta with one of the ads in stubs/data/ads/ads.json in turn, serves their
 * placeholder creatives, and takes the beacon (impression and reward), custom content impression
 * and click URLs, crediting each ad's reward to the user and recording what it receives.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AdServer {
    static final String ADS = "api.lockscreen-ads.example";
    private static final Path DATA = Paths.get("stubs", "data", "ads");
    private static JsonObject data;
    private static final Map<String, Integer> served = new HashMap<>();
    private static final Map<String, Long> totals = new HashMap<>();
    private static final List<Map<String, String>> impressions = Collections.synchronizedList(new ArrayList<>());
    private static final List<Map<String, String>> clicks = Collections.synchronizedList(new ArrayList<>());

    private AdServer() {
    }

    static void register() {
        StubServer.route(ADS + "/api/v2/ad", AdServer::ad);
        StubServer.route(ADS + "/api/v2/meta", AdServer::ad);
        StubServer.route(ADS + "/api/v2/beacon", AdServer::beacon);
        StubServer.route(ADS + "/creatives/", AdServer::creative);
        StubServer.route(ADS + "/api/v2/custom_content_impression", e -> custom(e, impressions, "impression"));
        StubServer.route("api.sample-ads.example/api/v2/custom_content_impression", e -> custom(e, impressions, "impression"));
        StubServer.route("api.lockly.example/api/v2/custom_content_click", e -> custom(e, clicks, "click"));
    }

    /** The impressions received (beacons and custom content), oldest first. */
    public static List<Map<String, String>> impressions() {
        return new ArrayList<>(impressions);
    }

    public static List<Map<String, String>> clicks() {
        return new ArrayList<>(clicks);
    }

    /** The reward total the service holds for a user of an app. */
    public static synchronized long rewardTotal(String appId, String userId) {
        return totals.getOrDefault(appId + "/" + userId, 0L);
    }

    private static synchronized JsonObject data() throws IOException {
        if (data == null) {
            data = new Gson().fromJson(new String(Files.readAllBytes(DATA.resolve("ads.json")), StandardCharsets.UTF_8), JsonObject.class);
        }
        return data;
    }

    /** The next ad for this user that the request doesn't exclude, as the SDK's AdUnit JSON. */
    private static void ad(HttpExchange e) throws IOException {
        Map<String, String> p = StubServer.params(e);
        String appId = p.getOrDefault("appId", ""), userId = p.getOrDefault("userId", "");
        JsonObject answer = new JsonObject();
        if (userId.isEmpty() || !data().getAsJsonObject("apps").has(appId)) {
            answer.addProperty("status", "error");
            answer.addProperty("message", "unknown app or user");
            StubServer.reply(e, 200, "application/json", answer.toString());
            return;
        }
        Set<String> excluded = new HashSet<>(all(e.getRequestURI().getRawQuery(), "exclude"));
        List<JsonObject> eligible = new ArrayList<>();
        for (JsonElement ad : data().getAsJsonArray("ads")) {
            if (!excluded.contains(ad.getAsJsonObject().get("cId").getAsString())) {
                eligible.add(ad.getAsJsonObject());
            }
        }
        if (eligible.isEmpty()) {
            answer.addProperty("status", "no_fill");
            StubServer.reply(e, 200, "application/json", answer.toString());
            return;
        }
        JsonObject ad;
        synchronized (AdServer.class) {
            int n = served.merge(appId + "/" + userId, 1, Integer::sum) - 1;
            ad = eligible.get(n % eligible.size());
        }
        String cId = ad.get("cId").getAsString();
        answer.addProperty("status", "success");
        answer.addProperty("type", ad.get("type").getAsString());
        answer.addProperty("cId", cId);
        JsonObject destination = new JsonObject();
        destination.addProperty("url", ad.get("destination").getAsString());
        answer.add("destination", destination);
        if (ad.has("monitor")) {
            answer.add("monitor", ad.get("monitor"));
        }
        JsonObject components = new JsonObject();
        components.addProperty("title", ad.get("title").getAsString());
        if (ad.has("creative")) {
            JsonObject images = new JsonObject();
            for (String density : new String[] {"xhdpi", "hdpi", "mdpi", "ldpi"}) {
                JsonObject image = new JsonObject();
                image.addProperty("url", "https://" + ADS + "/creatives/" + ad.get("creative").getAsString());
                images.add(density, image);
            }
            components.add("images", images);
        }
        if (ad.has("html")) {
            components.addProperty("html", ad.get("html").getAsString());
        }
        if (ad.has("sdk")) {
            components.add("sdk", ad.get("sdk"));
        }
        JsonArray beacons = new JsonArray();
        beacons.add("https://" + ADS + "/api/v2/beacon?cId=" + cId + "&appId=" + enc(appId) + "&userId=" + enc(userId));
        components.add("beacons", beacons);
        answer.add("components", components);
        StubServer.reply(e, 200, "application/json", answer.toString());
    }

    private static void creative(HttpExchange e) throws IOException {
        Path file = DATA.resolve(Paths.get(e.getRequestURI().getPath()).getFileName().toString());
        if (!file.toString().endsWith(".png") || !Files.isRegularFile(file)) {
            StubServer.reply(e, 404, "text/plain", "no such creative");
            return;
        }
        StubServer.reply(e, 200, "image/png", Files.readAllBytes(file));
    }

    /** An ad's impression: credits the ad's reward to the user and answers the user's earnings. */
    private static void beacon(HttpExchange e) throws IOException {
        Map<String, String> p = StubServer.params(e);
        JsonObject ad = null;
        for (JsonElement each : data().getAsJsonArray("ads")) {
            if (each.getAsJsonObject().get("cId").getAsString().equals(p.get("cId"))) {
                ad = each.getAsJsonObject();
            }
        }
        if (ad == null || p.get("userId") == null || p.get("appId") == null) {
            StubServer.reply(e, 404, "text/plain", "no such ad");
            return;
        }
        p.put("kind", "beacon");
        impressions.add(p);
        synchronized (AdServer.class) {
            totals.merge(p.get("appId") + "/" + p.get("userId"), ad.get("reward").getAsLong(), Long::sum);
        }
        StubServer.reply(e, 200, "application/json", earnings(p.get("appId"), p.get("userId")));
    }

    /** A custom content impression or click, signed md5(appId:userId:date_performed:appKey). */
    private static void custom(HttpExchange e, List<Map<String, String>> into, String kind) throws IOException {
        Map<String, String> p = StubServer.params(e);
        String key = data().getAsJsonObject("apps").has(p.getOrDefault("appId", ""))
                ? data().getAsJsonObject("apps").get(p.get("appId")).getAsString() : null;
        if (key == null || !md5(p.get("appId") + ":" + p.get("userId") + ":" + p.get("date_performed") + ":" + key).equals(p.get("md5"))) {
            StubServer.reply(e, 403, "text/plain", "bad signature");
            return;
        }
        p.put("kind", kind);
        into.add(p);
        StubServer.reply(e, 200, "application/json", earnings(p.get("appId"), p.get("userId")));
    }

    private static String earnings(String appId, String userId) throws IOException {
        JsonObject earning = new JsonObject();
        earning.addProperty("userid", userId);
        earning.addProperty("appid", appId);
        earning.addProperty("totalamountearned", rewardTotal(appId, userId));
        earning.addProperty("virtualcurrencyname", data().get("currency").getAsString());
        return earning.toString();
    }

    private static List<String> all(String rawQuery, String name) {
        List<String> values = new ArrayList<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith(name + "=")) {
                values.add(URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}

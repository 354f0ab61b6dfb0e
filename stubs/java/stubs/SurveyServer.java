/*
 * Stand-in for the Veldavex surveys server (surveys.veldavex.example): serves the offers and surveys
 * of stubs/data/surveys/surveys.json to apps whose requests are signed with their secret key,
 * records each user's submitted answers, and leaves a completed survey out of that user's offers.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SurveyServer {
    private static final Path DATA = Path.of("stubs/data/surveys");
    private static final String HOST = "surveys.veldavex.example";
    /** Submitted answers (the posted "data" JSON) by "user/offer code". */
    private static final Map<String, String> answers = new HashMap<>();
    private static JsonObject data;

    private SurveyServer() {
    }

    static void register() throws IOException {
        data = JsonParser.parseString(Files.readString(DATA.resolve("surveys.json"))).getAsJsonObject();
        StubServer.route(HOST + "/offers", e -> signed(e, (p, out) -> {
            JsonArray offers = new JsonArray();
            for (JsonElement o : data.getAsJsonArray("offers")) {
                JsonObject offer = o.getAsJsonObject();
                if ("1".equals(p.get("all")) || !answers.containsKey(p.get("user") + "/" + offer.get("code").getAsString())) {
                    JsonObject shown = new JsonObject();
                    for (String key : new String[] {"code", "title", "description", "amount"}) {
                        shown.add(key, offer.get(key));
                    }
                    shown.addProperty("image", "http://" + HOST + "/images/" + offer.get("image").getAsString());
                    offers.add(shown);
                }
            }
            out.add("offers", offers);
        }));
        StubServer.route(HOST + "/page", e -> signed(e, (p, out) -> { }));
        StubServer.route(HOST + "/survey", e -> signed(e, (p, out) -> {
            JsonObject offer = offer(p.get("code"));
            JsonObject texts = offer.getAsJsonObject("text");
            out.add("text", texts.has(p.get("lang")) ? texts.get(p.get("lang")) : texts.get("en"));
            out.add("questions", offer.get("questions"));
        }));
        StubServer.route(HOST + "/answer", e -> signed(e, (p, out) -> {
            JsonObject offer = offer(p.get("code"));
            JsonObject given = JsonParser.parseString(p.get("data")).getAsJsonObject();
            for (JsonElement q : offer.getAsJsonArray("questions")) {
                JsonElement values = given.get(q.getAsJsonObject().get("id").getAsString());
                if (values == null || values.getAsJsonArray().isEmpty()) {
                    throw new Refused(400, 1008, "Please answer every question.");
                }
            }
            answers.put(p.get("user") + "/" + p.get("code"), p.get("data"));
            out.add("amount", offer.get("amount"));
            out.addProperty("message", "Thank you! " + offer.get("amount").getAsString() + " credits are on their way.");
        }));
        StubServer.route(HOST + "/images/", e -> StubServer.reply(e, 200, "image/png",
                Files.readAllBytes(DATA.resolve(Path.of(e.getRequestURI().getPath()).getFileName().toString()))));
    }

    /** The answers a user submitted for an offer, as posted, or null. */
    public static synchronized String submitted(String user, String code) {
        return answers.get(user + "/" + code);
    }

    private interface Reply {
        void fill(Map<String, String> params, JsonObject out);
    }

    private static final class Refused extends RuntimeException {
        final int status;
        final int code;

        Refused(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static JsonObject offer(String code) {
        for (JsonElement o : data.getAsJsonArray("offers")) {
            if (o.getAsJsonObject().get("code").getAsString().equals(code)) {
                return o.getAsJsonObject();
            }
        }
        throw new Refused(404, 1004, "This survey is no longer available.");
    }

    /** Checks the query's app and signature, then replies {"code":200,"page":...} filled by reply. */
    private static void signed(HttpExchange e, Reply reply) throws IOException {
        JsonObject out = new JsonObject();
        try {
            Map<String, String> p = StubServer.params(e);
            String query = e.getRequestURI().getRawQuery();
            int sign = query == null ? -1 : query.lastIndexOf("&sign=");
            JsonElement secret = data.getAsJsonObject("apps").get(p.get("app"));
            if (sign < 0 || secret == null || !hmac(secret.getAsString(), query.substring(0, sign)).equals(p.get("sign"))) {
                throw new Refused(403, 1003, "Unknown app or wrong signature.");
            }
            out.addProperty("code", 200);
            out.addProperty("page", "http://" + HOST + "/wall?app=" + p.get("app") + "&user=" + p.get("user"));
            synchronized (SurveyServer.class) {
                reply.fill(p, out);
            }
            StubServer.reply(e, 200, "application/json", out.toString());
        } catch (Refused r) {
            out.addProperty("code", r.code);
            out.addProperty("message", r.getMessage());
            StubServer.reply(e, r.status, "application/json", out.toString());
        }
    }

    private static String hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}

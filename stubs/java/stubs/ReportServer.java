/*
 * Stand-in for the lock screen ad service's content reports (/reportContent): takes the SDK's
 * multipart report form, checks its hash (md5 of app id, app key, app version and date, the app's
 * key from stubs/data/ads/ads.json) and records the report's fields and attached files.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReportServer {
    private static final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());

    private ReportServer() {
    }

    static void register() {
        StubServer.route(AdServer.ADS + "/reportContent", ReportServer::report);
    }

    /**
     * The reports received, oldest first: each form field by name; a file field holds its file
     * name, with its size under name + "_bytes".
     */
    public static List<Map<String, String>> reports() {
        return new ArrayList<>(reports);
    }

    private static void report(HttpExchange e) throws IOException {
        String hash = StubServer.params(e).get("hash");
        String type = String.valueOf(e.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!"POST".equals(e.getRequestMethod()) || at < 0) {
            StubServer.reply(e, 400, "text/plain", "multipart form expected");
            return;
        }
        Map<String, String> form = parts(StubServer.body(e), type.substring(at + 9));
        JsonObject apps = new Gson().fromJson(new String(Files.readAllBytes(Paths.get("stubs", "data", "ads", "ads.json")),
                StandardCharsets.UTF_8), JsonObject.class).getAsJsonObject("apps");
        String appId = form.getOrDefault("app_key", "");
        String key = apps.has(appId) ? apps.get(appId).getAsString() : null;
        if (key == null || hash == null
                || !hash.equals(md5(appId + ":[" + key + ", " + form.get("app_version") + "] @ " + form.get("datetime")))) {
            StubServer.reply(e, 403, "text/plain", "bad hash");
            return;
        }
        reports.add(form);
        StubServer.reply(e, 200, "text/plain", "report " + reports.size() + " received");
    }

    /** The fields of a multipart body (bytes kept one to one as ISO-8859-1 while splitting). */
    private static Map<String, String> parts(byte[] body, String boundary) {
        Map<String, String> form = new LinkedHashMap<>();
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split("--" + boundary.replace("\"", ""))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            String head = part.substring(0, end);
            String content = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
            String name = attribute(head, "name");
            String file = attribute(head, "filename");
            if (name == null) {
                continue;
            }
            if (file != null) {
                form.put(name, file);
                form.put(name + "_bytes", String.valueOf(content.length()));
            } else {
                form.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String attribute(String head, String name) {
        int at = head.indexOf("; " + name + "=\"");
        if (at < 0) {
            return null;
        }
        int start = at + name.length() + 4;
        return head.substring(start, head.indexOf('"', start));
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

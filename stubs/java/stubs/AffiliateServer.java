/*
 * Stand-in for the affiliate back-end: the shop lists by country (https://api.example/shops_<country>.json,
 * from stubs/data/affiliate/shops.tsv), the affiliate networks' tracking links (http://go.example/..., the
 * shops' link1) that record a hop when someone opens a shared link and a sale when he buys, and the
 * affiliate statistics (http://analytics.example/cb_analytics.php) computed from those records.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AffiliateServer {
    /** The app's own markers after a link's tracking suffix: its in-app preview and its long-press view. */
    private static final List<String> APP_VIEWS = List.of("inapp", "view");
    /** Tracking suffixes by link type, as the app appends them before the user id. */
    private static final String[] SUFFIXES = {"?tid=", "/subId/", "&U1=", "&aff_sub="};
    /** Sales are credited 15 days after they are made. */
    private static final long PENDING_MS = 15L * 24 * 60 * 60 * 1000;

    private static List<String[]> shops;
    /** Each hop: user id, shop title, time (ms); each sale also its commission in cents. */
    private static final List<Object[]> hops = new ArrayList<>();
    private static final List<Object[]> sales = new ArrayList<>();

    private AffiliateServer() {
    }

    static void register() {
        StubServer.route("api.example/shops_", AffiliateServer::shops);
        StubServer.route("go.example/", AffiliateServer::link);
        StubServer.route("go.example/buy", AffiliateServer::buy);
        StubServer.route("analytics.example/cb_analytics.php", AffiliateServer::analytics);
    }

    private static synchronized List<String[]> data() throws IOException {
        if (shops == null) {
            shops = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get("stubs/data/affiliate/shops.tsv"), StandardCharsets.UTF_8)) {
                if (!line.startsWith("#") && !line.isEmpty()) {
                    shops.add(line.split("\t", -1));
                }
            }
        }
        return shops;
    }

    /** {"Products":[{category,title,desc,link1,linktype}]} for the country in shops_<country>.json. */
    private static void shops(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String country = path.substring(path.indexOf("shops_") + 6).replaceFirst("\\.json$", "");
        JsonArray products = new JsonArray();
        for (String[] shop : data()) {
            if (shop[0].equals(country)) {
                JsonObject product = new JsonObject();
                product.addProperty("category", shop[1]);
                product.addProperty("title", shop[2]);
                product.addProperty("desc", shop[3]);
                product.addProperty("link1", shop[4]);
                product.addProperty("linktype", shop[5]);
                products.add(product);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("Products", products);
        StubServer.reply(exchange, 200, "application/json", answer.toString());
    }

    /** A shop's tracking link: records a hop for the promoting user and shows the shop with its buy link. */
    private static void link(HttpExchange exchange) throws IOException {
        String url = "http://go.example" + exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
        for (String[] shop : data()) {
            for (String suffix : SUFFIXES) {
                if (url.startsWith(shop[4] + suffix)) {
                    String user = url.substring(shop[4].length() + suffix.length());
                    if (!APP_VIEWS.contains(user)) {
                        synchronized (hops) {
                            hops.add(new Object[]{user, shop[2], System.currentTimeMillis()});
                        }
                    }
                    StubServer.reply(exchange, 200, "text/html", "<html><body><h1>" + shop[2] + "</h1><p>" + shop[3]
                            + "</p><a href=\"http://go.example/buy?shop=" + shop[2].replace(' ', '+') + "&tid=" + user
                            + "\">Buy now</a></body></html>");
                    return;
                }
            }
        }
        StubServer.reply(exchange, 404, "text/plain", "unknown link");
    }

    /** A purchase through a promoted link: records a sale with the shop's commission for the promoting user. */
    private static void buy(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.params(exchange);
        for (String[] shop : data()) {
            if (shop[2].equals(params.get("shop")) && params.get("tid") != null && !APP_VIEWS.contains(params.get("tid"))) {
                synchronized (sales) {
                    sales.add(new Object[]{params.get("tid"), shop[2], System.currentTimeMillis(), Integer.parseInt(shop[6])});
                }
                StubServer.reply(exchange, 200, "text/html", "<html><body>Thank you for your order at " + shop[2] + "</body></html>");
                return;
            }
        }
        StubServer.reply(exchange, 404, "text/plain", "unknown shop");
    }

    /**
     * "1~sale amount total~sale amount today~sale count total~sale count today~hops total~hops today~add in 15 days":
     * amounts are the commission in cents, today is the app's day (GMT-7), and the credits added in 15 days are
     * the commission of the sales of the last 15 days.
     */
    private static void analytics(HttpExchange exchange) throws IOException {
        String user = StubServer.params(exchange).get("googleID");
        long now = System.currentTimeMillis();
        LocalDate today = LocalDate.now(ZoneOffset.ofHours(-7));
        long amountTotal = 0, amountToday = 0, countTotal = 0, countToday = 0, hopsTotal = 0, hopsToday = 0, pending = 0;
        synchronized (sales) {
            for (Object[] sale : sales) {
                if (sale[0].equals(user)) {
                    int cents = (Integer) sale[3];
                    countTotal++;
                    amountTotal += cents;
                    if (isDay((Long) sale[2], today)) {
                        countToday++;
                        amountToday += cents;
                    }
                    if (now - (Long) sale[2] < PENDING_MS) {
                        pending += cents;
                    }
                }
            }
        }
        synchronized (hops) {
            for (Object[] hop : hops) {
                if (hop[0].equals(user)) {
                    hopsTotal++;
                    hopsToday += isDay((Long) hop[2], today) ? 1 : 0;
                }
            }
        }
        StubServer.reply(exchange, 200, "text/plain", "1~" + amountTotal + "~" + amountToday + "~" + countTotal + "~"
                + countToday + "~" + hopsTotal + "~" + hopsToday + "~" + pending);
    }

    private static boolean isDay(long time, LocalDate day) {
        return Instant.ofEpochMilli(time).atZone(ZoneOffset.ofHours(-7)).toLocalDate().equals(day);
    }
}

/*
 * Stand-in for the user shop's server, reached as api.example and as shop.example (one store). It keeps
 * the products: those in stubs/data/shop/products.json (other sellers' near Munich and Berlin, and some of the
 * pom's default account, -Dgoogle.id, sold, banned, expired and on sale), then what product_creator posts.
 * get_products.php lists the active ones near a point (nearest first, by category, ten a page, each
 * listing a view), get_your_products.php the user's own, access_product.php renews one, upload_product.php
 * creates or edits one; user_products/<user>/<product>/ holds its picture (one placeholder for all) and,
 * once sold, the buyer's address.txt.
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ShopServer {
    private static final long DAY = 24L * 3600 * 1000;
    private static final int TERM_DAYS = 30;
    private static final double NEAR_KM = 50;
    private static final int PAGE = 10;
    private static final List<Product> products = new ArrayList<>();

    /** A product on sale; sold is 0 (on sale), 1 (sold, to address) or 2 (banned). */
    static final class Product {
        String id, owner, title, price, category, address;
        double lat, lng;
        int views, sold, days;
        long expires;
    }

    private ShopServer() {
    }

    static void register() throws IOException {
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/data/shop/products.json"))) {
            for (Product p : new Gson().fromJson(in, Product[].class)) {
                p.expires = System.currentTimeMillis() + p.days * DAY;
                p.id = String.valueOf(products.size() + 1);
                products.add(p);
            }
        }
        StubServer.route("api.example/user_shop/", ShopServer::handle);
        StubServer.route("shop.example/user_shop/", ShopServer::handle);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/user_shop/".length());
        Map<String, String> params = StubServer.params(exchange);
        long now = System.currentTimeMillis();
        List<Product> found = new ArrayList<>();
        if (path.equals("get_products.php")) {
            double lat = Double.parseDouble(params.get("lat"));
            double lng = Double.parseDouble(params.get("long"));
            String category = params.getOrDefault("category", "");
            for (Product p : products) {
                if (p.sold == 0 && p.expires > now && (category.isEmpty() || category.equals(p.category))
                        && km(lat, lng, p) <= NEAR_KM) {
                    found.add(p);
                }
            }
            found.sort(Comparator.comparingDouble(p -> km(lat, lng, p)));
            list(exchange, found, params, true);
        } else if (path.equals("get_your_products.php")) {
            for (Product p : products) {
                if (p.owner.equals(params.get("gid"))) {
                    found.add(p);
                }
            }
            Collections.reverse(found);
            list(exchange, found, params, false);
        } else if (path.equals("access_product.php")) {
            Product p = own(params.get("prodId"), params.get("googleID"));
            boolean renew = "renew".equals(params.get("mode")) && p != null && p.sold != 2;
            if (renew) {
                p.sold = 0;
                p.address = null;
                p.expires = now + TERM_DAYS * DAY;
            }
            StubServer.reply(exchange, 200, "text/plain", renew ? String.valueOf(TERM_DAYS) : "0");
        } else if (path.equals("upload_product.php")) {
            upload(exchange, params, now);
        } else {
            String[] parts = path.split("/");
            Product p = parts.length == 4 || parts.length == 5 ? own(parts[2], parts[1]) : null;
            if (p != null && path.endsWith("/pictures/1.jpg")) {
                StubServer.reply(exchange, 200, "image/png", Files.readAllBytes(Paths.get("stubs/data/shop/picture.png")));
            } else if (p != null && path.endsWith("/address.txt") && p.sold == 1) {
                StubServer.reply(exchange, 200, "text/plain", p.address);
            } else {
                StubServer.reply(exchange, 404, "text/plain", "not found");
            }
        }
    }

    /** Creates (no prodId) or edits the poster's product; answers its id. */
    private static void upload(HttpExchange exchange, Map<String, String> params, long now) throws IOException {
        String id = params.getOrDefault("prodId", "");
        Product p = id.isEmpty() ? new Product() : own(id, params.get("googleID"));
        String title = params.getOrDefault("title", "").trim();
        String lat = params.getOrDefault("lat", "");
        String lng = params.getOrDefault("long", "");
        if (p == null || title.isEmpty() || (id.isEmpty() && (lat.isEmpty() || lng.isEmpty()))) {
            StubServer.reply(exchange, 400, "text/plain", "missing product, title or place");
            return;
        }
        if (id.isEmpty()) {
            p.id = String.valueOf(products.size() + 1);
            p.owner = params.get("googleID");
            p.expires = now + TERM_DAYS * DAY;
            products.add(p);
        }
        p.title = title;
        p.price = params.get("price");
        p.category = params.get("category");
        if (!lat.isEmpty() && !lng.isEmpty()) {
            p.lat = Double.parseDouble(lat);
            p.lng = Double.parseDouble(lng);
        }
        StubServer.reply(exchange, 200, "text/plain", p.id);
    }

    private static Product own(String id, String owner) {
        for (Product p : products) {
            if (p.id.equals(id) && p.owner.equals(owner)) {
                return p;
            }
        }
        return null;
    }

    /** Answers {"AMOUNT", "PRODUCTS"} with the page starting at position. */
    private static void list(HttpExchange exchange, List<Product> found, Map<String, String> params, boolean view)
            throws IOException {
        int from = Math.min(found.size(), Integer.parseInt(params.getOrDefault("position", "0")));
        List<Map<String, String>> page = new ArrayList<>();
        for (Product p : found.subList(from, Math.min(found.size(), from + PAGE))) {
            if (view) {
                p.views++;
            }
            Map<String, String> json = new LinkedHashMap<>();
            json.put("title", p.title);
            json.put("price", p.price);
            json.put("views", String.valueOf(p.views));
            json.put("sold", String.valueOf(p.sold));
            json.put("googleID", p.owner);
            json.put("category", p.category);
            json.put("productID", p.id);
            json.put("expiretime", String.valueOf(p.expires));
            page.add(json);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("AMOUNT", String.valueOf(found.size()));
        answer.put("PRODUCTS", page);
        StubServer.reply(exchange, 200, "application/json", new Gson().toJson(answer));
    }

    private static double km(double lat, double lng, Product p) {
        double dLat = Math.toRadians(p.lat - lat);
        double dLng = Math.toRadians(p.lng - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }
}

/*
 * Stand-in for the app's own server (highscores.example, api.example): keeps the users with their
 * credits, pending payouts (in dollar cents), phone numbers, payout requests and who referred whom,
 * and answers the daily/weekly challenges, the referral network and the app's backend requests
 * (credits, phone number, payouts, one-time free credits) from that state. Starts with the users in stubs/data/app/users.txt.
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public final class AppServer {
    /** Credits to the dollar: a payout of $1 takes 1000 credits and adds 100 cents to pending. */
    private static final int CREDITS_PER_DOLLAR = 1000;
    /** The free credits a special offer (follow, rate, like) grants once, on the app's "freecredits" request. */
    public static final int FREE_CREDITS = 100;

    private static final class User {
        String name;
        String referrer;
        String phone;
        int credits;
        int pending;
        long lastPayout;
        final List<long[]> earned = new ArrayList<>();
        final List<String> payouts = new ArrayList<>();
    }

    private static final Map<String, User> users = new LinkedHashMap<>();

    private AppServer() {
    }

    static void register() throws IOException {
        Path seed = Paths.get("stubs/data/app/users.txt");
        if (Files.exists(seed)) {
            for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
                String[] f = line.split(";");
                if (!line.startsWith("#") && f.length == 4) {
                    user(f[0], f[2]).name = f[1];
                    credit(f[0], Integer.parseInt(f[3]));
                }
            }
        }
        StubServer.route("highscores.example/highscore_day.php", e -> highscores(e, Calendar.DATE));
        StubServer.route("highscores.example/highscore_week.php", e -> highscores(e, Calendar.WEEK_OF_YEAR));
        StubServer.route("api.example/networklist.php", AppServer::networkList);
        StubServer.route("api.example/backend.php", AppServer::backend);
    }

    /** Adds credits a user earned (registering him if new); they count in his balance and challenges. */
    public static synchronized void credit(String googleId, int amount) {
        User user = user(googleId, null);
        user.credits += amount;
        user.earned.add(new long[]{System.currentTimeMillis(), amount});
    }

    /** The user's payout requests, oldest first: "method amount" (plus the phone number for a top-up). */
    public static synchronized List<String> payouts(String googleId) {
        User user = users.get(googleId);
        return user == null ? new ArrayList<>() : new ArrayList<>(user.payouts);
    }

    /** The user, registered on first sight with his referrer when that is another known user. */
    private static User user(String googleId, String referrer) {
        User user = users.get(googleId);
        if (user == null) {
            user = new User();
            user.name = "Player " + googleId.substring(Math.max(0, googleId.length() - 4));
            if (referrer != null && users.containsKey(referrer) && !referrer.equals(googleId)) {
                user.referrer = referrer;
            }
            users.put(googleId, user);
        }
        return user;
    }

    /** Credits earned since the challenge began: today or this week (Sunday on), in GMT-7. */
    private static int earnedSince(User user, long start) {
        int sum = 0;
        for (long[] entry : user.earned) {
            sum += entry[0] >= start ? entry[1] : 0;
        }
        return sum;
    }

    /** "~" then name and credits of ranks 1-10, then the asking user's own credits in the challenge. */
    private static void highscores(HttpExchange exchange, int period) throws IOException {
        String googleId = StubServer.params(exchange).get("googleID");
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("GMT-7:00"));
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        if (period == Calendar.WEEK_OF_YEAR) {
            start.add(Calendar.DATE, Calendar.SUNDAY - start.get(Calendar.DAY_OF_WEEK));
        }
        long since = start.getTimeInMillis();
        StringBuilder answer = new StringBuilder();
        synchronized (AppServer.class) {
            List<User> ranked = new ArrayList<>(users.values());
            ranked.sort((a, b) -> Integer.compare(earnedSince(b, since), earnedSince(a, since)));
            for (int rank = 0; rank < 10; rank++) {
                User user = rank < ranked.size() ? ranked.get(rank) : null;
                answer.append('~').append(user == null ? "-" : user.name).append('~').append(user == null ? 0 : earnedSince(user, since));
            }
            User own = users.get(googleId);
            answer.append('~').append(own == null ? 0 : earnedSince(own, since));
        }
        StubServer.reply(exchange, 200, "text/plain; charset=ISO-8859-1", answer.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static Map<String, Object> referral(User user) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("name", user.name);
        entry.put("earnings", earnedSince(user, 0));
        return entry;
    }

    /** {"TOPLEVEL":[{name, earnings, SUBLEVEL:[{name, earnings}]}]}: whom the user and they referred. */
    private static synchronized void networkList(HttpExchange exchange) throws IOException {
        String googleId = StubServer.params(exchange).get("googleID");
        List<Object> top = new ArrayList<>();
        for (Map.Entry<String, User> referred : users.entrySet()) {
            if (referred.getValue().referrer != null && referred.getValue().referrer.equals(googleId)) {
                Map<String, Object> entry = referral(referred.getValue());
                List<Object> sub = new ArrayList<>();
                for (User second : users.values()) {
                    if (referred.getKey().equals(second.referrer)) {
                        sub.add(referral(second));
                    }
                }
                entry.put("SUBLEVEL", sub);
                top.add(entry);
            }
        }
        StubServer.reply(exchange, 200, "application/json", new Gson().toJson(Map.of("TOPLEVEL", top)));
    }

    /** The app's backend requests: credits (registers), putphnr, cashout, freecredits; answers "~credits~pending~last payout". */
    private static synchronized void backend(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.params(exchange);
        User user = user(params.get("googleID"), params.get("referrer"));
        String mode = params.get("mode");
        if (mode.equals("freecredits") && "diacollect".equals(params.get("action"))) {
            credit(params.get("googleID"), FREE_CREDITS);
        }
        if (mode.equals("putphnr")) {
            user.phone = params.get("phnr");
        }
        if (mode.equals("cashout") && "cashout".equals(params.get("action"))) {
            int dollars = Integer.parseInt(params.get("amount"));
            if (dollars > 0 && dollars * CREDITS_PER_DOLLAR <= user.credits) {
                user.credits -= dollars * CREDITS_PER_DOLLAR;
                user.pending += dollars * 100;
                user.lastPayout = System.currentTimeMillis();
                String method = params.get("method");
                user.payouts.add(method + " " + dollars + (method.equals("payout_phone") ? " " + user.phone : ""));
            }
        }
        StubServer.reply(exchange, 200, "text/plain", "~" + user.credits + "~" + user.pending + "~" + user.lastPayout);
    }
}

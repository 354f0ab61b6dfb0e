/*
 * Robolectric tests that reach the affiliate screens from a fresh MainActivity in each test.
 * Home's affiliate button opens the hub or the tutorial depending on the "tutopeneraffi" flag in
 * the "tutopener" preferences, which openHub clears first. The shop list loads asynchronously, so
 * tests wait through ServerJobs.until for its adapter. They then read the expandable list back,
 * through adapter-built views, into a map of category to titles. Other data comes from the stub
 * servers: shop lists by country, a five-minute cache in the "shopdata" preferences, and click and
 * sale figures.
 */
package com.norlenex.makemoney3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.StubServer;

/** The affiliate hub (shops, promote link, analytics, menu) and the affiliate tutorial, opened from home. */
@RunWith(RobolectricTestRunner.class)
public class AffiliateTest {
    /**
     * Built anew before each test; preferences and started intents are read through it.
     */
    private MainActivity home;

    @Before
    public void start() throws Exception {
        StubServer.start();
        ServerJobs.introSeen();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent openFromHome() {
        // Returns the activity home asked to start: the hub when tutopeneraffi is false, otherwise
        // the affiliate tutorial, as the last test shows.
        home.findViewById(R.id.home_affiliate).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private Affilate_offers openHub() {
        // commit writes synchronously, so the flag is stored before the click reads it.
        home.getSharedPreferences("tutopener", 0).edit().putBoolean("tutopeneraffi", false).commit();
        Intent hub = openFromHome();
        assertEquals(Affilate_offers.class.getName(), hub.getComponent().getClassName());
        return Robolectric.buildActivity(Affilate_offers.class, hub).setup().get();
    }

    /**
     * Null until the shops have loaded, which is what the waits poll for.
     */
    private static ExpandableListAdapter shops(Affilate_offers hub) {
        return ((ExpandableListView) hub.findViewById(R.id.expandableListView)).getExpandableListAdapter();
    }

    /** The list as shown: category -> shop titles. */
    private static Map<String, List<String>> shown(Affilate_offers hub) {
        // Group and child views are built with no convertView and read by text id. A HashMap keeps
        // no order, and a repeated category name keeps only its last list.
        ExpandableListView list = hub.findViewById(R.id.expandableListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        Map<String, List<String>> shown = new HashMap<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            List<String> titles = new ArrayList<>();
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                titles.add(text(adapter.getChildView(g, c, false, null, list), R.id.textView22));
            }
            shown.put(text(adapter.getGroupView(g, false, null, list), R.id.textView21), titles);
        }
        return shown;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Map<String, List<String>> map(String k1, List<String> v1, String k2, List<String> v2) {
        Map<String, List<String>> map = new HashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }

    @Test
    public void shopsTabListsTheCountrysShopsByCategoryCachedFiveMinutes() throws Exception {
        Affilate_offers hub = openHub();
        ServerJobs.until(() -> shops(hub) != null);
        assertEquals(map("Fashion", List.of("Trendwear", "Sneaker Yard"), "Electronics", List.of("GadgetHub")), shown(hub));

        // within five minutes the list comes from the cache, later from the server again
        SharedPreferences cache = home.getSharedPreferences("shopdata", 0);
        // Renaming Trendwear in the stored shop data marks any list drawn from the cache.
        cache.edit().putString("shops", cache.getString("shops", "").replace("Trendwear", "Cached")).commit();
        Affilate_offers again = openHub();
        ServerJobs.until(() -> shops(again) != null);
        assertEquals(List.of("Cached", "Sneaker Yard"), shown(again).get("Fashion"));
        // Six minutes back puts the stored time past the five-minute window, so the next hub loads
        // from the server and matches the first list.
        cache.edit().putLong("time", System.currentTimeMillis() - Duration.ofMinutes(6).toMillis()).commit();
        Affilate_offers later = openHub();
        ServerJobs.until(() -> shops(later) != null);
        assertEquals(shown(hub), shown(later));

        later.findViewById(R.id.change_country).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_UK).performClick();
        // Choosing the UK replaces the list; waiting for Books confirms the UK list has arrived.
        ServerJobs.until(() -> shown(later).containsKey("Books"));
        assertEquals(map("Books", List.of("Page Turner"), "Home", List.of("Cosy Living")), shown(later));
        assertEquals(later.getString(R.string.uk_shops), text(later.getWindow().getDecorView(), R.id.currently_watching_text));
    }

    @Test
    public void germanDeviceListsTheGermanShopsWithTheirUmlauts() throws Exception {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        // Running AsyncTasks inline makes the download start, and read the country, while the
        // German default locale is still set.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the download reads the country as soon as it starts
        try {
            Affilate_offers hub = openHub();
            ServerJobs.until(() -> shops(hub) != null);
            assertEquals(map("Mode", List.of("Stilhaus"), "Ger\u00e4te", List.of("Technikwelt")), shown(hub));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void shopRowPreviewsItsLinkAndPromoteSharesItWithSuffixAndUserId() throws Exception {
        Affilate_offers hub = openHub();
        ServerJobs.until(() -> shops(hub) != null);
        ExpandableListView list = hub.findViewById(R.id.expandableListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                if (text(row, R.id.textView22).equals("Sneaker Yard")) {
                    WebView preview = row.findViewById(R.id.webView);
                    // The preview uses the subId inapp, while the shared text below puts the
                    // google.id system property in its place.
                    assertEquals("http://go.example/adcell/promo/sneakeryard/subId/inapp", shadowOf(preview).getLastLoadedUrl());
                    assertEquals(hub.getString(R.string.we_pay_you_shop) + "8% of every pair", text(row, R.id.textView4));
                    row.findViewById(R.id.buttoninchild).performClick();
                    Intent chooser = shadowOf(hub).getNextStartedActivity();
                    // The started activity is a chooser that wraps the ACTION_SEND intent in
                    // EXTRA_INTENT.
                    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                    assertEquals(Intent.ACTION_SEND, share.getAction());
                    assertEquals("http://go.example/adcell/promo/sneakeryard/subId/" + System.getProperty("google.id"),
                            share.getStringExtra(Intent.EXTRA_TEXT));
                    // Returns on the first Sneaker Yard row; if no row matches, the scan ends in
                    // the AssertionError below.
                    return;
                }
            }
        }
        throw new AssertionError("Sneaker Yard not listed");
    }

    private static String get(String url) throws Exception {
        // Reads the whole response as UTF-8 and closes the stream through try-with-resources.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void analyticsTabShowsTheUsersFiguresFromTheServer() throws Exception {
        // two people open the user's promoted link, one of them buys
        String promoted = "http://go.example/click/trendwear?tid=" + System.getProperty("google.id");
        get(promoted);
        // The buy link is the first href on the page of the second click; following it records the
        // sale.
        Matcher buy = Pattern.compile("href=\"([^\"]+)\"").matcher(get(promoted));
        assertTrue(buy.find());
        get(buy.group(1));
        get("http://go.example/click/trendwear?tid=inapp");

        // The third click, tagged inapp, is left out of the user's figures, so the totals and
        // today's counts both read 2 hops and 1 sale.
        Affilate_offers hub = openHub();
        View tab = hub.getWindow().getDecorView();
        // Waits until hop_tot has text, which means the figures have arrived.
        ServerJobs.until(() -> text(tab, R.id.hop_tot).length() > 0);
        assertEquals("2", text(tab, R.id.hop_tot));
        assertEquals("2", text(tab, R.id.hop_day));
        assertEquals("1", text(tab, R.id.sale_count_tot));
        assertEquals("1", text(tab, R.id.sale_count_day));
        assertEquals("2.5 $", text(tab, R.id.sale_amount_tot));
        assertEquals("2.5 $", text(tab, R.id.sale_amount_day));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.optional).getVisibility());
        assertEquals("250 Cr.", text(tab, R.id.addin15days));
    }

    @Test
    public void menuOpensTutorialsAndNetworkAndBackFinishes() throws Exception {
        Affilate_offers hub = openHub();
        hub.findViewById(R.id.openmeuofshop).performClick();
        // Advances the main looper one second before checking that the menu is visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, hub.findViewById(R.id.mainmenuofshops).getVisibility());
        // Each menu item starts its screen and finishes the hub, so a new hub is opened for each
        // check.
        hub.findViewById(R.id.opentutorialsfromshop).performClick();
        assertEquals(video_tutorial_overview.class.getName(),
                shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        assertTrue(hub.isFinishing());

        Affilate_offers network = openHub();
        network.findViewById(R.id.opennetworkinshops1).performClick();
        assertEquals(referrerActivity.class.getName(),
                shadowOf(network).getNextStartedActivity().getComponent().getClassName());
        assertTrue(network.isFinishing());

        Affilate_offers back = openHub();
        back.findViewById(R.id.backshops).performClick();
        assertTrue(back.isFinishing());
    }

    @Test
    public void hubLeftAtOnceNeitherPollsNorShowsItsTutorial() {
        // Built with no intent and destroyed at once. Two seconds of looper time then run anything
        // still scheduled, and the affiliate_shops count in SC_tutorials must stay 0.
        ActivityController<Affilate_offers> hub = Robolectric.buildActivity(Affilate_offers.class).setup();
        hub.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, home.getSharedPreferences("SC_tutorials", 0).getInt("affiliate_shops", 0));
    }

    @Test
    public void affiliateTutorialStepsThroughEighteenStepsAndOpensTheHub() {
        Intent opened = openFromHome();
        assertEquals(affiliate_tutorial.class.getName(), opened.getComponent().getClassName());
        affiliate_tutorial guide = Robolectric.buildActivity(affiliate_tutorial.class, opened).setup().get();
        View next = guide.findViewById(R.id.next_tutorial);
        next.performClick();
        assertEquals("In this section, you are the seller of digital products.", text(guide.getWindow().getDecorView(), R.id.tutorial_text));
        // performClick returns false when no click listener is set, so this article image does
        // nothing at step one.
        assertFalse(guide.findViewById(R.id.imageView4).performClick());
        // Fifteen more clicks reach step 16, where each of the seven article images opens its URL.
        // The two clicks below show the closing text and then open the hub, eighteen clicks in
        // all.
        for (int step = 2; step <= 16; step++) {
            next.performClick();
        }
        String[][] articles = {
                {"imageView4", "https://www.facebook.com/business/products/ads"},
                {"imageView12", "https://www.entrepreneur.com/article/179084"},
                {"imageView13", "https://www.digitalorganics.com.au/social-media-marketing/video-marketing/what-is-youtube-marketing/"},
                {"imageView14", "https://raventools.com/blog/complete-guide-comment-marketing/"},
                {"imageView16", "https://blog.kissmetrics.com/beginners-guide-email-marketing/"},
                {"imageView17", "https://blog.kissmetrics.com/drive-sales-with-instagram/"},
                {"imageView18", "https://www.google.com/adwords"}};
        for (String[] article : articles) {
            // Ids are looked up by name at runtime, so the table can list them as strings.
            guide.findViewById(guide.getResources().getIdentifier(article[0], "id", guide.getPackageName())).performClick();
            Intent view = shadowOf(guide).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(article[1], view.getDataString());
        }
        next.performClick();
        assertEquals("Thats all! you've finished the guide. now go out and get rich!!", text(guide.getWindow().getDecorView(), R.id.tutorial_text));
        next.performClick();
        assertFalse(guide.getSharedPreferences("tutopener", 0).getBoolean("tutopeneraffi", true));
        assertEquals(Affilate_offers.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
        // The tutorial cleared tutopeneraffi, so home now opens the hub directly.
        assertEquals(Affilate_offers.class.getName(), openFromHome().getComponent().getClassName());
    }
}

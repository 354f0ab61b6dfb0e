/*
 * Drives the user shop screens against StubServer with a simulated location fix. It covers paging
 * and category filtering of nearby products, blocking a product, listing a new product, and acting
 * on the user's own products (banned, sold, expired, editable). A later test checks that a shop
 * left before its first fix still loads. The last test checks that both screens stop their
 * repeating handler messages once left. Tiles are found by reading each tile's title from two
 * column containers, and tests poll with `ServerJobs.until` because the app's requests run on real
 * threads.
 */
package com.norlenex.makemoney3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** The user shop against the shop server stand-in: browsing near the user, selling, the user's own products. */
@RunWith(RobolectricTestRunner.class)
public class UserShopTest {
    /**
     * The shop lays its tiles out in two column containers, so `tiles` reads both of them to see
     * one page.
     */
    private static final int[] SHOP = {R.id.container_user_shop1, R.id.container_user_shop2};
    /**
     * The same two-column layout on the user's own product list.
     */
    private static final int[] OWN = {R.id.container_your_products1, R.id.container_your_products2};

    /**
     * Runs before each test: starts StubServer, marks the intro as seen, and builds MainActivity
     * once. It also grants fine location to the application before any shop is opened.
     */
    @Before
    public void start() throws Exception {
        StubServer.start();
        ServerJobs.introSeen();
        Robolectric.setupActivity(MainActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void browseNearTheUser() throws Exception {
        // The first page near this location holds ten tiles, and "Cookbook" is not on it.
        user_shop shop = openShop(48.137, 11.575);
        ServerJobs.until(() -> tiles(shop, SHOP).size() == 10);
        assertTrue(tiles(shop, SHOP).containsKey("Oak chair"));
        assertFalse(tiles(shop, SHOP).containsKey("Cookbook"));

        // The next page replaces the tiles already shown rather than adding to them, because the
        // expected set is exactly the three new titles.
        shop.findViewById(R.id.loadnextusrprd).performClick();
        ServerJobs.until(() -> tiles(shop, SHOP).keySet().equals(Set.of("Cookbook", "Tennis racket", "Board game")));

        shop.findViewById(R.id.change_categories).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        ServerJobs.until(() -> tiles(shop, SHOP).keySet().equals(Set.of("Crime novels, 12 books", "Atlas of the world", "Cookbook")));
        assertEquals(shop.getString(R.string.booky), ((TextView) shop.findViewById(R.id.currently_usershopwatching_text)).getText());

        // Tapping a tile starts productViewer with an Intent that carries the product's category,
        // as the viewer shows the same label.
        tiles(shop, SHOP).get("Atlas of the world").performClick();
        Intent viewing = shadowOf(shop).getNextStartedActivity();
        productViewer viewer = Robolectric.buildActivity(productViewer.class, viewing).setup().get();
        assertEquals(shop.getString(R.string.booky), ((TextView) viewer.findViewById(R.id.productviewer_category)).getText());
        // After blocking, a freshly opened shop at the same spot shows nine tiles instead of ten,
        // and the blocked title is not among them.
        viewer.findViewById(R.id.productviewer_block).performClick();

        user_shop again = openShop(48.137, 11.575);
        ServerJobs.until(() -> tiles(again, SHOP).size() == 9);
        assertFalse(tiles(again, SHOP).containsKey("Atlas of the world"));
    }

    @Test
    public void sellAProduct() throws Exception {
        user_shop shop = openShop(50.94, 6.96);
        // Waits for `textView67` to become visible before selling. Only the new product turns up
        // near here afterwards, so the area starts with no listings.
        ServerJobs.until(() -> shop.findViewById(R.id.textView67).getVisibility() == View.VISIBLE);
        shop.findViewById(R.id.sell_new_product).performClick();
        // The creator is built from the Intent that `sell_new_product` started.
        product_creator creator = Robolectric.buildActivity(product_creator.class, shadowOf(shop).getNextStartedActivity()).setup().get();
        ((EditText) creator.findViewById(R.id.productcreator_title)).setText("Kayak");
        ((EditText) creator.findViewById(R.id.productcreator_price)).setText("420");
        ((Spinner) creator.findViewById(R.id.productcreator_category)).setSelection(26);
        creator.findViewById(R.id.productcreator_save).performClick();
        // Saving finishes the creator only after the app's request is done, so the test polls
        // `isFinishing` rather than checking once.
        ServerJobs.until(creator::isFinishing);

        // The finishing creator starts yourProducts, which is built from that Intent and must list
        // the new title.
        yourProducts own = Robolectric.buildActivity(yourProducts.class, shadowOf(creator).getNextStartedActivity()).setup().get();
        ServerJobs.until(() -> tiles(own, OWN).containsKey("Kayak"));
        // A fix slightly away from where the product was listed still shows it, and nothing else.
        user_shop near = openShop(50.93, 6.95);
        ServerJobs.until(() -> tiles(near, SHOP).keySet().equals(Set.of("Kayak")));
    }

    @Test
    public void yourOwnProducts() throws Exception {
        // The server holds four products for this user, one for each case tested below.
        yourProducts own = Robolectric.setupActivity(yourProducts.class);
        ServerJobs.until(() -> tiles(own, OWN).size() == 4);

        // A banned product only shows the `R.string.thisband` toast.
        tiles(own, OWN).get("Replica watch").performClick();
        assertEquals(own.getString(R.string.thisband), ShadowToast.getTextOfLatestToast());

        // A sold product opens a dialog whose message includes the buyer's name and address; it
        // appears after a server reply, hence the wait.
        tiles(own, OWN).get("Road bike").performClick();
        ServerJobs.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog sold = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) sold.findViewById(android.R.id.message)).getText().toString().contains("Jane Buyer, 7 Harbour Road"));
        // Confirming a sold product starts an activity to relist it, with its title passed in the
        // "Title" extra.
        sold.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent relist = awaitStarted(own);
        assertEquals("Road bike", relist.getStringExtra("Title"));

        // Confirming the dialog of an expired product renews it; the started Intent carries its
        // title and its category as the string "18".
        tiles(own, OWN).get("Desk lamp").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent renewed = awaitStarted(own);
        assertEquals("Desk lamp", renewed.getStringExtra("Title"));
        assertEquals("18", renewed.getStringExtra("cat"));

        // An active product opens the editor at once, with no dialog, and passes its category as
        // the string "4".
        tiles(own, OWN).get("Office chair").performClick();
        Intent edit = shadowOf(own).getNextStartedActivity();
        assertEquals("4", edit.getStringExtra("cat"));
        product_creator editor = Robolectric.buildActivity(product_creator.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.productcreator_price)).setText("49");
        editor.findViewById(R.id.productcreator_save).performClick();
        ServerJobs.until(editor::isFinishing);

        // Saving the edit starts yourProducts again. The fresh list reflects all three actions:
        // the new price, no expiry text on the renewed product, and no sold text on the relisted
        // one.
        yourProducts after = Robolectric.buildActivity(yourProducts.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        ServerJobs.until(() -> tiles(after, OWN).size() == 4);
        assertTrue(text(tiles(after, OWN).get("Office chair")).contains("49"));
        assertFalse(text(tiles(after, OWN).get("Desk lamp")).contains(own.getString(R.string.expir)));
        assertFalse(text(tiles(after, OWN).get("Road bike")).contains(own.getString(R.string.sold)));
    }

    @Test
    public void shopLeftBeforeTheFirstFixLoadsOnReturn() throws Exception {
        // The shop is paused and resumed before any fix arrives. The network fix given afterwards
        // must still load the same ten tiles as the GPS fix in the browsing test.
        ActivityController<user_shop> controller = Robolectric.buildActivity(user_shop.class).setup();
        controller.pause().resume();
        user_shop shop = controller.get();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.137);
        fix.setLongitude(11.575);
        shadowOf((LocationManager) shop.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ServerJobs.until(() -> tiles(shop, SHOP).size() == 10);
    }

    @Test
    public void shopsLeftStopTheirRepeatingChecks() throws Exception {
        ActivityController<user_shop> shop = Robolectric.buildActivity(user_shop.class).setup();
        shop.get().findViewById(R.id.backusershops).performClick();
        shop.pause().stop().destroy();
        // Message `what` 0 on the activity's `handler` is the repeating check. None may be queued
        // once the screen is left through its back button and destroyed.
        assertFalse(shop.get().handler.hasMessages(0));
        ActivityController<yourProducts> own = Robolectric.buildActivity(yourProducts.class).setup();
        own.get().findViewById(R.id.backyourProducts).performClick();
        own.pause().stop().destroy();
        assertFalse(own.get().handler.hasMessages(0));
    }

    /** Opens the shop and hands it a location fix. */
    private static user_shop openShop(double latitude, double longitude) {
        // `setupActivity` runs the screen through resume, so its location request is made before
        // the fix is simulated.
        user_shop shop = Robolectric.setupActivity(user_shop.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix is delivered to whatever listeners the shop registered with the LocationManager.
        shadowOf((LocationManager) shop.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        return shop;
    }

    /** The product tiles of both columns, by title. */
    private static Map<String, View> tiles(Activity activity, int[] columns) {
        Map<String, View> tiles = new LinkedHashMap<>();
        for (int column : columns) {
            ViewGroup group = activity.findViewById(column);
            for (int i = 0; i < group.getChildCount(); i++) {
                View tile = group.getChildAt(i);
                // Tiles are keyed by the text of `titel_usershop`. The LinkedHashMap keeps
                // column-then-child order, and a title repeated across columns keeps only its last
                // tile.
                tiles.put(((TextView) tile.findViewById(R.id.titel_usershop)).getText().toString(), tile);
            }
        }
        return tiles;
    }

    /**
     * Joins the texts of a tile's direct TextView children, each followed by '|'. TextViews nested
     * deeper in the tile are not read.
     */
    private static String text(View tile) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) tile).getChildCount(); i++) {
            View child = ((ViewGroup) tile).getChildAt(i);
            if (child instanceof TextView) {
                text.append(((TextView) child).getText()).append('|');
            }
        }
        return text.toString();
    }

    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        // `peekNextStartedActivity` leaves the Intent queued while polling, so the
        // `getNextStartedActivity` below can still take it once it appears after the server reply.
        ServerJobs.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}

/*
 * Checks the referral network screen against a stub server. Two friends join under the signed-in
 * user, one directly and one through the first, and both get credited. The screen must then list
 * both friends with their earnings. A second opening must reuse the cached rows until the stored
 * "time" in the "refdata" preferences is pushed back past ten minutes, after which a newly joined
 * friend appears. Finally, confirming the share dialog must launch a send intent ending in the
 * user's referral link, and the back button must start MainActivity.
 */
package com.norlenex.makemoney3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class referrerActivityTest {

    /** A friend's first start, with the referrer's id that the intro stored. */
    private static void joins(String friend, String referrer) throws Exception {
        // The referrer id is written through the home screen into the shared "referrer"
        // preferences. It uses commit rather than apply so the value is on disk before the
        // friend's start on the next line.
        MainActivity home = ServerJobs.home(ServerJobs.ME);
        home.getSharedPreferences("referrer", 0).edit().putString("gid", referrer).commit();
        ServerJobs.home(friend);
    }

    /** The network as shown: "name earnings" per row, top to bottom. */
    private static List<String> rows(referrerActivity screen) {
        LinearLayout container = screen.findViewById(R.id.referree_container);
        List<String> rows = new ArrayList<>();
        // Each row is taken as a LinearLayout whose first two children are the name text and the
        // earnings text, joined with one space.
        for (int i = 0; i < container.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) container.getChildAt(i);
            rows.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText());
        }
        return rows;
    }

    @Test
    public void networkShowsTheServersReferralsCachedTenMinutesAndSharesTheLink() throws Exception {
        joins("friend-ana1", ServerJobs.ME);
        // ben2 joins under ana1, not ME, yet the expected list below shows him, so the network
        // includes second-level referrals.
        joins("friend-ben2", "friend-ana1");
        AppServer.credit("friend-ana1", 1500);
        AppServer.credit("friend-ben2", 300);
        // Back to ME, so the screen built next is opened as the referrer.
        ServerJobs.home(ServerJobs.ME);

        referrerActivity screen = Robolectric.buildActivity(referrerActivity.class).setup().get();
        // Rows arrive asynchronously, so the test polls until both are present instead of
        // asserting right after setup.
        ServerJobs.until(() -> rows(screen).size() == 2);
        assertEquals(List.of("Player ana1 1500", "Player ben2 300"), rows(screen));

        joins("friend-cid3", ServerJobs.ME);
        ServerJobs.home(ServerJobs.ME);
        referrerActivity cached = Robolectric.buildActivity(referrerActivity.class).setup().get();
        // cid3 has already joined, but the ten-minute cache still holds the earlier two rows, so
        // no fetch is awaited here.
        assertEquals(List.of("Player ana1 1500", "Player ben2 300"), rows(cached));
        // Eleven minutes is 11 * 60 * 1000 = 660000 ms, one minute past the ten-minute window, so
        // the next screen must fetch again.
        long elevenMinutesAgo = Calendar.getInstance().getTimeInMillis() - 11 * 60 * 1000;
        screen.getSharedPreferences("refdata", 0).edit().putLong("time", elevenMinutesAgo).commit();
        referrerActivity fresh = Robolectric.buildActivity(referrerActivity.class).setup().get();
        ServerJobs.until(() -> rows(fresh).size() == 3);
        assertTrue(rows(fresh).contains("Player cid3 0"));

        fresh.findViewById(R.id.growrefnetwork).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent is a wrapper whose EXTRA_INTENT holds the actual send intent, as with
        // a chooser.
        Intent share = shadowOf(fresh).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://site.example/ref.html?ref=" + ServerJobs.ME));
        fresh.findViewById(R.id.backfromref).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(fresh).getNextStartedActivity().getComponent().getClassName());
    }
}

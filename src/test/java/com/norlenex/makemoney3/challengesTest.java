/*
 * Tests the challenges screen reached from home. Leaderboard rows are filled from the server, must
 * be ordered by credits, and include the user's own credits. The screen switches between the daily
 * ("whichch" 1) and weekly ("whichch" 7) challenge and links to payouts and home. Its countdown
 * stops once it is destroyed. A second test feeds `HighscoreTask.showHighscores` short and empty
 * rankings directly and checks which rows are cleared.
 */
package com.norlenex.makemoney3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class challengesTest {

    private static String text(challenges screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void dailyAndWeeklyLeaderboardsRankTheServersUsers() throws Exception {
        MainActivity home = ServerJobs.home(ServerJobs.ME);
        // 5,000,000 credits make this account the top entry, which the screen shows as "Player
        // top1".
        AppServer.credit("challenger-top1", 5000000);
        AppServer.credit(ServerJobs.ME, 700);
        home.findViewById(R.id.home_daily).performClick();
        Intent daily = shadowOf(home).getNextStartedActivity();
        assertEquals(1, daily.getIntExtra("whichch", 0));
        // The countdown extra must equal `MainActivity.challengeEnd(1)` for the daily challenge.
        assertEquals(MainActivity.challengeEnd(1), daily.getLongExtra("countdown", 0));

        challenges screen = Robolectric.buildActivity(challenges.class, daily).setup().get();
        ServerJobs.until(() -> text(screen, R.id.name1).equals("Player top1"));
        assertEquals(home.getString(R.string.daily_challenge_chg_btn_text), text(screen, R.id.challenge_title));
        assertEquals("5000000", text(screen, R.id.credits1));
        int[] credits = {R.id.credits1, R.id.credits2, R.id.credits3, R.id.credits4, R.id.credits5,
                R.id.credits6, R.id.credits7, R.id.credits8, R.id.credits9, R.id.credits10};
        // Compares each row with the one above it, rows 1 to 10, so the credits must never
        // increase going down.
        for (int i = 1; i < credits.length; i++) {
            assertTrue(Integer.parseInt(text(screen, credits[i - 1])) >= Integer.parseInt(text(screen, credits[i])));
        }
        // Only a lower bound is checked, since the user's total depends on credits added by
        // earlier tests.
        assertTrue(Integer.parseInt(text(screen, R.id.yourcredits)) >= 700);

        screen.findViewById(R.id.open_other).performClick();
        Intent weekly = shadowOf(screen).getNextStartedActivity();
        assertEquals(7, weekly.getIntExtra("whichch", 0));
        ActivityController<challenges> weekScreen = Robolectric.buildActivity(challenges.class, weekly).setup();
        challenges week = weekScreen.get();
        assertEquals(home.getString(R.string.challenge_title), text(week, R.id.challenge_title));
        ServerJobs.until(() -> text(week, R.id.name1).equals("Player top1"));

        // The payout and back buttons each start another activity without the leaderboard needing
        // to change.
        week.findViewById(R.id.payoutbtn).performClick();
        assertEquals(payout_activity.class.getName(), shadowOf(week).getNextStartedActivity().getComponent().getClassName());
        week.findViewById(R.id.backbtncha).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(week).getNextStartedActivity().getComponent().getClassName());
        // closed, the screen's countdown ticks no more
        weekScreen.pause().stop().destroy();
        ((TextView) week.findViewById(R.id.countdown)).setText("");
        // The label was cleared after destroy. If two seconds of looper time pass and it stays
        // empty, the countdown is no longer updating it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", text(week, R.id.countdown));
    }

    @Test
    public void aShortOrEmptyRankingLeavesTheMissingRowsEmpty() throws Exception {
        MainActivity home = ServerJobs.home(ServerJobs.ME);
        home.findViewById(R.id.home_daily).performClick();
        challenges screen = Robolectric.buildActivity(challenges.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Waits until the server's ranking has replaced the "-" placeholder, so a late reply
        // cannot overwrite the direct calls below.
        ServerJobs.until(() -> !text(screen, R.id.name1).equals("-"));
        challenges.HighscoreTask task = screen.new HighscoreTask();
        // The ranking is a leading '~' followed by name and credits fields, each separated by '~'.
        // Two pairs fill rows 1 and 2, and row 3 and the user's credits are left empty.
        task.showHighscores("~Mia~41200~Noah~33750");
        assertEquals("Noah", text(screen, R.id.name2));
        assertEquals("33750", text(screen, R.id.credits2));
        assertEquals("", text(screen, R.id.name3));
        assertEquals("", text(screen, R.id.yourcredits));
        // An empty ranking empties row 1 as well.
        task.showHighscores("");
        assertEquals("", text(screen, R.id.name1));
    }
}

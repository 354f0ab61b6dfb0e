package com.norlenex.makemoney3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class challengesTest {

    private static String text(challenges screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void dailyAndWeeklyLeaderboardsRankTheServersUsers() throws Exception {
        MainActivity home = ServerJobs.home(ServerJobs.ME);
        AppServer.credit("challenger-top1", 5000000);
        AppServer.credit(ServerJobs.ME, 700);
        home.findViewById(R.id.home_daily).performClick();
        Intent daily = shadowOf(home).getNextStartedActivity();
        assertEquals(1, daily.getIntExtra("whichch", 0));
        assertEquals(MainActivity.challengeEnd(1), daily.getLongExtra("countdown", 0));

        challenges screen = Robolectric.buildActivity(challenges.class, daily).setup().get();
        ServerJobs.until(() -> text(screen, R.id.name1).equals("Player top1"));
        assertEquals(home.getString(R.string.daily_challenge_chg_btn_text), text(screen, R.id.challenge_title));
        assertEquals("5000000", text(screen, R.id.credits1));
        int[] credits = {R.id.credits1, R.id.credits2, R.id.credits3, R.id.credits4, R.id.credits5,
                R.id.credits6, R.id.credits7, R.id.credits8, R.id.credits9, R.id.credits10};
        for (int i = 1; i < credits.length; i++) {
            assertTrue(Integer.parseInt(text(screen, credits[i - 1])) >= Integer.parseInt(text(screen, credits[i])));
        }
        assertTrue(Integer.parseInt(text(screen, R.id.yourcredits)) >= 700);

        screen.findViewById(R.id.open_other).performClick();
        Intent weekly = shadowOf(screen).getNextStartedActivity();
        assertEquals(7, weekly.getIntExtra("whichch", 0));
        challenges week = Robolectric.buildActivity(challenges.class, weekly).setup().get();
        assertEquals(home.getString(R.string.challenge_title), text(week, R.id.challenge_title));
        ServerJobs.until(() -> text(week, R.id.name1).equals("Player top1"));

        week.findViewById(R.id.payoutbtn).performClick();
        assertEquals(payout_activity.class.getName(), shadowOf(week).getNextStartedActivity().getComponent().getClassName());
        week.findViewById(R.id.backbtncha).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(week).getNextStartedActivity().getComponent().getClassName());
    }
}

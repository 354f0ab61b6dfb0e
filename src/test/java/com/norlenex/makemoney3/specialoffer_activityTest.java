/*
 * Exercises the special offers screen, reached through the home screen's button, with each test
 * signed in under its own id. One test covers free-credit rewards for three buttons that must pay
 * only once each. Another covers the daily reward dialog's level title and countdown. A third
 * covers a two-dialog flow that composes a feedback email and sets a flag in "improvements_store".
 * The last covers three links that each start another screen and finish this one.
 */
package com.norlenex.makemoney3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class specialoffer_activityTest {

    /** Opens the special offers from the home screen, signed in as googleId. */
    private static specialoffer_activity open(String googleId) throws Exception {
        // open checks that the home button really targets specialoffer_activity. It then builds
        // that screen from the very intent home started, so any extras home adds reach it.
        MainActivity home = ServerJobs.home(googleId);
        home.findViewById(R.id.home_specialoffers).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(specialoffer_activity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(specialoffer_activity.class, next).setup().get();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void followRateAndLikeEachGrantFreeCreditsOnce() throws Exception {
        specialoffer_activity offers = open("free-credits-1");
        SharedPreferences balance = offers.getSharedPreferences("cents", Context.MODE_PRIVATE);
        // -1 marks a missing balance; every expected value below is an offset from this starting
        // count.
        int start = balance.getInt("cents", -1);
        int[] rewards = {R.id.forum_register, R.id.rate, R.id.like};
        for (int i = 0; i < rewards.length; i++) {
            // After i+1 rewarded buttons the balance is start plus that many FREE_CREDITS; with
            // FREE_CREDITS = c, the third button must reach start + 3c.
            int granted = start + (i + 1) * stubs.AppServer.FREE_CREDITS;
            offers.findViewById(rewards[i]).performClick();
            // The credit lands asynchronously, so the test polls the stored balance rather than
            // trusting the click.
            ServerJobs.until(() -> balance.getInt("cents", -1) == granted);
            // A second click on the same button must only toast "thanks!" and must not pay again.
            offers.findViewById(rewards[i]).performClick();
            assertEquals("thanks!", ShadowToast.getTextOfLatestToast());
        }
        // The sleep and idle give any late duplicate grant time to land, so the final check would
        // catch a double payout.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(start + 3 * stubs.AppServer.FREE_CREDITS, balance.getInt("cents", -1));
    }

    @Test
    public void dailyRewardShowsLevelAndCountdown() throws Exception {
        specialoffer_activity offers = open("daily-reward-1");
        // Level 3 is written before the click, so the dialog title must be the drewardd string
        // followed by 3.
        offers.getSharedPreferences("dailyreward", Context.MODE_PRIVATE).edit().putInt("level", 3).apply();
        offers.findViewById(R.id.showdailyreward).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(offers.getString(R.string.drewardd) + 3, text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        String message = text(dialog, android.R.id.message);
        // The message must offer "+ 10" free credits and end with a countdown of two-digit hours,
        // minutes and seconds; (?s) lets .* span line breaks.
        assertTrue(message, message.contains("+ 10 " + offers.getString(R.string.free_credits)));
        assertTrue(message, message.matches("(?s).*" + offers.getString(R.string.nextdreward) + "\\d\\dh\\d\\dm\\d\\ds"));
    }

    @Test
    public void inspirationComposesFeedbackEmail() throws Exception {
        specialoffer_activity offers = open("inspiration-1");
        offers.findViewById(R.id.inspiration_button).performClick();
        // Two dialogs follow in turn, the idea and then the thoughts, each with an EditText as the
        // first child of its custom panel.
        AlertDialog idea = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(idea).setText("A shop for second-hand phones");
        idea.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the looper lets the second dialog appear before it is fetched as the latest.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog thoughts = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(thoughts).setText("People sell and earn credits");
        thoughts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The email goes out through a chooser whose EXTRA_INTENT carries the addressed mail, with
        // both typed texts in its body.
        Intent chooser = shadowOf(offers).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList("feedback@app.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Inspiration", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("A shop for second-hand phones") && body.contains("People sell and earn credits"));
        // Finishing the flow must also set the "specialoffer" flag in "improvements_store".
        assertTrue(offers.getSharedPreferences("improvements_store", Context.MODE_PRIVATE).getBoolean("specialoffer", false));
    }

    private static EditText findEdit(AlertDialog dialog) {
        // Reads the appcompat custom panel, where the dialog's own view is placed, and takes its
        // first child as the text field.
        return (EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
    }

    @Test
    public void linksOpenTheirScreens() throws Exception {
        int[] buttons = {R.id.networkopen, R.id.openvidoverview, R.id.show_ref_link};
        // buttons[i] pairs with screens[i]. Each round opens a fresh screen under a new id,
        // because the click finishes the previous one.
        Class<?>[] screens = {referrerActivity.class, user_shop.class, Affilate_offers.class};
        for (int i = 0; i < buttons.length; i++) {
            specialoffer_activity offers = open("links-" + i);
            offers.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(offers).getNextStartedActivity().getComponent().getClassName());
            assertTrue(offers.isFinishing());
        }
    }
}

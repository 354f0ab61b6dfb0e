/*
 * Robolectric tests of the first run. Home starts the tutorial activity and finishes, and the
 * intro loads its video, then fades in two hints and its close button on timers. Closing the intro
 * clears the "tutopener" flag and offers a referral code dialog. IntroActivity then leads back to
 * a home that no longer redirects. The second test enters a code and checks that it is stored and
 * that the code owner's network list on the stub server includes the new user.
 */
package com.norlenex.makemoney3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Before
    public void servers() throws Exception {
        StubServer.start();
    }

    /** Starts the app for the first time: home hands over to the intro, which loads its video. */
    private tutorial openIntro() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(tutorial.class.getName(), opened.getComponent().getClassName());
        assertTrue(home.isFinishing());
        tutorial intro = Robolectric.buildActivity(tutorial.class, opened).setup().get();
        // Waits until the intro's player is ready, using VideoTutorialsTest's helper.
        VideoTutorialsTest.awaitReady(intro.player);
        return intro;
    }

    /**
     * Advances the main looper's clock, running timed posts, instead of sleeping.
     */
    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void introFadesInHintsAndClosesThroughIntroActivityToHome() throws Exception {
        tutorial intro = openIntro();
        View hint1 = intro.findViewById(R.id.tut_1);
        View hint2 = intro.findViewById(R.id.tut_2);
        assertEquals(View.INVISIBLE, hint1.getVisibility());
        intro.findViewById(R.id.close_tut2).performClick();
        assertNull("closing acts only once close_tut shows", ShadowDialog.getLatestDialog());

        // Timeline: hint 1 shows by 5 s, hint 2 by 10 s, and close_tut after 10 s but by 15.1 s.
        wait(5000);
        assertEquals(View.VISIBLE, hint1.getVisibility());
        assertEquals(View.INVISIBLE, hint2.getVisibility());
        wait(5000);
        assertEquals(View.VISIBLE, hint2.getVisibility());
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.close_tut).getVisibility());
        wait(5100);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.close_tut).getVisibility());

        intro.findViewById(R.id.close_tut2).performClick();
        // Closing writes tutopener false, which is why the later home starts no intro.
        assertFalse(intro.getSharedPreferences("tutopener", 0).getBoolean("tutopener", true));
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        assertTrue(codeDialog.isShowing());
        codeDialog.findViewById(R.id.cancelrefcode).performClick();
        // Cancelling stores no referrer gid and still moves on to IntroActivity.
        assertNull(intro.getSharedPreferences("referrer", 0).getString("gid", null));
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        IntroActivity last = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
        last.findViewById(R.id.intro_start).performClick();
        next = shadowOf(last).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNull("the intro runs only once", shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    @Test
    public void referralCodeEnteredIsStoredAndReachesTheServer() throws Exception {
        // The new user's id for this test; finally restores it to ServerJobs.ME for the other
        // tests.
        System.setProperty("google.id", "friend-dan4");
        try {
            tutorial intro = openIntro();
            // 15.1 s covers the whole timeline, so close_tut is showing when close_tut2 is
            // clicked.
            wait(15100);
            intro.findViewById(R.id.close_tut2).performClick();
            Dialog codeDialog = ShadowDialog.getLatestDialog();
            ((EditText) codeDialog.findViewById(R.id.referraledittext)).setText("seed0005");
            codeDialog.findViewById(R.id.saverefcode).performClick();
            assertEquals("seed0005", intro.getSharedPreferences("referrer", 0).getString("gid", null));
            Intent next = shadowOf(intro).getNextStartedActivity();
            IntroActivity last = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
            last.findViewById(R.id.intro_start).performClick();
            MainActivity home = Robolectric.buildActivity(MainActivity.class, shadowOf(last).getNextStartedActivity()).setup().get();
            TextView credits = home.findViewById(R.id.home_credits);
            // Waits until home's credits show before the network list is queried at the stub
            // server.
            ServerJobs.until(() -> credits.getText().length() > 0);
        } finally {
            System.setProperty("google.id", ServerJobs.ME);
        }
        // The network list for the code seed0005 must include a player entry for the referred
        // user.
        try (InputStream network = new URL("http://api.example/networklist.php?googleID=seed0005").openStream()) {
            assertTrue(new String(network.readAllBytes(), StandardCharsets.UTF_8).contains("\"Player dan4\""));
        }
    }
}

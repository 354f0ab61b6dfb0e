/*
 * Checks the tutorial overview and one tutorial against StubServer. Each of the four overview
 * buttons starts VideoTutorial with its number in "whichvideo". Tutorial 3 is then played until it
 * is marked done in the "tutvideos" preferences, and it sends the user back to the overview. The
 * rebuilt overview shows tutorial 3 as completed, tutorial 1 as not watched, and a tip dialog.
 */
package com.norlenex.makemoney3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VideoTutorialsTest {

    /** Waits until the player has loaded its video from the media server. */
    static void awaitReady(SimpleExoPlayer player) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about 5 seconds, and stops early as soon as the player
        // leaves buffering.
        for (int n = 0; n < 200 && player.getPlaybackState() == SimpleExoPlayer.STATE_BUFFERING; n++) {
            Thread.sleep(25);
        }
        // Any state other than ready fails here, including a player that is idle or has already
        // ended.
        assertEquals(SimpleExoPlayer.STATE_READY, player.getPlaybackState());
    }

    @Test
    public void overviewOpensEachTutorialAndAFinishedOneShowsAsCompleted() throws Exception {
        StubServer.start();
        video_tutorial_overview overview = Robolectric.buildActivity(video_tutorial_overview.class).setup().get();
        int[] buttons = {R.id.tut_1_btn, R.id.tut_2_btn, R.id.tut_3_btn, R.id.tut_4_btn};
        Intent third = null;
        // Clicking button n starts VideoTutorial with "whichvideo" equal to n, from 1 to 4. Only
        // the third Intent is kept for playback.
        for (int n = 1; n <= 4; n++) {
            overview.findViewById(buttons[n - 1]).performClick();
            Intent opened = shadowOf(overview).getNextStartedActivity();
            assertEquals(VideoTutorial.class.getName(), opened.getComponent().getClassName());
            assertEquals(n, opened.getIntExtra("whichvideo", 0));
            third = n == 3 ? opened : third;
        }

        VideoTutorial video = Robolectric.buildActivity(VideoTutorial.class, third).setup().get();
        awaitReady(video.player);
        SharedPreferences done = video.getSharedPreferences("tutvideos", 0);
        // Main-looper time decides completion: after 49 seconds key "3" is still false, and after
        // 2 more, 51 in all, it is true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(49));
        assertFalse("tutorial 3 runs 50 s", done.getBoolean("3", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(done.getBoolean("3", false));
        // Once the tutorial is marked done, the video screen starts the overview itself.
        Intent back = shadowOf(video).getNextStartedActivity();
        assertEquals(video_tutorial_overview.class.getName(), back.getComponent().getClassName());

        // The overview is rebuilt from that Intent, so it reads the updated "tutvideos" state and
        // shows the tip dialog.
        overview = Robolectric.buildActivity(video_tutorial_overview.class, back).setup().get();
        String completed = overview.getString(R.string.completed);
        assertEquals(completed, ((TextView) overview.findViewById(R.id.textviewtutbtn3)).getText().toString());
        assertEquals(overview.getString(R.string.not_watched), ((TextView) overview.findViewById(R.id.textviewtutbtn1)).getText().toString());
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals(overview.getString(R.string.nojoke4), ((TextView) tip.findViewById(android.R.id.message)).getText().toString());
    }
}

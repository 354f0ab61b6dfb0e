/*
 * Runs AdLockscreen against the stub server with System.out redirected into a buffer, because the
 * ad listener reports each event by printing it. The helpers parse that output into event names
 * and wait for a given count. Meanwhile the test drives the lockscreen placement through session
 * start, fetch, display in InterstitialActivity, a click out of the app, video completion,
 * dismissal and a refetch on close. The device's task list is faked for the screen's polling and
 * emptied at the end.
 */
package com.norlenex.makemoney3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.nativex.monetization.activities.InterstitialActivity;
import com.nativex.monetization.mraid.MraidController;
import com.nativex.monetization.mraid.MraidView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.NativeXServer;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdLockscreenTest {
    /**
     * Collects everything printed while System.out is redirected; events() parses the whole buffer
     * again on every call.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Test
    public void sessionStartsAndTheLockscreenAdIsFetchedShownAndFetchedAgainOnClose() throws Exception {
        StubServer.start();
        // The id stored under "id" in the "google" preferences is the user the stub server later
        // lists in sessionUsers and in shows.
        RuntimeEnvironment.getApplication().getSharedPreferences("google", 0).edit().putString("id", "lockscreen-viewer").commit();
        // the device's task list, which the screen polls
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), AdLockscreen.class);
        ActivityManager tasks = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(tasks).setTasks(Arrays.asList(task));
        PrintStream out = System.out;
        // Autoflush makes each println reach the buffer at once; the original stream is restored
        // in finally.
        System.setOut(new PrintStream(printed, true));
        try {
            // opened by the lock screen's custom content
            ActivityController<AdLockscreen> opened = Robolectric.buildActivity(AdLockscreen.class).setup();
            AdLockscreen lock = opened.get();
            // Three events: downloading, fetched and the placement name, as in the full list
            // checked below.
            awaitEvents(3);
            assertTrue(NativeXServer.sessionUsers().contains("lockscreen-viewer"));
            Intent intent = shadowOf(lock).getNextStartedActivity();
            assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("LockscreenAD", intent.getStringExtra("mraidAdName"));

            ActivityController<InterstitialActivity> shown = Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
            awaitEvents(4);
            MraidView ad = MraidController.getInstance().getView("LockscreenAD");
            // A link loaded through the ad's WebViewClient starts an ACTION_VIEW intent, which
            // produces the fifth event, user out of app.
            shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "http://offers.example/101");
            assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
            awaitEvents(5);
            Dialog player = ShadowDialog.getLatestDialog();
            shadowOf((VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getOnCompletionListener().onCompletion(null);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shown.get().isFinishing());
            // Destroying the finished interstitial produces the sixth event, dismissed.
            shown.pause().stop().destroy();
            awaitEvents(6);
            assertTrue(NativeXServer.shows().contains("lockscreen-viewer LockscreenAD 101"));

            // The first close fetches again, adding downloading and fetched to reach eight; the
            // second close only reports already fetched.
            lock.findViewById(R.id.closeAD).performClick();
            awaitEvents(8);
            lock.findViewById(R.id.closeAD).performClick();
            awaitEvents(9);
            assertEquals(Arrays.asList("downloading", "fetched", "LockscreenAD", "displayed", "user out of app", "dismissed",
                    "downloading", "fetched", "already fetched"), events());

            // closed, the screen polls the task list no more (an empty list would throw)
            opened.pause().stop().destroy();
            shadowOf(tasks).setTasks(new ArrayList<>());
            // Two seconds of looper time run any poll still scheduled, and such a poll would fail
            // on the empty list.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        } finally {
            System.setOut(out);
        }
    }

    /** The events the listener printed: the line after each "Placement: LockscreenAD". */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        String[] lines = printed.toString().split("\n");
        // Example: the lines "Placement: LockscreenAD" then "Placement: fetched" give "fetched",
        // because substring(11) drops the 11-character prefix "Placement: ". ++i consumes the
        // event line, so an event equal to the header, as with the third event, is not read as a
        // new header.
        for (int i = 0; i + 1 < lines.length; i++) {
            if (lines[i].equals("Placement: LockscreenAD") && lines[i + 1].startsWith("Placement: ")) {
                events.add(lines[++i].substring(11));
            }
        }
        return events;
    }

    private void awaitEvents(int count) throws InterruptedException {
        for (int i = 0; i < 200 && events().size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserts the exact count, so extra events fail the test too; the message lists the parsed
        // events.
        assertEquals(events().toString(), count, events().size());
    }
}

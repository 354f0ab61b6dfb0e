/*
 * Drives MonetizationManager against the stub server inside Robolectric and records every AdEvent
 * the listener receives. It then checks their exact order across a refused session and a valid
 * session whose ad is shown twice.
 */
package com.nativex.monetization;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.listeners.MraidEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

import static com.nativex.monetization.enums.AdEvent.*;

@RunWith(RobolectricTestRunner.class)
public class PlacementEventsTest {

    @Test
    public void placementReportsRefusedSessionAndRepeatedShow() throws Exception {
        StubServer.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<AdEvent> events = new ArrayList<>();
        MraidEventListener listener = (event, view, adName) -> events.add(event);
        // a session without an app id is refused: nothing is fetched, so nothing is shown
        MonetizationManager.createSession(host, null, "event-viewer", null);
        MonetizationManager.fetchAd(host, "LockscreenAD", listener);
        MonetizationManager.showAd(host, "LockscreenAD", listener);
        // a shown offer is shown once
        MonetizationManager.createSession(host, "app", "event-viewer", null);
        MonetizationManager.fetchAd(host, "LockscreenAD", listener);
        MonetizationManager.showAd(host, "LockscreenAD", listener);
        MonetizationManager.showAd(host, "LockscreenAD", listener);
        // Waits for six events or about ten seconds, whichever comes first. It never fails by
        // itself, so a slow run shows up as a shorter list in the assertion below.
        await(events, 6);
        assertEquals(Arrays.asList(ERROR, NO_AD, DOWNLOADING, FETCHED, BEFORE_DISPLAY, ALREADY_SHOWN), events);
    }

    /**
     * Up to 200 rounds of a 50 ms sleep followed by idling the main looper, so callbacks posted to
     * the main thread run while the test thread waits.
     */
    private static void await(List<AdEvent> events, int count) throws InterruptedException {
        for (int i = 0; i < 200 && events.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

/*
 * Robolectric tests of how offer files are cached and played. The first test shows a video offer
 * from the stub server and checks that every file of the offer is cached and ready. It plays the
 * cached mp4 and finishes the activity, then deletes the video to see the activity close. Last, it
 * fetches a second offer and checks the shared logo is not downloaded twice. The second test
 * caches a zero-length file served from a file: URI, and the await helper polls the main looper
 * until a given event arrives.
 */
package com.nativex.monetization.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.nativex.monetization.activities.InterstitialActivity;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.FileStatus;
import com.nativex.monetization.listeners.MraidEventListener;
import com.nativex.monetization.models.CacheFile;
import com.nativex.monetization.mraid.MraidController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.NativeXServer;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialLauncherTest {

    @Test
    public void videoOfferPlaysFromTheCacheAndItsContainerClosesWhenTheVideoCannotStart() throws Exception {
        StubServer.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<AdEvent> events = new ArrayList<>();
        MraidEventListener listener = (event, view, adName) -> events.add(event);
        // Baseline download count for the logo, taken before this test's fetches, so the last
        // check is relative to anything the stub server already recorded.
        int logos = NativeXServer.downloads("logo.png");
        MonetizationManager.createSession(host, "app", "video-viewer", null);
        MonetizationManager.fetchAd(host, "LockscreenAD", listener);
        MonetizationManager.showAd(host, "LockscreenAD", listener);
        await(events, AdEvent.BEFORE_DISPLAY);

        // the offer's files are cached, each ready, and the video goes to the player from there
        CacheFile video = null;
        for (CacheFile file : MraidController.getInstance().getView("LockscreenAD").getOffer().getFiles()) {
            assertEquals(FileStatus.STATUS_READY, file.getStatus());
            assertTrue(DownloadManager.getInstance().getFile(host, file).exists());
            // Keeps the last file whose extension is mp4; video stays null if the offer has none.
            video = "mp4".equals(file.getExt()) ? file : video;
        }
        File cached = DownloadManager.getInstance().getFile(host, video);
        assertTrue(InterstitialLauncher.canResolveInterstitial(host));
        Intent intent = shadowOf(host).getNextStartedActivity();
        InterstitialActivity shown = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        Dialog player = ShadowDialog.getLatestDialog();
        VideoView videoView = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // The URI ends with the cache file's name, so the player reads the local copy.
        assertTrue(shadowOf(videoView).getVideoURIString().endsWith(cached.getName()));
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.isFinishing());
        assertEquals("video-viewer LockscreenAD 101", NativeXServer.shows().get(NativeXServer.shows().size() - 1));

        // the video is gone from the cache: the container closes instead of showing no video
        assertTrue(cached.delete());
        InterstitialActivity again = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        assertTrue(again.isFinishing());
        // The latest dialog is still the first player, so the second activity opened no new one.
        assertEquals(player, ShadowDialog.getLatestDialog());

        // the next offer shares the logo: it is not downloaded again
        events.clear();
        MonetizationManager.fetchAd(host, "LockscreenAD", listener);
        await(events, AdEvent.FETCHED);
        assertNotEquals(101, MraidController.getInstance().getView("LockscreenAD").getOffer().getOfferId());
        // Baseline plus one means only the first offer downloaded the logo; the second offer
        // reused the cached file.
        assertEquals(logos + 1, NativeXServer.downloads("logo.png"));
    }

    @Test
    public void anEmptyOfferFileIsCachedReady() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File empty = new File(host.getCacheDir(), "empty.txt");
        assertTrue(empty.createNewFile());
        CacheFile file = new CacheFile();
        // The CDN is the cache directory as a file: URI and the relative URL is the file name, so
        // the download reads the zero-byte file just created.
        file.setCdn(host.getCacheDir().toURI().toString());
        file.setRelativeUrl(empty.getName());
        file.setMd5("empty");
        file.setExt("txt");
        boolean ready = DownloadManager.getInstance().download(host, Arrays.asList(file));
        assertEquals(FileStatus.STATUS_READY, file.getStatus());
        assertTrue(ready);
    }

    static void await(List<AdEvent> events, AdEvent event) throws InterruptedException {
        for (int i = 0; i < 200 && !events.contains(event); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Unlike a count-based wait, this one fails, with the received events in its message, if
        // the event never arrived.
        assertTrue(events + " lacks " + event, events.contains(event));
    }
}

/*
 * Streams one tutorial video in a full-screen ExoPlayer and polls the player on the main thread
 * every 500 ms. When playback reaches STATE_ENDED, the video is recorded as watched in the
 * "tutvideos" preferences and the tutorial overview opens in place of this screen. Leaving the
 * screen early stops the polling, so the video is not recorded. Playback pauses in onPause and
 * resumes in onResume.
 */
package com.norlenex.makemoney3;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

/**
 * Plays video tutorial N (extra "whichvideo", 1-4). When it has played to its end it is marked
 * completed in "tutvideos" under "N" and the overview opens again.
 */
public class VideoTutorial extends AppCompatActivity {
    SimpleExoPlayer player;
    /**
     * Defaults to 1 when the intent carries no "whichvideo" extra.
     */
    int whichVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_tutorial);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        whichVideo = getIntent().getIntExtra("whichvideo", 1);

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(bandwidthMeter)));
        SimpleExoPlayerView playerView = (SimpleExoPlayerView) findViewById(R.id.videotutorialview);
        playerView.setResizeMode(3);
        playerView.setPlayer(player);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "com.norlenex.makemoney"), bandwidthMeter);
        // The number is part of the file name, so whichVideo 3 streams tutorial3.mp4.
        Uri video = Uri.parse("http://media.example/tutorial" + whichVideo + ".mp4");
        player.prepare(new ExtractorMediaSource(video, dataSourceFactory, new DefaultExtractorsFactory(), null, null));
        player.setPlayWhenReady(true);

        // Created in onCreate, so its callbacks run on the main thread, where the player and the
        // preferences are used.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Once the activity is finishing the callback returns without rescheduling, so the
                // polling stops.
                if (isFinishing()) {
                    return;
                }
                // Anything short of the end, including buffering or pause, just schedules another
                // check 500 ms later.
                if (player.getPlaybackState() != SimpleExoPlayer.STATE_ENDED) {
                    handler.postDelayed(this, 500);
                    return;
                }
                // The key is the number as text, for example "2" for the second video.
                getSharedPreferences("tutvideos", MODE_PRIVATE).edit().putBoolean(String.valueOf(whichVideo), true).apply();
                startActivity(new Intent(VideoTutorial.this, video_tutorial_overview.class));
                finish();
            }
        }, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback while the screen is hidden; the player's position is kept.
        player.setPlayWhenReady(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, where it repeats the play request made there.
        player.setPlayWhenReady(true);
    }
}
